/*
 * Checks what the Settings choices change elsewhere: calendar events and reminder minutes in the
 * calendar provider, the picture download mode on Info, the start page, Panorama's browser
 * address, reset and logout, the About licence links, and the reset dialog surviving recreation.
 * Each test gets a fresh AppRunner, and tests that need other service data stop it and build a new
 * one. settle waits for the app's queued AsyncTasks by queuing one more, and panorama gathers the
 * two activities Panorama starts before handing the restart back to the activity.
 */
package com.ixretra.visionmobile;

import static com.ixretra.visionmobile.AppRunner.calendar;
import static com.ixretra.visionmobile.AppRunner.next;
import static com.ixretra.visionmobile.AppRunner.ready;
import static com.ixretra.visionmobile.AppRunner.open;
import static com.ixretra.visionmobile.AppRunner.page;
import static com.ixretra.visionmobile.AppRunner.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.ixretra.visionmobile.view.Activity.About;
import com.ixretra.visionmobile.view.Activity.LoginActivity;
import com.ixretra.visionmobile.view.Activity.MainActivity;
import com.ixretra.visionmobile.view.fragment.InfoFragment;
import com.ixretra.visionmobile.view.fragment.MyPageFragment;
import com.ixretra.visionmobile.view.fragment.PanoramaHomeFragment;
import com.ixretra.visionmobile.view.fragment.SettingsFragment;
import com.ixretra.visionmobile.view.utility.InfoImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

	/**
	 * The start page choices: Menu plus the five pages, never Panorama.
	 */
	private static final List<String> START_PAGES = Arrays.asList("Menu", "My page", "Booking", "Status", "Info", "Settings");
	private AppRunner app;

	@Before
	public void setUp() throws Exception {
		app = new AppRunner();
	}

	@After
	public void tearDown() {
		app.stop();
	}

	@Test
	public void theSettingsChosenAreUsedForTheCalendarAndThePictures() {
		MainActivity main = app.login("bertil", "bertil123");
		open(main, 4);
		waitFor(() -> true);
		// The reminder choices in their spinner order.
		assertEquals(Arrays.asList("0 minutes before", "15 minutes before", "30 minutes before", "1 hour before",
				"2 hours before", "6 hours before", "1 day before"), items(main, R.id.setting_reminderTimeSpinner));
		main.findViewById(R.id.setting_reminderAddToCalendar).performClick();
		choose(main, R.id.setting_downloadPicsSpinner, "Each picture on request");
		// With adding off, loading My page must add no event.
		openMyPage(main);
		assertEquals(0, calendar("events", "title").size());

		open(main, 4);
		waitFor(() -> true);
		assertFalse(((CheckBox) main.findViewById(R.id.setting_reminderAddToCalendar)).isChecked());
		// Turned back on with a one-hour reminder, a refresh stores the reminder as 60 minutes.
		main.findViewById(R.id.setting_reminderAddToCalendar).performClick();
		choose(main, R.id.setting_reminderTimeSpinner, "1 hour before");
		openMyPage(main);
		shadowOf(main).clickMenuItem(1);
		settle();
		assertEquals(Arrays.asList("60"), calendar("reminders", "minutes"));

		assertTrue(open(main, 3) instanceof InfoFragment);
		waitFor(() -> true);
		List<InfoImageView> pictures = new ArrayList<>();
		waitFor(() -> find(main.getWindow().getDecorView(), InfoImageView.class, pictures) > 0);
		settle();
		// With pictures on request, child 0 is the get-image text, which is shown, and child 2 is
		// the image, still hidden.
		View getImage = pictures.get(0).getChildAt(0), image = pictures.get(0).getChildAt(2);
		assertEquals(main.getString(R.string.getImage), ((TextView) getImage).getText().toString());
		assertTrue(getImage.isShown());
		assertFalse(image.isShown());
	}

	@Test
	public void theReminderShownBeforeAnyChoiceIsTheOneUsedAndAUserWithoutInformetricHasNoPanorama() {
		MainActivity main = app.login("bertil", "bertil123");
		// bertil's system has no Informetric, so his drawer lacks Panorama.
		assertEquals(Arrays.asList("My page", "Booking", "Status", "Info", "Settings"), Arrays.asList(main.getNavNames()));
		openMyPage(main);
		// Before any choice the stored reminder is 15 minutes, matching the spinner's selection.
		assertEquals(Arrays.asList("15"), calendar("reminders", "minutes"));
		open(main, 4);
		waitFor(() -> true);
		assertEquals("15 minutes before", ((Spinner) main.findViewById(R.id.setting_reminderTimeSpinner)).getSelectedItem());
		assertEquals(START_PAGES, items(main, R.id.setting_startViewSpinner));
	}

	@Test
	public void panoramaOpensTheInformetricAddressInTheBrowser() {
		MainActivity main = app.login("anna", "anna123");
		assertEquals(Arrays.asList("My page", "Booking", "Status", "Info", "Settings", "Panorama"), Arrays.asList(main.getNavNames()));
		Intent browser = panorama(main);
		// The space in the site name is encoded as %20.
		assertEquals("https://informetric.example/panorama?site=Linden%20Court", browser.getDataString());
		// The browser is started from the application rather than from an activity, which Android
		// allows only with FLAG_ACTIVITY_NEW_TASK.
		assertTrue((browser.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	public void theStartPageOffersThePagesButNotPanoramaAndOpensOnTheNextStart() {
		MainActivity main = app.login("anna", "anna123");
		open(main, 4);
		waitFor(() -> true);
		assertEquals(START_PAGES, items(main, R.id.setting_startViewSpinner));
		choose(main, R.id.setting_startViewSpinner, "Settings");

		// A MainActivity built directly must open at the saved Settings start page, with the
		// spinner showing it.
		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(page(again) instanceof SettingsFragment);
		assertEquals("Settings", ((Spinner) again.findViewById(R.id.setting_startViewSpinner)).getSelectedItem());
	}

	@Test
	public void panoramaOpensAnAddressWithoutASpace() throws Exception {
		app.stop();
		app = new AppRunner(AppRunner.data("site=Linden Court", "site=LindenCourt"), 0);
		MainActivity main = app.login("anna", "anna123");
		assertEquals("https://informetric.example/panorama?site=LindenCourt", panorama(main).getDataString());
	}

	@Test
	public void panoramaWithARefusedSessionOpensNoEarlierAddressAndSaysSo() throws Exception {
		MainActivity main = app.login("anna", "anna123");
		panorama(main);
		int port = app.service.port();
		app.stop();
		app = new AppRunner(AppRunner.DATA, port); // the service restarts without the session
		// Clears earlier toasts, so only the error from this Panorama open is seen.
		ShadowToast.reset();
		assertTrue(open(main, 5) instanceof PanoramaHomeFragment);
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(main.getString(R.string.errServerError), ShadowToast.getTextOfLatestToast());
		Intent started;
		// Drains every started intent; each must be the MainActivity restart, so no browser opens
		// with an address from earlier.
		while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
			assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
	}

	@Test
	public void resetClearsAllAfterConfirmationAndLogoutKeepsTheUser() {
		MainActivity main = app.login("anna", "anna123");
		open(main, 4);
		waitFor(() -> true);
		main.findViewById(R.id.setting_resetBtn).performClick();
		// Cancel keeps the user logged in on Settings, and Panorama still works.
		okCancel(main, R.id.dialog_okcancel_cancelBtn);
		assertTrue(page(main) instanceof SettingsFragment);
		assertEquals("https://informetric.example/panorama?site=Linden%20Court", panorama(main).getDataString());

		open(main, 4);
		waitFor(() -> true);
		main.findViewById(R.id.setting_resetBtn).performClick();
		// OK clears everything: the login fields are empty and the web address field shows again.
		okCancel(main, R.id.dialog_okcancel_okBtn);
		LoginActivity login = ready(next(main, LoginActivity.class));
		assertEquals("", text(login, R.id.login_webadress));
		assertEquals("", text(login, R.id.login_username));
		assertEquals("", text(login, R.id.login_password));
		assertTrue(login.findViewById(R.id.login_webadress).isShown());

		MainActivity main2 = app.login(login, "anna", "anna123");
		open(main2, 4);
		waitFor(() -> true);
		// Logout keeps the username and password filled, starts nothing by itself, and one tap on
		// login goes on to MainActivity.
		main2.findViewById(R.id.setting_logoutBtn).performClick();
		LoginActivity login2 = ready(next(main2, LoginActivity.class));
		assertNull(shadowOf(login2).getNextStartedActivity());
		assertEquals("anna", text(login2, R.id.login_username));
		assertEquals("anna123", text(login2, R.id.login_password));
		login2.findViewById(R.id.login_loginBtn).performClick();
		next(login2, MainActivity.class);
	}

	@Test
	public void aboutOpensEachLicencePageInTheBrowser() {
		MainActivity main = app.login("bertil", "bertil123");
		open(main, 4);
		waitFor(() -> true);
		main.findViewById(R.id.setting_about).performClick();
		About about = next(main, About.class);
		RecyclerView list = (RecyclerView) about.findViewById(R.id.licenses);
		List<String> urls = new ArrayList<>();
		// Taps each licence row and records its label with the address its view intent opens.
		for (int i = 0; i < list.getChildCount(); i++) {
			list.getChildAt(i).performClick();
			Intent intent = shadowOf(about).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, intent.getAction());
			urls.add(((TextView) list.getChildAt(i)).getText() + " " + intent.getDataString());
		}
		assertEquals(Arrays.asList("Apache License, Version 2.0 https://www.apache.org/licenses/LICENSE-2.0",
				"Zxing https://github.com/zxing/zxing", "FlatIcon https://www.flaticon.com/authors/sample-artist"), urls);
	}

	/** Opens My page and waits until it has loaded the bookings (and added them to the calendar). */
	private static void openMyPage(MainActivity main) {
		assertTrue(open(main, 0) instanceof MyPageFragment);
		waitFor(() -> true);
		settle();
	}

	private static List<String> items(MainActivity main, int id) {
		Spinner spinner = (Spinner) main.findViewById(id);
		List<String> items = new ArrayList<>();
		for (int i = 0; i < spinner.getCount(); i++)
			items.add((String) spinner.getItemAtPosition(i));
		return items;
	}

	private static void choose(MainActivity main, int id, String item) {
		((Spinner) main.findViewById(id)).setSelection(items(main, id).indexOf(item));
		waitFor(() -> true);
	}

	private static void okCancel(MainActivity main, int button) {
		// Waits until the dialog is added before tapping, then until it is gone, so the next step
		// sees the result.
		waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("DialogOkCancelFragment") != null);
		DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager()
				.findFragmentByTag("DialogOkCancelFragment");
		dialog.getDialog().findViewById(button).performClick();
		waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("DialogOkCancelFragment") == null);
	}

	/**
	 * Opens Panorama: it starts MainActivity again (singleTop: Android hands the intent to this one, which goes back
	 * to the start page) and, from the application, the browser on the page it returns.
	 */
	private static Intent panorama(MainActivity main) {
		assertTrue(open(main, 5) instanceof PanoramaHomeFragment);
		waitFor(() -> true);
		Application application = RuntimeEnvironment.getApplication();
		Intent[] again = new Intent[1], browser = new Intent[1];
		waitFor(() -> {
			Intent intent = shadowOf(application).getNextStartedActivity();
			if (intent != null)
				(Intent.ACTION_VIEW.equals(intent.getAction()) ? browser : again)[0] = intent;
			return again[0] != null && browser[0] != null;
		});
		assertEquals(MainActivity.class.getName(), again[0].getComponent().getClassName());
		// Delivers the restart as a new intent; with no start page chosen the start page is the
		// Menu, so no fragment is shown.
		InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(main, again[0]);
		assertNull(page(main));
		return browser[0];
	}

	/** Waits until the app's AsyncTasks queued so far have finished. */
	private static void settle() {
		// An array, so the anonymous task can set the flag from onPostExecute.
		boolean[] done = new boolean[1];
		// AsyncTask.execute runs tasks one after another by default, so this empty task finishes
		// only after the tasks queued before it.
		new AsyncTask<Void, Void, Void>() {
			protected Void doInBackground(Void... params) {
				return null;
			}

			protected void onPostExecute(Void result) {
				done[0] = true;
			}
		}.execute();
		waitFor(() -> done[0]);
	}

	private static <T> int find(View v, Class<T> cls, List<T> found) {
		// Collects every match in pre-order; the count returned also includes whatever the list
		// already held.
		if (cls.isInstance(v))
			found.add(cls.cast(v));
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				find(((ViewGroup) v).getChildAt(i), cls, found);
		return found.size();
	}

	private static String text(Activity activity, int id) {
		// The login fields are EditTexts, read as their current text.
		return ((EditText) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void theResetConfirmationStaysWhenTheScreenTurns() {
		MainActivity main = app.login("anna", "anna123");
		open(main, 4);
		waitFor(() -> true);
		main.findViewById(R.id.setting_resetBtn).performClick();
		waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("DialogOkCancelFragment") != null);
		// Recreates the activity as a screen turn would; the fragment manager must restore the
		// dialog with the same header and message, and its OK must still reset.
		MainActivity turned = AppRunner.recreate(main);
		View dialog = ((DialogFragment) turned.getSupportFragmentManager().findFragmentByTag("DialogOkCancelFragment"))
				.getDialog().getWindow().getDecorView();
		assertEquals(main.getString(R.string.setting_warning), AppRunner.text(dialog, R.id.dialog_header));
		assertEquals(main.getString(R.string.setting_resetApp), AppRunner.text(dialog, R.id.dialog_message_text));
		okCancel(turned, R.id.dialog_okcancel_okBtn);
		assertEquals("", text(ready(next(turned, LoginActivity.class)), R.id.login_username));
	}
}
