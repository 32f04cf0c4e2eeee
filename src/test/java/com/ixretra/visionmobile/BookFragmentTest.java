/*
 * Drives the booking page end to end under Robolectric through AppRunner. Each test starts the
 * booking service from a data file, logs in, opens the menu's second row and works the week or
 * month views with touches and dialog buttons. It then checks the day views' BookDay data, the
 * texts shown, the phone's calendar and the cached prechoices. After any step that loads days,
 * waitDays blocks until the progress bar is gone and each day view holds the BookDay of its own
 * offset. Dialogs are found by fragment tag and read as the texts of their visible views.
 */
package com.ixretra.visionmobile;

import static com.ixretra.visionmobile.AppRunner.calendar;
import static com.ixretra.visionmobile.AppRunner.header;
import static com.ixretra.visionmobile.AppRunner.open;
import static com.ixretra.visionmobile.AppRunner.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.os.SystemClock;
import android.provider.CalendarContract.Calendars;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.ixretra.visionmobile.controller.CacheController;
import com.ixretra.visionmobile.model.BookDay;
import com.ixretra.visionmobile.model.Panel;
import com.ixretra.visionmobile.model.PreChoice;
import com.ixretra.visionmobile.network.M5FunctionMap;
import com.ixretra.visionmobile.utility.SVar;
import com.ixretra.visionmobile.view.Activity.MainActivity;
import com.ixretra.visionmobile.view.utility.BookDayOneDayView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.TextStyle;
import java.time.temporal.WeekFields;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Robolectric runs the app's Android classes on the JVM. Each test starts its own service in setUp
 * and stops it in tearDown; tests that need other data stop that one first.
 */
@RunWith(RobolectricTestRunner.class)
public class BookFragmentTest {

	/**
	 * Ids of the week's and the month's layouts, passed to days, waitDays and checkDays to choose
	 * which set of day views to read.
	 */
	private static final int WEEK = R.id.book_weekLay, MONTH = R.id.book_monthLay;
	/**
	 * Fragment tags under which the app adds the machine group dialog and the booking
	 * confirmation; dialog(tag) looks them up.
	 */
	private static final String TYPES = "MachineGroupDialogFragment", CONFIRMATION = "DialogBookConfirmationFragment";
	private AppRunner app;
	private MainActivity main;
	private ArrayList<Panel> panels;

	@Before
	public void setUp() throws Exception {
		app = new AppRunner();
	}

	@After
	public void tearDown() {
		app.stop();
	}

	/**
	 * Books tomorrow's pass 3 through the two-step choice of machine group type and group. It then
	 * checks that the confirmation names the pass and the group, that the day is fetched again
	 * with the group taken, and that the booking reaches the phone's calendar.
	 */
	@Test
	public void aFreePassIsBookedThroughTheDialogsAndShownBooked() {
		openBooking("anna", "anna123");
		assertEquals("Booking Laundry room", main.getSupportActionBar().getTitle().toString());
		// column moves to the next week when tomorrow is not in the week shown, for example on the
		// week's last day, so the view is fetched once and reused.
		BookDayOneDayView tomorrow = column(1);

		tap(tomorrow, 3);
		assertTrue(waitDialog(TYPES).contains("16:00-19:00"));
		click(TYPES, "Drying room");
		waitFor(() -> dialogText(TYPES).contains("Drying room 1\n"));
		click(TYPES, "Drying room 1");
		String confirmation = waitDialog(CONFIRMATION);
		assertTrue(confirmation, confirmation.startsWith(main.getString(R.string.bookingSuccess) + "\n"));
		assertTrue(confirmation, confirmation.contains("16:00 - 19:00\nDrying room 1\n"));
		// The bookingsleft text holds a %% placeholder for the count. The replacement expects 2
		// bookings left after this one, with a space after the number.
		assertTrue(confirmation, confirmation.contains(main.getString(R.string.bookingsleft).replace("%%", "2 ")));
		dialog(CONFIRMATION).findViewById(R.id.dialog_bookconfirmation_okBtn).performClick();
		waitFor(() -> dialog(CONFIRMATION) == null);

		// the day fetched again: the drying room's only group is taken on the pass
		waitFor(() -> !tomorrow.getBookDay().dayPasses.get(1).passes.get(3).free);
		// The first column's start of pass 3 in milliseconds is the event's dtstart, which the
		// calendar query joins to the title with a space.
		long start = tomorrow.getBookDay().getFirstPassAtIndex(3).start;
		// My page's bookings fetched again from the service, and the booking put in the phone's calendar
		waitFor(() -> calendar("events", "title", "dtstart").contains("House A, Drying room 1 " + start));
	}

