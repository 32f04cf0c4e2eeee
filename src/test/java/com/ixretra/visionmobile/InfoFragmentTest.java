/*
 * Drives a logged-in MainActivity through the Info page and InfoReadMoreActivity against the local
 * service that AppRunner runs. The tests check message text, the link and picture views of each
 * message's picture area, files written under the app's files and external-files folders, started
 * activities and toasts. setUp gives every test a new AppRunner and a fresh login, and tearDown
 * stops it. Some tests stop the service part-way, or replace it on the same port, to act out a
 * missing or changed service. The helpers share one layout rule: in a message row's picture area,
 * child 0 is the link and child 2 is the picture.
 */
package com.ixretra.visionmobile;

import static com.ixretra.visionmobile.AppRunner.header;
import static com.ixretra.visionmobile.AppRunner.message;
import static com.ixretra.visionmobile.AppRunner.next;
import static com.ixretra.visionmobile.AppRunner.open;
import static com.ixretra.visionmobile.AppRunner.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.test.platform.app.InstrumentationRegistry;

import com.ixretra.visionmobile.model.User;
import com.ixretra.visionmobile.model.UserSettings;
import com.ixretra.visionmobile.utility.SVar;
import com.ixretra.visionmobile.view.Activity.ImageViewActivity;
import com.ixretra.visionmobile.view.Activity.InfoReadMoreActivity;
import com.ixretra.visionmobile.view.Activity.LoginActivity;
import com.ixretra.visionmobile.view.Activity.MainActivity;
import com.ixretra.visionmobile.view.Activity.PdfViewActivity;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/**
 * The Info page: the service's information messages, "read more", pictures as the picture setting says,
 * the file cache, PDF attachments and the service's errors.
 * PdfViewActivity itself is not started here: android.graphics.pdf.PdfRenderer cannot open a document
 * under Robolectric 4.18.1 (SDK 35): ParcelFileDescriptor.detachFd fails (libcore's
 * FileDescriptor.getOwnerId$ is missing on the JVM) and the pdfium binding PdfDocumentProxy.createFromFd
 * is a native method that Robolectric neither shadows nor ships, so it answers null.
 */
@RunWith(RobolectricTestRunner.class)
public class InfoFragmentTest {

