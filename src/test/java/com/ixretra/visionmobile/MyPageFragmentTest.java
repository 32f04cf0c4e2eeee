/*
 * Exercises My page against the service. It covers listing and unbooking a booking while the phone
 * calendar is kept in step, read back through AppRunner.calendar, and one countdown thread
 * surviving refreshes. It also covers a refused unbooking and a refused session, the calendar
 * setting, the alarm dialog on a machine row, and the message, balance and web terminal button.
 * The service field tracks the current service, so restart can swap it on the same port and
 * tearDown stops the latest one. Helpers find a page section by class with a depth-first view
 * search and tap views only the way a user could.
 */
package com.ixretra.visionmobile;

import static com.ixretra.visionmobile.AppRunner.calendar;
import static com.ixretra.visionmobile.AppRunner.message;
import static com.ixretra.visionmobile.AppRunner.open;
import static com.ixretra.visionmobile.AppRunner.text;
import static com.ixretra.visionmobile.AppRunner.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.ixretra.visionmobile.model.User;
import com.ixretra.visionmobile.utility.SVar;
import com.ixretra.visionmobile.utility.TimeHandling;
import com.ixretra.visionmobile.view.Activity.LoginActivity;
import com.ixretra.visionmobile.view.Activity.MainActivity;
import com.ixretra.visionmobile.view.fragment.MyPageFragment;
import com.ixretra.visionmobile.view.utility.ExpandableBalance;
import com.ixretra.visionmobile.view.utility.ExpandableBooking;
import com.ixretra.visionmobile.view.utility.ExpandableLayout;
import com.ixretra.visionmobile.view.utility.ExpandableMessage;
import com.ixretra.visionmobile.view.utility.ExpandableStatus;
import com.ixretra.visionmobile.view.utility.NumberPicker;
import com.ixretra.visionmobile.view.utility.TextViewCountDown;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stub.CalendarProvider;
import stub.VisionMobileService;

@RunWith(RobolectricTestRunner.class)
public class MyPageFragmentTest {

	private static final int REFRESH = 1;
	private AppRunner app;
	/**
	 * Starts as app's service; restart replaces it, and tearDown stops this field rather than app.
	 */
	private VisionMobileService service;

	@Before
	public void setUp() throws Exception {
		app = new AppRunner();
		service = app.service;
	}

	@After
	public void tearDown() {
		service.stop();
	}