	/**
	 * The service's data gets a fixed clock of 13:45:30. The days shown must still match the
	 * phone's dates for their offsets, with today marked: in this week, the week before, after the
	 * today button and in the month view.
	 */
	@Test
	public void todayIsMarkedAndEachDayHasItsDateWhenTheServiceClockIsPastMidnight() throws Exception {
		app.stop();
		// A new service started from the edited copy replaces the default one, and login types its
		// address.
		app = new AppRunner(AppRunner.data("<visionmobile ", "<visionmobile clock=\"13:45:30\" "), 0);
		openBooking("anna", "anna123");
		open(main, 1); // again: the new page starts from the service time the app kept from its last answer
		waitDays(WEEK);
		assertTrue(shows(0));
		checkDays(WEEK);
		main.findViewById(R.id.book_prevBtn).performClick();
		waitDays(WEEK);
		checkDays(WEEK);
		main.findViewById(R.id.book_todayBtn).performClick();
		waitDays(WEEK);
		checkDays(WEEK);
		main.findViewById(R.id.book_monthBtn).performClick();
		waitDays(MONTH);
		checkDays(MONTH);
	}

	/**
	 * The provider's calendar 1 is made read only under another account, and a visible calendar
	 * owned by the user is added. The booking's event must land in the owned calendar, whose id
	 * the insert returns.
	 */
	@Test
	public void theBookingGoesToAVisibleCalendarTheAppMayWriteTo() {
		// the phone's calendar 1 is another account's, read only; a local calendar of the user's own is added
		ContentResolver phone = RuntimeEnvironment.getApplication().getContentResolver();
		ContentValues values = new ContentValues();
		values.put(Calendars.ACCOUNT_NAME, "colleague@example.com");
		values.put(Calendars.CALENDAR_ACCESS_LEVEL, Calendars.CAL_ACCESS_READ);
		phone.update(ContentUris.withAppendedId(Calendars.CONTENT_URI, 1), values, null, null);
		values.put(Calendars.ACCOUNT_NAME, "Anna");
		values.put(Calendars.CALENDAR_ACCESS_LEVEL, Calendars.CAL_ACCESS_OWNER);
		values.put(Calendars.VISIBLE, 1);
		// The same ContentValues now carries an owner access level and VISIBLE 1; the new
		// calendar's id is parsed from the Uri the insert returns.
		long own = ContentUris.parseId(phone.insert(Calendars.CONTENT_URI, values));

		openBooking("anna", "anna123");
		tap(column(1), 3);
		waitDialog(TYPES);
		click(TYPES, "Drying room");
		waitFor(() -> dialogText(TYPES).contains("Drying room 1\n"));
		click(TYPES, "Drying room 1");
		waitDialog(CONFIRMATION);
		dialog(CONFIRMATION).findViewById(R.id.dialog_bookconfirmation_okBtn).performClick();
		// calendar_id is read as text, so the row reads as the title, a space and the owned
		// calendar's id.
		waitFor(() -> calendar("events", "title", "calendar_id").contains("House A, Drying room 1 " + own));
	}