	private AppRunner app;
	/**
	 * Kept from the first login even when a test replaces app, so later menu taps on it ask the
	 * replacement service on the same port.
	 */
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		// FileProvider keeps its roots in a static cache: under Robolectric each test has other folders
		Field cache = FileProvider.class.getDeclaredField("sCache");
		cache.setAccessible(true);
		((Map<?, ?>) cache.get(null)).clear();
		app = new AppRunner();
		main = app.login("anna", "anna123");
	}

	@After
	public void tearDown() throws Exception {
		// Stops whichever AppRunner is current at the end; a test that replaced it has already
		// stopped the first one itself.
		app.stop();
	}

	@Test
	public void theInfoPageListsTheMessagesAndReadMoreShowsTheRelatedMessage() {
		LinearLayout area = info();
		assertEquals(main.getString(R.string.info), main.getSupportActionBar().getTitle().toString());
		String screen = AppRunner.screen(main);
		// The first message's whole text appears, followed by the second message's date and
		// header.
		assertTrue(screen, screen.contains("2025-03-03\nNew washing machines\nThe laundry room has new washing machines.\n"
				+ "See the picture for the new programme buttons.\n2025-04-10\nAnnual meeting\n"));
		// The picture downloads in the background under the initial setting, so the test waits for
		// it rather than asserting at once.
		waitFor(() -> picture(area, 0).isShown());
		// The first message has no related message, so its "read more" stays hidden.
		assertFalse(area.getChildAt(0).findViewById(R.id.info_msg_readMore).isShown());

		// The second message's "read more" starts InfoReadMoreActivity, which loads the related
		// message into readmore_lay.
		area.getChildAt(1).findViewById(R.id.info_msg_readMore).performClick();
		InfoReadMoreActivity readMore = next(main, InfoReadMoreActivity.class);
		LinearLayout lay = (LinearLayout) readMore.findViewById(R.id.readmore_lay);
		waitFor(() -> lay.getChildCount() == 1);
		assertTrue(AppRunner.screen(readMore).startsWith("2025-04-10\nMinutes of the annual meeting\n"
				+ "The board was re-elected.\nThe laundry rules stay as they are.\n"));
		assertFalse(lay.findViewById(R.id.info_msg_readMore).isShown());
		// The picture setting is "always" at first, for pictures: the attached PDF opens only on a tap
		settle();
		// A second settle covers any task that a result delivered during the first one starts.
		settle();
		// No activity started means the PDF was not opened on its own.
		assertNull(shadowOf(readMore).getNextStartedActivity());
		assertTrue(link(lay, 0).isShown());
	}

	@Test
	public void withoutWritableSharedStorageAPictureOrPdfIsNotOpenedAndTheErrorShows() throws Exception {
		LinearLayout area = info();
		waitFor(() -> picture(area, 0).isShown());
		area.getChildAt(1).findViewById(R.id.info_msg_readMore).performClick();
		InfoReadMoreActivity readMore = next(main, InfoReadMoreActivity.class);
		LinearLayout lay = (LinearLayout) readMore.findViewById(R.id.readmore_lay);
		waitFor(() -> lay.getChildCount() == 1);
		// first getExternalFilesDir answers null, then a file stands where the folder VisionMobile goes
		for (String state : new String[] { Environment.MEDIA_UNKNOWN, Environment.MEDIA_MOUNTED }) {
			ShadowEnvironment.setExternalStorageState(state);
			if (state.equals(Environment.MEDIA_MOUNTED))
				assertTrue(new File(main.getExternalFilesDir(null), "VisionMobile").createNewFile());
			// Reset before each tap so that the wait sees only the toast this tap causes.
			ShadowToast.reset();
			picture(area, 0).performClick();
			waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
			assertNull(shadowOf(main).getNextStartedActivity());

			ShadowToast.reset();
			link(lay, 0).performClick();
			waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
			assertNull(shadowOf(readMore).getNextStartedActivity());
			// The link stays visible, so the user can try again.
			assertTrue(link(lay, 0).isShown());
		}
	}

	@Test
	public void picturesAreDownloadedAsThePictureSettingSays() throws Exception {
		// Only-Wi-Fi with no Wi-Fi network shows the link in place of the picture and writes no
		// cached file.
		setPictures(R.string.setting_onlyWifi);
		LinearLayout area = info();
		settle();
		assertTrue(link(area, 0).isShown());
		assertFalse(picture(area, 0).isShown());
		assertFalse(new File(main.getFilesDir(), "img_1").exists());

		setPictures(0);
		area = info();
		settle();
		// With 0, each picture waits for a tap, and the link offers to get the image.
		assertEquals(main.getString(R.string.getImage), link(area, 0).getText().toString());
		link(area, 0).performClick();
		// An effectively final copy of area, for use in the lambda.
		LinearLayout shown = area;
		waitFor(() -> picture(shown, 0).isShown());
		assertTrue(new File(main.getFilesDir(), "img_1").exists());

		// Deleting the cached file makes the Wi-Fi case download again rather than show the cached
		// picture.
		new File(main.getFilesDir(), "img_1").delete();
		setPictures(R.string.setting_onlyWifi);
		ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A connected Wi-Fi network, set both as the Wi-Fi entry and as the active network.
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
				true, NetworkInfo.State.CONNECTED);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(cm).setActiveNetworkInfo(wifi);
		LinearLayout onWifi = info();
		waitFor(() -> picture(onWifi, 0).isShown());

		// A "read more" that is a picture (related content type 1) opens with the picture, whatever the setting
		int port = app.service.port();
		app.stop();
		// The first message gains the line "Buttons" and a related message 4 of content type 1.
		app = new AppRunner(AppRunner.data("image=\"true\">", "image=\"true\" related=\"4\"><line>Buttons</line></message>"
				+ "<message id=\"4\" header=\"Programme buttons\" created=\"2025-03-03T09:31:00\" contentType=\"1\">"), port);
		setPictures(0);
		// Menu item 1 reloads the page, and the new rows replace the old ones in the same onWifi
		// area.
		shadowOf(main).clickMenuItem(1);
		waitFor(() -> onWifi.getChildCount() == 2);
		assertEquals("Buttons", ((TextView) onWifi.getChildAt(0).findViewById(R.id.info_msg_text)).getText().toString());
		TextView getImage = (TextView) onWifi.getChildAt(0).findViewById(R.id.info_msg_readMore);
		// Its "read more" is labelled like the picture link, because the related content is a
		// picture.
		assertEquals(main.getString(R.string.getImage), getImage.getText().toString());
		getImage.performClick();
		InfoReadMoreActivity readMore = next(main, InfoReadMoreActivity.class);
		LinearLayout lay = (LinearLayout) readMore.findViewById(R.id.readmore_lay);
		// The picture appears on the read-more page even though the setting is "on request".
		waitFor(() -> lay.getChildCount() == 1 && picture(lay, 0).isShown());
		assertTrue(AppRunner.screen(readMore).contains("Programme buttons"));
	}

	@Test
	public void aCachedPictureIsShownAndOpenedLargeWithoutTheService() throws Exception {
		LinearLayout area = info();
		waitFor(() -> picture(area, 0).isShown());
		// The first load has cached the picture, so the service is stopped to prove that the next
		// load does without it.
		app.stop();

		setPictures(0);
		LinearLayout cached = info();
		// The cached file is shown at once despite the on-request setting.
		waitFor(() -> picture(cached, 0).isShown());
		picture(cached, 0).performClick();
		ImageViewActivity large = next(main, ImageViewActivity.class);
		// ImageViewActivity's content view has the ImageView as its first child.
		ImageView big = (ImageView) ((ViewGroup) large.findViewById(android.R.id.content)).getChildAt(0);
		Bitmap bitmap = ((BitmapDrawable) big.getDrawable()).getBitmap();
		// 64 by 48 pixels means the bitmap is decoded from the saved file at full size.
		assertEquals(64, bitmap.getWidth());
		assertEquals(48, bitmap.getHeight());

		// opened again when the saved picture is gone
		assertTrue(new File(main.getExternalFilesDir(null), large.getIntent().getData().getPath()).delete());
		ShadowToast.reset();
		// A new activity built from the same intent finds no file, shows errImageOpen and finishes
		// itself.
		ImageViewActivity again = Robolectric.buildActivity(ImageViewActivity.class, large.getIntent()).setup().get();
		assertEquals(main.getString(R.string.errImageOpen), ShadowToast.getTextOfLatestToast());
		assertTrue(again.isFinishing());
	}

	@Test
	public void thePageStillRefreshesAfterAPauseWithoutAStop() {
		LinearLayout area = info();
		// Pause and resume with no stop in between; menu item 1 must still reload the page to its
		// two messages.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
		shadowOf(main).clickMenuItem(1);
		waitFor(() -> area.getChildCount() == 2);
	}

	@Test
	public void aPdfIsSavedUnderTheExternalFilesAndHandedToPdfViewActivity() throws Exception {
		setPictures(0);
		info().getChildAt(1).findViewById(R.id.info_msg_readMore).performClick();
		InfoReadMoreActivity readMore = next(main, InfoReadMoreActivity.class);
		LinearLayout lay = (LinearLayout) readMore.findViewById(R.id.readmore_lay);
		waitFor(() -> lay.getChildCount() == 1);
		settle();
		// Under the on-request setting nothing opens until the link is tapped, and the link offers
		// to read the PDF.
		assertNull(shadowOf(readMore).getNextStartedActivity());
		assertEquals(main.getString(R.string.readPdf), link(lay, 0).getText().toString());

		link(lay, 0).performClick();
		// A one-element array lets the lambda hand the started intent back out.
		Intent[] pdf = new Intent[1];
		waitFor(() -> (pdf[0] = shadowOf(readMore).getNextStartedActivity()) != null);
		assertEquals(PdfViewActivity.class.getName(), pdf[0].getComponent().getClassName());
		assertEquals("application/pdf", pdf[0].getType());
		// The read grant lets PdfViewActivity open the content URI.
		assertTrue((pdf[0].getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		Uri uri = pdf[0].getData();
		// The authority names the app's FileProvider.
		assertEquals("content://com.ixretra.visionmobile.provider", uri.getScheme() + "://" + uri.getAuthority());
		File saved = new File(main.getExternalFilesDir(null), uri.getPath());
		// The file lies in the VisionMobile folder under the external files folder, with a .pdf
		// name.
		assertTrue(saved.getPath(), saved.getParentFile().getName().equals("VisionMobile") && saved.getName().endsWith(".pdf"));
		byte[] bytes = Files.readAllBytes(saved.toPath());
		// ISO-8859-1 maps each byte to one char, so text searches work over the binary PDF.
		String text = new String(bytes, "ISO-8859-1");
		assertTrue(text.startsWith("%PDF-") && text.contains("(Minutes of the annual meeting) Tj"));
		// Reading the URI back through the content resolver shows that the provider serves exactly
		// the saved bytes.
		try (InputStream in = readMore.getContentResolver().openInputStream(uri)) {
			assertArrayEquals(bytes, in.readAllBytes());
		}
	}

	@Test
	public void theServicesErrorsAreShownAndARefusedSessionLogsOut() throws Exception {
		setPictures(0);
		LinearLayout area = info();
		area.getChildAt(1).findViewById(R.id.info_msg_readMore).performClick();
		// The read-more intent is kept so that the page can be rebuilt later against a stopped and
		// a changed service.
		Intent readMoreIntent = shadowOf(main).getNextStartedActivity();
		int port = app.service.port();
		app.stop();

		ShadowToast.reset();
		// With the service stopped, the picture download fails with errServerError and leaves the
		// link in place.
		link(area, 0).performClick();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(main.getString(R.string.errServerError), ShadowToast.getTextOfLatestToast());
		assertTrue(link(area, 0).isShown());

		ShadowToast.reset();
		Robolectric.buildActivity(InfoReadMoreActivity.class, readMoreIntent).setup();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(main.getString(R.string.errServerError), ShadowToast.getTextOfLatestToast());

		// The reload shows a dialog with errTitle and errServerError; a server error neither
		// finishes main nor starts the login screen.
		shadowOf(main).clickMenuItem(1);
		assertEquals(main.getString(R.string.errTitle), header(main));
		assertEquals(main.getString(R.string.errServerError), message(main));
		assertFalse(main.isFinishing());
		assertNull(shadowOf(main).getNextStartedActivity());

		// The service restarts without the session, and the stored password is no longer accepted
		app = new AppRunner(AppRunner.data("password=\"anna123\"", "password=\"changed\""), port);
		// A session the service refuses makes the read-more page show errLogin and start
		// LoginActivity.
		InfoReadMoreActivity readMore = Robolectric.buildActivity(InfoReadMoreActivity.class, readMoreIntent).setup().get();
		assertEquals(main.getString(R.string.errTitle), header(readMore));
		assertEquals(main.getString(R.string.errLogin), message(readMore));
		assertEquals(LoginActivity.class.getName(), shadowOf(readMore).getNextStartedActivity().getComponent().getClassName());

		shadowOf(main).clickMenuItem(1);
		assertEquals(main.getString(R.string.errTitle), header(main));
		assertEquals(main.getString(R.string.errLogin), message(main));
		Intent login = shadowOf(main).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		// The login screen is told the reason for the forced logout.
		assertEquals(SVar.FORCED_LOGOUT_USER_OR_PASSWORD, login.getIntExtra("logoutReason", 0));
		assertTrue(main.isFinishing());
		// The stored password is cleared, so the next start asks for it.
		assertEquals("", User.loadFromPreferences(main).password);
	}

	/** Opens the Info page from the menu and waits for its messages. */
	private LinearLayout info() {
		// Menu item 3 is the Info page; the wait for two rows expects the service's data to hold
		// exactly two messages.
		open(main, 3);
		LinearLayout area = (LinearLayout) main.findViewById(R.id.info_childArea);
		waitFor(() -> area.getChildCount() == 2);
		return area;
	}

	/** The picture setting: a text of R.array.downloadPics, 0 for its third choice (each picture on request). */
	private void setPictures(int id) {
		UserSettings settings = UserSettings.loadFromPreferences(main);
		// Example: id 0 picks R.array.downloadPics[2]; any other id is read as a string resource.
		settings.downloadPics = id == 0 ? main.getResources().getStringArray(R.array.downloadPics)[2] : main.getString(id);
		settings.saveToPreferences(main);
	}

	/** The "get image" / "read PDF" link of a message's picture area. */
	private static TextView link(LinearLayout area, int message) {
		return (TextView) ((ViewGroup) area.getChildAt(message).findViewById(R.id.info_msg_infoImage)).getChildAt(0);
	}

	private static View picture(LinearLayout area, int message) {
		// Child 2 of the message's picture area.
		return ((ViewGroup) area.getChildAt(message).findViewById(R.id.info_msg_infoImage)).getChildAt(2);
	}

	/** Waits until the AsyncTasks started so far have run and delivered their results. */
	private static void settle() {
		// SERIAL_EXECUTOR runs its tasks one after another, so this marker runs only after every
		// task queued there before it.
		AtomicBoolean done = new AtomicBoolean();
		AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
		waitFor(done::get);
		// Idling the main looper then delivers those tasks' results, such as onPostExecute, to the
		// views.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
