/*
 * Drives MainActivity through the login that AppRunner performs against a running service, and
 * checks the navigation drawer, the fragment and action bar title of each page, the Refresh menu
 * item, and the start page chosen in Settings. Each test gets a fresh AppRunner in setUp, and
 * tearDown stops it. One test replaces the runner partway through with a new one on the same port,
 * so the open activity keeps talking to the same address. The private helpers read the drawer, the
 * nav list, the title and the progress bar from the activity's views.
 */
package com.ixretra.visionmobile;

import static com.ixretra.visionmobile.AppRunner.message;
import static com.ixretra.visionmobile.AppRunner.next;
import static com.ixretra.visionmobile.AppRunner.open;
import static com.ixretra.visionmobile.AppRunner.page;
import static com.ixretra.visionmobile.AppRunner.screen;
import static com.ixretra.visionmobile.AppRunner.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.test.platform.app.InstrumentationRegistry;

import com.ixretra.visionmobile.model.User;
import com.ixretra.visionmobile.utility.SVar;
import com.ixretra.visionmobile.view.Activity.LoginActivity;
import com.ixretra.visionmobile.view.Activity.MainActivity;
import com.ixretra.visionmobile.view.fragment.BookFragment;
import com.ixretra.visionmobile.view.fragment.InfoFragment;
import com.ixretra.visionmobile.view.fragment.MyPageFragment;
import com.ixretra.visionmobile.view.fragment.SettingsFragment;
import com.ixretra.visionmobile.view.fragment.StatusFragment;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Item id handed to clickMenuItem for the Refresh action.
	 */
	private static final int MENU_REFRESH = 1;

	/**
	 * Reassigned inside refreshReloadsThePageAndARefusedLoginLogsOut, so tearDown stops whichever
	 * runner is current.
	 */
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
	public void theMenuOpensEveryPageWithItsTitle() {
		// Right after login no fragment is shown yet: the title is the menu string and the drawer
		// is open with six rows for anna.
		MainActivity main = app.login("anna", "anna123");
		assertNull(page(main));
		assertEquals(main.getString(R.string.menu), title(main));
		assertTrue(drawer(main).isDrawerOpen(nav(main)));
		assertEquals(6, nav(main).getCount());

		Class<?>[] pages = {MyPageFragment.class, BookFragment.class, StatusFragment.class, InfoFragment.class,
				SettingsFragment.class};
		int[] titles = {R.string.mypage, R.string.booking, R.string.status, R.string.info, R.string.settings};
		// Covers rows 0 to 4 only; row 5 leaves for the browser and is tested separately.
		for (int row = 0; row < pages.length; row++) {
			open(main, row);
			// Booking, Status and Info (rows 1 to 3) must show the progress bar as soon as they
			// open; the test does not check My page and Settings here.
			if (row >= 1 && row <= 3)
				assertTrue(loading(main));
			waitFor(() -> !loading(main));
			// The drawer closes only as frames are drawn, so settle must run before the drawer can
			// read as closed.
			settle(main);
			assertFalse(drawer(main).isDrawerOpen(nav(main)));
			assertEquals(pages[row], page(main).getClass());
			// The title only has to begin with the page's string, so any text after it is allowed.
			assertTrue(title(main), title(main).startsWith(main.getString(titles[row])));
			// The Refresh text must be on screen exactly for rows 0, 2 and 3, and the pre-choice
			// text only for row 1.
			assertEquals(row == 0 || row == 2 || row == 3, screen(main).contains(main.getString(R.string.main_refresh)));
			assertEquals(row == 1, screen(main).contains(main.getString(R.string.main_prechoice)));
		}

		// Settings' Log out; bertil's system has no Informetric, so no Panorama
		main.findViewById(R.id.setting_logoutBtn).performClick();
		// bertil logs in from the LoginActivity that the logout started, and his drawer has one
		// row fewer: 5.
		MainActivity bertil = app.login(next(main, LoginActivity.class), "bertil", "bertil123");
		assertEquals(5, nav(bertil).getCount());
	}

	@Test
	public void refreshReloadsThePageAndARefusedLoginLogsOut() throws Exception {
		MainActivity info = app.login("anna", "anna123");
		// Kept so that later runners start at the address the activity already uses.
		int port = app.service.port();
		open(info, 3);
		waitFor(() -> !loading(info));

		// the service down: its OK only closes the message
		app.stop();
		// With the service stopped, Refresh must show the server error, start no activity and
		// leave the activity open.
		shadowOf(info).clickMenuItem(MENU_REFRESH);
		assertEquals(info.getString(R.string.errServerError), message(info));
		assertNull(shadowOf(info).getNextStartedActivity());
		assertFalse(info.isFinishing());

		// a changed message at the service: Refresh shows it
		app = new AppRunner(AppRunner.data("New washing machines", "New tumble dryers"), port);
		shadowOf(info).clickMenuItem(MENU_REFRESH);
		assertTrue(loading(info));
		waitFor(() -> !loading(info));
		assertTrue(screen(info).contains("New tumble dryers"));

		MainActivity main = info;
		// the password changed at the service: Info, Status and My page each log out to the login
		String password = "anna123";
		// Rows 3, 2 and 0 are Info, Status and My page; each round ends with a new login, so main
		// changes every round.
		for (int row : new int[] {3, 2, 0}) {
			MainActivity shown = main;
			open(shown, row);
			// On My page the wait also needs the balance text on screen, not just the hidden
			// progress bar.
			waitFor(() -> !loading(shown) && (row != 0 || screen(shown).contains("245.50 SEK")));
			// The password alternates anna123, changed, anna123, changed, so in each round the
			// service refuses the password that was saved in the round before.
			password = password.equals("anna123") ? "changed" : "anna123";
			// The new runner has no session for the app, so Refresh must log in again with the
			// saved password, which the new data refuses.
			app.stop();
			app = new AppRunner(AppRunner.data("password=\"anna123\"", "password=\"" + password + "\""), port);

			shadowOf(main).clickMenuItem(MENU_REFRESH);
			assertEquals(main.getString(R.string.errLogin), message(main));
			Intent intent = shadowOf(main).peekNextStartedActivity();
			// A missing extra would read as 0 and fail the comparison.
			assertEquals(SVar.FORCED_LOGOUT_USER_OR_PASSWORD, intent.getIntExtra("logoutReason", 0));
			assertTrue(main.isFinishing());
			// A forced logout empties the saved password.
			assertEquals("", User.loadFromPreferences(main).password);
			// Logs in again from the LoginActivity that was started, using the password the
			// service now holds.
			main = app.login(next(main, LoginActivity.class), "anna", password);
		}
	}

	@Test
	public void theStartPageChosenInSettingsOpensAtTheNextStart() {
		MainActivity main = app.login("anna", "anna123");
		open(main, 4);
		Spinner startView = (Spinner) main.findViewById(R.id.setting_startViewSpinner);
		// Finds the spinner row by its Status text instead of assuming its position.
		for (int i = 0; i < startView.getCount(); i++)
			if (main.getString(R.string.status).equals(startView.getItemAtPosition(i)))
				startView.setSelection(i);
		// Runs the spinner's pending selection callback, so the choice is saved before the next
		// start.
		shadowOf(Looper.getMainLooper()).idle();

		// A fresh start goes on to MainActivity, which must open the chosen Status page directly,
		// with the drawer closed.
		MainActivity next = next(app.start(), MainActivity.class);
		assertEquals(StatusFragment.class, page(next).getClass());
		assertEquals(next.getString(R.string.status), title(next));
		assertFalse(drawer(next).isDrawerOpen(nav(next)));
		waitFor(() -> !loading(next));

		// Panorama opens the Informetric address in the browser and the main screen again, at the start page
		open(next, 5);
		// Slot 0 takes the intent that has a component (the MainActivity restart) and slot 1 the
		// one without (the browser).
		Intent[] started = new Intent[2]; // the main screen, the browser: in either order
		waitFor(() -> {
			Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (intent != null)
				started[intent.getComponent() != null ? 0 : 1] = intent;
			return started[0] != null && started[1] != null;
		});
		assertEquals(MainActivity.class.getName(), started[0].getComponent().getClassName());
		// Hands the restart intent to this same activity as a new intent, and it must come back at
		// the Status start page.
		InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(next, started[0]);
		assertEquals(StatusFragment.class, page(next).getClass());
		assertEquals(next.getString(R.string.status), title(next));
		assertEquals(Intent.ACTION_VIEW, started[1].getAction());
		assertEquals("informetric.example", started[1].getData().getHost());
	}

	private static ListView nav(MainActivity main) {
		return (ListView) main.findViewById(R.id.main_nav_list);
	}

	private static DrawerLayout drawer(MainActivity main) {
		return (DrawerLayout) main.findViewById(R.id.main_drawer_layout);
	}

	private static String title(MainActivity main) {
		return main.getSupportActionBar().getTitle().toString();
	}

	/**
	 * A page counts as loading while the progress bar is visible; the tests wait for it to hide.
	 */
	private static boolean loading(MainActivity main) {
		return main.findViewById(R.id.main_progressbar).getVisibility() == View.VISIBLE;
	}

	/**
	 * Lets a second of frames pass as a phone draws them: the drawer slides during drawing, which
	 * Robolectric's window (no surface) does not do by itself.
	 */
	private static void settle(MainActivity main) {
		// A 1×1 bitmap is enough, because only the act of drawing matters, not the pixels.
		Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
		// 50 frames × 20 ms = 1000 ms.
		for (int i = 0; i < 50; i++) {
			// Advances the main looper clock and runs the tasks now due, then draws, so the drawer
			// animation moves one step.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			main.getWindow().getDecorView().draw(canvas);
		}
	}
}