	/**
	 * Booking failures reach the user as message dialogs: a pass taken in the meantime, a group
	 * bookable only at a terminal, no bookings left (both on choosing a group and on choosing a
	 * type), and a service that no longer answers.
	 */
	@Test
	public void bookingErrorsReachTheUser() throws Exception {
		openBooking("anna", "anna123");
		BookDayOneDayView tomorrow = column(1);

		chooseLaundry(tomorrow, 3);
		// While the group dialog is open, another session books Laundry 1 on the same pass, so the
		// app's list is out of date when Laundry 1 is clicked.
		otherPhoneBooks("bertil", "bertil123", 1, 3);
		click(TYPES, "Laundry 1");
		assertEquals(error(R.string.errPassAlreadyBooked), message());

		String groups = chooseLaundry(tomorrow, 3);
		// The list is fetched again: the taken group is listed as busy, with the line of who
		// booked it, rather than left out.
		assertTrue(groups, groups.contains("Laundry 1 (busy)\nBooked by Apartment 1202\nLaundry 2\nLarge laundry\n"));
		click(TYPES, "Large laundry");
		assertEquals(error(R.string.errBookThroughTerminal), message());

		chooseLaundry(tomorrow, 3);
		// The same user books passes 0 to 2 of the day two days ahead from another session, using
		// up the bookings before Laundry 2 is clicked.
		for (int pass = 0; pass < 3; pass++)
			otherPhoneBooks("anna", "anna123", 2, pass);
		click(TYPES, "Laundry 2");
		assertEquals(error(R.string.errNoMoreBookings), message());

		// the day shown still has the pass bookable; the service's counters say no bookings are left
		tap(tomorrow, 4);
		waitDialog(TYPES);
		click(TYPES, "Laundry");
		// This error comes as a header alone: message() joins the header, a line break and an
		// empty text.
		assertEquals(main.getString(R.string.errNoMoreBookings) + "\n", message());

		// With the service stopped, the next tap cannot reach it, and the app reports a server
		// error.
		app.stop();
		tap(tomorrow, 4);
		assertEquals(error(R.string.errServerError), message());
	}