	@Test
	public void myPageListsMyBookingAndUnbookingRemovesItAtTheServiceAndFromTheCalendar() throws Exception {
		MainActivity main = app.login("bertil", "bertil123");
		MyPageFragment page = openMyPage(main);
		// bertil's pass starts tomorrow at 13:00 local time; the calendar stores that start in
		// epoch milliseconds together with the default zone id.
		long start = LocalDate.now().plusDays(1).atTime(13, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
		// Expects one calendar row with its title, dtstart and eventTimezone joined by spaces.
		assertEquals(List.of("House A, Laundry 1 " + start + " " + TimeZone.getDefault().getID()),
				calendar("events", "title", "dtstart", "eventTimezone"));
		// bertil may see neither machine status nor balance, and has no message
		assertFalse(section(page, ExpandableStatus.class).isShown());
		assertFalse(section(page, ExpandableBalance.class).isShown());
		assertFalse(section(page, ExpandableMessage.class).isShown());

		ExpandableBooking bookings = section(page, ExpandableBooking.class);
		// The header icon shows while a booking exists and must hide once the booking is gone.
		assertTrue(bookings.findViewById(R.id.row_header_icon).isShown());
		expand(bookings);
		// The day is formatted in US English, followed by the pass from 13:00 to 16:00.
		assertEquals(new SimpleDateFormat("EEEE d MMM", Locale.US).format(new Date(start)) + " 13:00 - 16:00",
				text(bookings, R.id.row_mybook_time));
		assertEquals("Laundry 1", text(bookings, R.id.row_mybook_text));

		click(bookings.findViewById(R.id.row_mybook_btn));
		// The booking row goes away once the service accepts the unbooking, leaving the no-booking
		// text.
		waitFor(() -> bookings.findViewById(R.id.row_mybook_btn) == null);
		assertEquals(main.getString(R.string.mypage_noBooking), text(bookings, R.id.row_simpletext));
		assertFalse(bookings.findViewById(R.id.row_header_icon).isShown());
		// Unbooking must also delete the calendar event.
		assertEquals(List.of(), calendar("events", "title"));
	}

	@Test
	public void refreshingMyPageKeepsOneCountDownRunning() throws Exception {
		MainActivity main = app.login("anna", "anna123");
		MyPageFragment page = openMyPage(main);
		ExpandableBalance balance = section(page, ExpandableBalance.class);
		// Snapshot taken before refreshing, so only countdown threads started by the refreshes are
		// counted.
		List<Thread> before = AppRunner.countDowns();
		for (int i = 0; i < 2; i++) {
			shadowOf(main).clickMenuItem(REFRESH);
			// Each refresh must finish loading before the next one starts.
			waitFor(() -> balance.isShown() && progress(balance) == View.GONE); // the end of the loading chain
		}
		// Waits until exactly one of the new countdown threads is left, so each refresh must stop
		// the countdown it replaces.
		waitFor(() -> {
			List<Thread> started = AppRunner.countDowns();
			started.removeAll(before);
			return started.size() == 1;
		});
	}

	@Test
	public void theServiceRefusingTheUnbookingOrTheSessionIsShown() throws Exception {
		MainActivity main = app.login("bertil", "bertil123");
		MyPageFragment page = openMyPage(main);
		ExpandableBooking bookings = section(page, ExpandableBooking.class);
		expand(bookings);
		// meanwhile the service stops allowing to unbook the pass
		restart(AppRunner.data("pass=\"2\"/>", "pass=\"2\" locked=\"true\"/>"));
		click(bookings.findViewById(R.id.row_mybook_btn));
		// The failed unbooking shows the server error, and both the booking and its calendar event
		// stay.
		assertEquals(main.getString(R.string.errServerError), message(main));
		assertEquals("Laundry 1", text(bookings, R.id.row_mybook_text));
		assertEquals(1, calendar("events", "title").size());

		shadowOf(main).clickMenuItem(REFRESH);
		waitLoaded(page);
		expand(bookings);
		// After the refresh, the locked pass keeps its unbook button but disabled; click would
		// then refuse it.
		assertFalse(bookings.findViewById(R.id.row_mybook_btn).isEnabled());

		// Replacing bertil123 with changed makes the saved password wrong, so Refresh ends in a
		// forced logout.
		restart(AppRunner.data("bertil123", "changed"));
		shadowOf(main).clickMenuItem(REFRESH);
		assertEquals(main.getString(R.string.errLogin), message(main));
		Intent login = shadowOf(main).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		// -1 as default, so a missing extra fails.
		assertEquals(SVar.FORCED_LOGOUT_USER_OR_PASSWORD, login.getIntExtra("logoutReason", -1));
		assertTrue(main.isFinishing());
	}

	@Test
	public void withTheCalendarSettingOffNoBookingIsAddedButAnUnbookedOneLeavesTheCalendar() throws Exception {
		MainActivity main = app.login("bertil", "bertil123");
		// With the setting off before the first load, no event is added.
		addBookingsToCalendar(main, false);
		MyPageFragment page = openMyPage(main);
		assertEquals(0, calendar("events", "title").size());

		// Turned on, a refresh adds the booking's event.
		addBookingsToCalendar(main, true);
		shadowOf(main).clickMenuItem(REFRESH);
		waitLoaded(page);
		assertEquals(1, calendar("events", "title").size());

		// Turned off again, the unbooking still removes the event added earlier.
		addBookingsToCalendar(main, false);
		ExpandableBooking bookings = section(openMyPage(main), ExpandableBooking.class); // from the cached bookings
		expand(bookings);
		click(bookings.findViewById(R.id.row_mybook_btn));
		waitFor(() -> bookings.findViewById(R.id.row_mybook_btn) == null);
		assertEquals(0, calendar("events", "title").size());
	}

	@Test
	public void aCalendarThatRefusesTheEventLeavesTheBookingShown() throws Exception {
		// Registers RefusingCalendar under the calendar authority, so every event insert answers
		// null from here on.
		Robolectric.setupContentProvider(RefusingCalendar.class, CalendarContract.AUTHORITY);
		MainActivity main = app.login("bertil", "bertil123");
		ExpandableBooking bookings = section(openMyPage(main), ExpandableBooking.class);
		expand(bookings);
		// The booking is still listed even though its calendar event could not be stored.
		assertEquals("Laundry 1", text(bookings, R.id.row_mybook_text));
	}

	/** The phone's calendar when it cannot store an event: the provider answers no Uri. */
	public static class RefusingCalendar extends CalendarProvider {
		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Only paths under /events are refused; any other insert goes on to CalendarProvider.
			return uri.getPath().startsWith("/events") ? null : super.insert(uri, values);
		}
	}