	/**
	 * The Sauna prechoice and the Drying room 1 group are cut from the data. Past days must then
	 * carry today's passes moved back by their offsets, a taken pass must start nothing, the group
	 * list must leave out taken groups, and a type with no group must give an error.
	 */
	@Test
	public void withoutShowBookedPastDaysCopyTodaysPasses() throws Exception {
		Path data = Files.createTempFile("visionmobile-data", ".xml");
		// The lazy (?s) pattern removes the Sauna prechoice element from its opening tag to its
		// first closing tag, newlines included; the group is removed by its exact tag.
		Files.writeString(data, Files.readString(Paths.get(AppRunner.DATA))
				.replaceAll("(?s)<prechoice name=\"Sauna\".*?</prechoice>", "").replace("<group name=\"Drying room 1\"/>", ""));
		app.stop();
		app = new AppRunner(data.toString(), 0);
		openBooking("bertil", "bertil123");
		// The drawer, which the other test finds open with two prechoices, stays closed with one.
		assertFalse(((DrawerLayout) main.findViewById(R.id.book_drawer_layout)).isDrawerOpen(main.findViewById(R.id.book_prechoice_drawer)));

		main.findViewById(R.id.book_prevBtn).performClick();
		waitDays(WEEK);
		// Today at 07:00 local time in milliseconds. Each past day's pass 0 in both columns must
		// start whole days earlier; for example offset -3 gives today minus 259200000.
		long today = date(0).atTime(7, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
		for (BookDayOneDayView day : days(WEEK)) {
			assertTrue(day.getDayOffset() < 0);
			for (int column = 0; column < 2; column++)
				assertEquals(today + day.getDayOffset() * 86400000L, day.getBookDay().dayPasses.get(column).passes.get(0).start);
			// Pass 4 is taken on each of these past days.
			assertFalse(day.getBookDay().getPassFree(4));
		}
		// a taken pass starts no booking
		tap(days(WEEK).get(3), 3);
		assertEquals(View.GONE, main.findViewById(R.id.main_progressbar).getVisibility());

		main.findViewById(R.id.book_todayBtn).performClick();
		waitDays(WEEK);
		// without ShowBooked the taken groups are left out
		assertTrue(chooseLaundry(column(1), 2).endsWith("\nLaundry 2\nLarge laundry\nCancel\n"));
		cancel();

		tap(column(1), 3);
		waitDialog(TYPES);
		click(TYPES, "Drying room");
		// Drying room 1 was the drying room's only group and is cut from the data, so choosing the
		// drying room ends in this error, given as a header alone.
		assertEquals(main.getString(R.string.errNoBookingOnThisPassPossible) + "\n", message());
	}

	/**
	 * Five weeks forward each keep consecutive dates and the right week number and month, and
	 * swipes move a week back and forth. The month view is then stepped to January to cross a year
	 * end, and a January day of several passes opens its week.
	 */
	@Test
	public void weekAndMonthMoveAcrossAMonthAndAYearEnd() throws Exception {
		openBooking("anna", "anna123");
		View next = main.findViewById(R.id.book_nextBtn);
		for (int week = 0; week < 5; week++) {
			checkDays(WEEK);
			next.performClick();
			waitDays(WEEK);
		}
		// The first column is the week's Monday, as checkDays' week number assumes.
		int monday = days(WEEK).get(0).getDayOffset();
		// A negative dx ends the touch 100 px to the right of where it began, which goes a week
		// back; dx 100 to the left goes a week forward.
		swipe(days(WEEK).get(2), -100);
		waitDays(WEEK);
		assertTrue(shows(monday - 7));
		swipe(days(WEEK).get(2), 100);
		waitDays(WEEK);
		assertTrue(shows(monday));
		main.findViewById(R.id.book_todayBtn).performClick();
		waitDays(WEEK);
		assertTrue(shows(0));

		main.findViewById(R.id.book_monthBtn).performClick();
		waitDays(MONTH);
		checkDays(MONTH);
		// Switching to the month view is stored on the prechoice as viewMode 1; the other test
		// reads 0 for a prechoice left in the week view.
		assertEquals(1, preChoice("Laundry room").viewMode);
		// Each next click moves a month here; the loop ends when the month button reads January,
		// at most twelve clicks away.
		do
			next.performClick();
		while (!text(R.id.book_monthBtn).equals("January"));
		waitDays(MONTH);
		List<BookDayOneDayView> january = days(MONTH);
		assertEquals(31, january.size());
		// Index 0 of January's list is day 1 of the year, so the month view starts on the first
		// day across the year change.
		assertEquals(1, date(january.get(0).getDayOffset()).getDayOfYear());
		checkDays(MONTH);

		// a day of several passes opens its week
		BookDayOneDayView day = january.get(14);
		// dx 0 keeps the finger in place, which makes a tap. January 15 has several passes, so the
		// month cell gives its first pass and the app opens that day's week.
		swipe(day, 0);
		waitDays(WEEK);
		assertEquals(View.GONE, main.findViewById(MONTH).getVisibility());
		assertTrue(shows(day.getDayOffset()));
	}

	/**
	 * The prechoice chosen in the drawer, and the week or month view chosen for it, survive
	 * reopening the page. The cache controller reads stored days from the database and fetches and
	 * stores only the missing ones.
	 */
	@Test
	public void theChosenPrechoiceAndViewAreRememberedAndDaysCached() throws Exception {
		openBooking("anna", "anna123");
		ListView drawer = (ListView) main.findViewById(R.id.book_prechoice_drawer);
		assertTrue(((DrawerLayout) main.findViewById(R.id.book_drawer_layout)).isDrawerOpen(drawer));
		assertEquals(2, drawer.getChildCount());
		assertEquals("Sauna", ((TextView) drawer.getChildAt(1).findViewById(R.id.nav_text)).getText().toString());
		drawer.getChildAt(1).performClick();
		// Sauna's days hold two passes each, which tells them apart from the laundry room's before
		// waitDays checks their offsets.
		waitFor(() -> days(WEEK).get(0).isSet() && days(WEEK).get(0).getBookDay().amountOfPasses() == 2);
		waitDays(WEEK);
		assertEquals("Booking Sauna", main.getSupportActionBar().getTitle().toString());
		// one machine group type: its groups come at once
		tap(column(1), 1);
		assertTrue(waitDialog(TYPES).startsWith(main.getString(R.string.choice_machinegroup) + "\n"));
		cancel();
		main.findViewById(R.id.book_monthBtn).performClick();
		waitDays(MONTH);

		// Opening the page again starts from what was stored: Sauna, in its month view.
		open(main, 1);
		waitDays(MONTH);
		assertEquals("Booking Sauna", main.getSupportActionBar().getTitle().toString());
		assertEquals(2, days(MONTH).get(0).getBookDay().amountOfPasses());
		assertEquals(1, preChoice("Sauna").viewMode);
		assertEquals(0, preChoice("Laundry room").viewMode);

		// days stored in the database are read from it, the missing ones fetched and stored
		CacheController cache = new CacheController(main);
		PreChoice laundry = preChoice("Laundry room");
		// Offsets 40 and 41 are asked for first, then 40 to 43, so the second call finds two days
		// already stored and two missing.
		List<BookDay> first = cache.getCalendarDates(laundry, 40, 41);
		List<BookDay> second = cache.getCalendarDates(laundry, 40, 43);
		assertEquals(4, second.size());
		for (int i = 0; i < 4; i++) {
			assertEquals(40 + i, second.get(i).dayOffset);
			assertEquals(date(40 + i).atTime(7, 0), time(second.get(i).getFirstPassAtIndex(0).start));
			// For i 0 and 1 the ids match the first call's rows. For i 2 and 3 they are compared
			// with day 41's id and must differ, being new rows.
			assertEquals(i < 2, second.get(i).id == first.get(Math.min(i, 1)).id);
		}
		// A third call for offset 43 alone returns the row the second call stored.
		assertEquals(second.get(3).id, cache.getCalendarDates(laundry, 43, 43).get(0).id);
	}

	// ---- The app, as the user drives it ----

	private void openBooking(String user, String password) {
		// Row 1 of the menu opens the booking page; the test waits for its first week to load.
		main = app.login(user, password);
		open(main, 1);
		waitDays(WEEK);
	}

	/** The day views of the week's or the month's layout. */
	private List<BookDayOneDayView> days(int layout) {
		// Collected depth first in child order, which checkDays takes as the order of the days.
		List<BookDayOneDayView> days = new ArrayList<>();
		findDays(main.findViewById(layout), days);
		return days;
	}

	private static void findDays(View v, List<BookDayOneDayView> days) {
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			findDays(((ViewGroup) v).getChildAt(i), days);
		if (v instanceof BookDayOneDayView)
			days.add((BookDayOneDayView) v);
	}

	/** Waits until the days shown hold the passes of their own day offsets and nothing loads. */
	private void waitDays(int layout) {
		// Polls through AppRunner.waitFor, which idles the main looper between tries. A day whose
		// BookDay is missing or belongs to another offset still shows an older range or is
		// loading.
		waitFor(() -> {
			if (main.findViewById(R.id.main_progressbar).getVisibility() != View.GONE || days(layout).isEmpty())
				return false;
			for (BookDayOneDayView day : days(layout))
				if (!day.isSet() || day.getBookDay().dayOffset != day.getDayOffset())
					return false;
			return true;
		});
	}

	/**
	 * True when the week shown has a column for this offset from today.
	 */
	private boolean shows(int offset) {
		return days(WEEK).stream().anyMatch(day -> day.getDayOffset() == offset);
	}

	/** The week's column of the day this many days from today, moving to the next week if needed. */
	private BookDayOneDayView column(int offset) {
		// One next click is tried, which is enough for tomorrow when today ends the week; get()
		// fails if the offset is still not shown.
		if (!shows(offset)) {
			main.findViewById(R.id.book_nextBtn).performClick();
			waitDays(WEEK);
		}
		return days(WEEK).stream().filter(day -> day.getDayOffset() == offset).findFirst().get();
	}

	/** The days follow each other; each day's date, as shown, and its passes are the date its offset gives. */
	private void checkDays(int layout) {
		List<BookDayOneDayView> days = days(layout);
		for (int i = 0; i < days.size(); i++) {
			BookDayOneDayView day = days.get(i);
			LocalDate date = date(day.getDayOffset());
			// Offsets must be consecutive: with a first offset of -3, index 2 must be -1.
			assertEquals(days.get(0).getDayOffset() + i, day.getDayOffset());
			assertEquals(date, time(day.getBookDay().getFirstPassAtIndex(0).start).toLocalDate());
			// Child 0 of the dates row is skipped, so column i's date is child i+1; a month cell's
			// date sits in its grandparent.
			View shown = layout == WEEK ? ((ViewGroup) main.findViewById(R.id.book_week_datesLay)).getChildAt(i + 1)
					: ((View) day.getParent().getParent()).findViewById(R.id.book_month_single_date);
			assertEquals(String.valueOf(date.getDayOfMonth()), ((TextView) shown).getText().toString());
			// The date text is white on today's cell and on no other.
			assertEquals("today's mark", day.getDayOffset() == 0, ((TextView) shown).getCurrentTextColor() == SVar.white);
		}
		// Week numbers count from Monday with a minimum of one day in week 1, so week 1 is the one
		// that holds January 1.
		LocalDate monday = date(days.get(0).getDayOffset());
		if (layout == WEEK) // the week's number and month are its Monday's
			assertEquals("Week " + monday.get(WeekFields.of(DayOfWeek.MONDAY, 1).weekOfWeekBasedYear()) + " "
					+ monday.getMonth().getDisplayName(TextStyle.FULL, Locale.ENGLISH), text(R.id.book_weekBtn) + " " + text(R.id.book_monthBtn));
	}

	private String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	/** Taps the middle of the pass: the day's passes span the column's height. */
	private static void tap(BookDayOneDayView day, int pass) {
		// Places the time the way BookDayOneDayView.getTimePos does, over the day's own window
		// from its first start to its last end.
		BookDay d = day.getBookDay();
		long first = d.getFirstPassAtIndex(0).start, last = d.getFirstPassAtIndex(d.amountOfPasses() - 1).end;
		long mid = (d.getFirstPassAtIndex(pass).start + d.getFirstPassAtIndex(pass).end) / 2;
		// For example, passes from 07:00 to 22:00 and a pass of 16:00-19:00 give a midpoint of
		// 17:30 and y = 10.5 / 15 = 0.7 of the height.
		float y = (float) (mid - first) * day.getHeight() / (last - first);
		touch(day, MotionEvent.ACTION_DOWN, day.getWidth() / 2f, y);
		touch(day, MotionEvent.ACTION_UP, day.getWidth() / 2f, y);
	}

	/** A touch moving dx to the left: a tap when dx is 0, a swipe to the next week when dx is 100. */
	private static void swipe(BookDayOneDayView day, float dx) {
		// Both points are at mid height, so only the horizontal move decides between a tap and a
		// swipe; the view counts a move under SVar.SWIPE_MIN_X as a click.
		touch(day, MotionEvent.ACTION_DOWN, day.getWidth() / 2f, day.getHeight() / 2f);
		touch(day, MotionEvent.ACTION_UP, day.getWidth() / 2f - dx, day.getHeight() / 2f);
	}

	private static void touch(View v, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
		v.dispatchTouchEvent(e);
		// obtain takes the event from a pool, so it is recycled once dispatched.
		e.recycle();
	}

	/** Taps the pass, chooses Laundry and returns the machine groups dialog's texts. */
	private String chooseLaundry(BookDayOneDayView day, int pass) {
		tap(day, pass);
		waitDialog(TYPES);
		click(TYPES, "Laundry");
		// The wait for Laundry 2 lets the group list replace the type list before its text is
		// returned.
		waitFor(() -> dialogText(TYPES).contains("Laundry 2"));
		return dialogText(TYPES);
	}

	private void cancel() {
		dialog(TYPES).findViewById(R.id.dialog_machinegroup_cancelBtn).performClick();
		// Waits until the fragment is gone, so the next tap opens a new dialog.
		waitFor(() -> dialog(TYPES) == null);
	}

	private Dialog dialog(String tag) {
		Fragment f = main.getSupportFragmentManager().findFragmentByTag(tag);
		// null when no fragment has the tag, which is how the waits see a dialog close.
		return f == null ? null : ((DialogFragment) f).getDialog();
	}

	private String waitDialog(String tag) {
		waitFor(() -> dialog(tag) != null);
		return dialogText(tag);
	}

	private String dialogText(String tag) {
		StringBuilder sb = new StringBuilder();
		// A plain empty View gives no text, so polling before the dialog exists yields an empty
		// string instead of failing.
		texts(dialog(tag) == null ? new View(main) : dialog(tag).getWindow().getDecorView(), sb);
		return sb.toString();
	}

	private static void texts(View v, StringBuilder sb) {
		// Each TextView, empty ones included, adds its text and a line break; a view that is not
		// visible adds nothing, and neither do its children.
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView)
			sb.append(((TextView) v).getText()).append("\n");
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			texts(((ViewGroup) v).getChildAt(i), sb);
	}