	@Test
	public void aPassFromMidnightIsCountedOnItsOwnDayWhenItIsUnbooked() {
		// now is 13:00 today: midnight + 13 × 3 600 000 = midnight + 46 800 000 ms, so a pass from
		// today's midnight is on day 0 and one from 86 400 000 ms earlier is on day -1.
		long midnight = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
		long now = midnight + 13 * 3600000L;
		assertEquals(0, TimeHandling.dayOffset(now, midnight));
		assertEquals(-1, TimeHandling.dayOffset(now, midnight - 86400000L));
	}

	@Test
	public void myMachinesOfferAnAlarmThatShowsItsTime() throws Exception {
		MainActivity main = app.login("anna", "anna123");
		MyPageFragment page = openMyPage(main);
		ExpandableStatus status = section(page, ExpandableStatus.class);
		expand(status);
		// Washer 2 offers no alarm; Washer 1 does, with its alarm time hidden until one is set.
		assertFalse(row(status, "Washer 2").findViewById(R.id.row_status_alarmLay).isShown());
		View washer = row(status, "Washer 1");
		TextView alarmTime = (TextView) washer.findViewById(R.id.row_status_alarmtime);
		assertFalse(alarmTime.isShown());

		Dialog dialog = alarmDialog(main, washer);
		// The dialog opens at the time shown in the machine's row, as HH:mm.
		int hour = picker(dialog, R.id.dialog_alarm_hour).getValue();
		int minute = picker(dialog, R.id.dialog_alarm_minutes).getValue();
		assertEquals(text(washer, R.id.row_status_time), String.format("%02d:%02d", hour, minute));
		// One tap on plus adds a minute; the expected text wraps the minute without touching the
		// hour, so 14:59 is expected as 14:00.
		click(picker(dialog, R.id.dialog_alarm_minutes).findViewById(R.id.module_numerpicker_plus));
		click(dialog.findViewById(R.id.dialog_alarm_okBtn));
		assertEquals(String.format("%02d:%02d", hour, (minute + 1) % 60), alarmTime.getText().toString());
		assertTrue(alarmTime.isShown());

		dialog = alarmDialog(main, washer);
		// Reopening the dialog shows the alarm that was set, and Remove hides the time again.
		assertEquals((minute + 1) % 60, picker(dialog, R.id.dialog_alarm_minutes).getValue());
		click(dialog.findViewById(R.id.dialog_alarm_removeBtn));
		assertFalse(alarmTime.isShown());

		// 40 minutes plus 500 ms reads 40:00, and an end time already passed reads 00:00.
		TextViewCountDown countDown = new TextViewCountDown(main);
		countDown.setEndTime(System.currentTimeMillis() + 40 * 60000 + 500);
		assertEquals("40:00", countDown.getText().toString());
		countDown.setEndTime(System.currentTimeMillis() - 60000);
		assertEquals("00:00", countDown.getText().toString());
	}

	@Test
	public void myMessageAndBalanceShowAndTheWebTerminalOpensInTheBrowser() throws Exception {
		// The service first starts with an empty web terminal address.
		restart(AppRunner.data("webTerminal=\"https://webterminal.example/lindencourt\"", "webTerminal=\"\""));
		MainActivity main = app.login("anna", "anna123");
		MyPageFragment page = openMyPage(main);
		ExpandableMessage messages = section(page, ExpandableMessage.class);
		expand(messages);
		// The screen text between the My messages and My balance headers is the message body: two
		// lines, each ending in a newline.
		assertEquals("Welcome to Linden Court, Anna.\nPlease clean the lint filter after drying.\n",
				AppRunner.screen(main).split("My messages\n")[1].split("My balance")[0]);
		ExpandableBalance balance = section(page, ExpandableBalance.class);
		assertEquals("My balance 245.50 SEK", text(balance, R.id.row_header_text));
		assertFalse(balance.findViewById(R.id.row_header_icon).isShown()); // no count, no badge
		expand(balance);
		// Without an address the section shows the no-address text and no button.
		assertEquals(main.getString(R.string.mypage_webview_text_noAddress), text(balance, R.id.row_balance_webView_text));
		assertFalse(balance.findViewById(R.id.row_balance_webView_btn).isShown());

		// With the full data, reopening My page loads the address and shows the button.
		restart(AppRunner.DATA);
		ExpandableBalance balance2 = section(openMyPage(main), ExpandableBalance.class);
		expand(balance2);
		click(balance2.findViewById(R.id.row_balance_webView_btn));
		Intent browser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://webterminal.example/lindencourt", browser.getDataString());

		// With checkActivities on, Robolectric makes starting an activity that no app resolves
		// fail, so the app must show the no-browser toast instead.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // a phone without a browser
		// Clears earlier toasts, so the latest one comes from this tap.
		ShadowToast.reset();
		click(balance2.findViewById(R.id.row_balance_webView_btn));
		assertEquals(main.getString(R.string.errNoBrowser), ShadowToast.getTextOfLatestToast());
	}

	/** The service stops, and one from the data file starts at the same address (the app's session is gone). */
	private void restart(String dataFile) throws Exception {
		// The new service reuses the port, so the app's saved address still reaches it.
		int port = service.port();
		service.stop();
		service = VisionMobileService.start(dataFile, port);
	}

	private static void addBookingsToCalendar(MainActivity main, boolean add) {
		// The app reads this flag from the saved user, so the change takes effect on the next
		// load.
		User user = User.loadFromPreferences(main);
		user.settings.addBookingsToCalendar = add;
		user.saveToPreferences(main);
	}

	private static MyPageFragment openMyPage(MainActivity main) {
		// Row 0 of the drawer is My page.
		MyPageFragment page = (MyPageFragment) open(main, 0);
		waitLoaded(page);
		return page;
	}

	/** Waits for the end of the loading chain: bookings, status, message, balance. */
	private static void waitLoaded(MyPageFragment page) {
		// When balance is hidden (as for bertil), a finished message section is enough; otherwise
		// the balance progress must also be gone.
		ExpandableBalance balance = section(page, ExpandableBalance.class);
		waitFor(() -> progress(section(page, ExpandableMessage.class)) == View.GONE
				&& (balance.getVisibility() == View.GONE || progress(balance) == View.GONE));
	}

	private static int progress(ExpandableLayout section) {
		return section.findViewById(R.id.row_header_progress).getVisibility();
	}

	/** A user's tap: only on a shown and enabled view. */
	private static void click(View v) {
		// checkedPerformClick fails on a hidden or disabled view, so such a button breaks the test
		// instead of being clicked.
		shadowOf(v).checkedPerformClick();
	}

	private static void expand(ExpandableLayout section) {
		click(section.findViewById(R.id.row_header_btn));
	}

	private static <T extends View> T section(MyPageFragment page, Class<T> cls) {
		// Returns the first section of that class found in view order, or null.
		return find(page.getView(), v -> cls.isInstance(v), cls);
	}

	/** The machine row that shows the name. */
	private static View row(ExpandableStatus status, String name) {
		// findViewById returns the first name view under v, so v matches when that first name
		// reads name.
		return find(status, v -> v.findViewById(R.id.row_status_name) != null
				&& name.equals(text(v, R.id.row_status_name)), View.class);
	}

	private static <T extends View> T find(View v, java.util.function.Predicate<View> p, Class<T> cls) {
		// Pre-order depth-first search: the view itself is tested before its children, and null
		// comes back when nothing matches.
		if (p.test(v))
			return cls.cast(v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T found = find(((ViewGroup) v).getChildAt(i), p, cls);
			if (found != null)
				return found;
		}
		return null;
	}

	private static Dialog alarmDialog(MainActivity main, View row) {
		// Waits until any earlier alarm dialog is gone, so the dialog found next is the one this
		// tap opens.
		waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("AlarmDialog") == null);
		click(row.findViewById(R.id.row_status_alarmimage));
		return dialog(main, "AlarmDialog");
	}

	private static NumberPicker picker(Dialog dialog, int id) {
		return (NumberPicker) dialog.findViewById(id);
	}

	private static Dialog dialog(MainActivity main, String tag) {
		// The dialog fragment is added only after its transaction runs, so the method waits for it
		// before reading the dialog.
		waitFor(() -> main.getSupportFragmentManager().findFragmentByTag(tag) != null);
		return ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
	}
}