	private void click(String tag, String button) {
		ViewGroup buttons = (ViewGroup) dialog(tag).findViewById(R.id.dialog_machinegroup_btnLay);
		for (int i = 0; i < buttons.getChildCount(); i++)
			if (((TextView) buttons.getChildAt(i)).getText().toString().equals(button)) {
				buttons.getChildAt(i).performClick();
				return;
			}
		// The failure lists what the dialog showed.
		throw new AssertionError("no " + button + " in " + dialogText(tag));
	}

	/** The message dialog's header, a line, and text (none for a header alone), after its OK. */
	private String message() {
		// The header is read before AppRunner.message presses OK; a header H and a text T give
		// "H\nT".
		return header(main) + "\n" + AppRunner.message(main);
	}

	private String error(int message) {
		// The shape message() returns for an error titled with errTitle.
		return main.getString(R.string.errTitle) + "\n" + main.getString(message);
	}

	private PreChoice preChoice(String name) throws Exception {
		CacheController cache = new CacheController(main);
		panels = cache.getPanels(); // kept: the prechoices' parents
		cache.loadPreChoices(panels);
		// The first panel's prechoice of that name; get() fails when there is none.
		return panels.get(0).getPreChoices().stream().filter(pc -> pc.name.equals(name)).findFirst().get();
	}

	/** Another phone of the user books the pass of the day (from today) on Laundry 1, or fails. */
	private void otherPhoneBooks(String user, String password, int day, int pass) throws Exception {
		M5FunctionMap m5 = new M5FunctionMap(main);
		// The guid is the text between the end of the LoginResult> tag and the next closing tag.
		String guid = m5.Login(main, "Linden Court", user, password).split("LoginResult>")[1].replace("</", "");
		// The calls follow the app's booking steps in order: unit, prechoice, pass, machine group
		// type and group, each by index 0 except the pass.
		m5.ConnectToUnit(main, guid, 0);
		m5.SetBookPrechoises(main, guid, 0);
		// The day is sent as its local date at midnight, for example the date two days ahead
		// followed by T00:00:00.
		m5.SetBookPass(main, guid, date(day) + "T00:00:00", pass);
		m5.SetBookMachineGroupTypes(main, guid, 0);
		String booked = m5.SetBookMachineGroup(main, guid, 0);
		// The answer must contain this anyType element; any other answer fails the test.
		assertTrue(booked, booked.contains("<anyType>4</anyType>"));
	}

	private static LocalDate date(long offset) {
		// The phone's local date this many days from today, the same count as a day view's offset.
		return LocalDate.now().plusDays(offset);
	}

	private static LocalDateTime time(long millis) {
		// Epoch milliseconds read in the phone's zone, to compare with dates and 07:00 starts.
		return LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault());
	}

	/**
	 * Recreating the screen drops an open group dialog, even on its second step, but keeps the
	 * booking confirmation with the same text.
	 */
	@Test
	public void aTurnedScreenDropsTheChoicesOfThePassAndKeepsTheConfirmation() {
		openBooking("anna", "anna123");
		// the page no longer holds the pass: the choices go, and the pass is tapped again
		tap(column(1), 3);
		waitDialog(TYPES);
		turn();
		assertEquals(null, dialog(TYPES));
		chooseDryingRoom();
		turn();
		assertEquals(null, dialog(TYPES));
		chooseDryingRoom();
		click(TYPES, "Drying room 1");
		String confirmation = waitDialog(CONFIRMATION);
		turn();
		// waitDialog reads the confirmation from the new activity; its texts must equal those from
		// before the turn.
		assertEquals(confirmation, waitDialog(CONFIRMATION));
	}

	private void chooseDryingRoom() {
		// Each call starts with a new tap, since a turn leaves no group dialog open.
		tap(column(1), 3);
		waitDialog(TYPES);
		click(TYPES, "Drying room");
		waitFor(() -> dialogText(TYPES).contains("Drying room 1\n"));
	}

	/** Recreates the main screen as a turn of the screen does. */
	private void turn() {
		// The recreated activity replaces main, so the helpers read the new screen.
		main = AppRunner.recreate(main);
		waitDays(WEEK);
	}
}
