/*
 * Drives MainActivity's Status page end to end under Robolectric, against the service data that
 * AppRunner is built with, logging in as users from that data. The tests open the page through
 * status(), find a machine's row with machine(), and work the alarm dialog through
 * openAlarmDialog(), picker() and setAlarm(). They then read scheduled alarms back from
 * ShadowAlarmManager and fire them with ring(). Steps that reload the page wait until
 * main_progressbar is GONE, because loading runs off the main thread. setUp builds a fresh
 * AppRunner and registers the default alarm sound for each test, and tearDown stops the runner.
 */
package com.ixretra.visionmobile;

import static com.ixretra.visionmobile.AppRunner.header;
import static com.ixretra.visionmobile.AppRunner.message;
import static com.ixretra.visionmobile.AppRunner.open;
import static com.ixretra.visionmobile.AppRunner.page;
import static com.ixretra.visionmobile.AppRunner.text;
import static com.ixretra.visionmobile.AppRunner.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.ixretra.visionmobile.db.DbCreator;
import com.ixretra.visionmobile.view.Activity.AlarmActivity;
import com.ixretra.visionmobile.view.Activity.MainActivity;
import com.ixretra.visionmobile.view.fragment.StatusFragment;
import com.ixretra.visionmobile.view.utility.ExpandableStatus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The Status page (anna runs "Washer 1" and "Tumble dryer 1"; bertil has no status right)
 * and the machine alarms. Alarms are set at 23:58 or 23:59 of today, since the app sets them on today's date.
 */
@RunWith(RobolectricTestRunner.class)
public class StatusFragmentTest {

	/**
	 * A new runner is created before every test and stopped after it, so sessions, bookings and
	 * alarms from one test do not reach the next.
	 */
	private AppRunner app;

	@Before
	public void setUp() throws Exception {
		// Washer 1 ready in 5 minutes, so that its ready time (HH:mm, taken as today's) is today at nearly any hour
		app = new AppRunner(AppRunner.data("readyInMinutes=\"40\"", "readyInMinutes=\"5\""), 0);
		// the phone's default alarm sound, which AlarmActivity plays
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
				Settings.System.DEFAULT_ALARM_ALERT_URI), new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	@After
	public void tearDown() {
		app.stop();
	}

	@Test
	public void anAlarmSetOnTheStatusPageRingsAndStops() {
		MainActivity main = app.login("anna", "anna123");
		View washer = machine(status(main), "Washer 1");
		DialogFragment dialog = openAlarmDialog(main, washer);
		// The dialog opens preset to the row's shown time; both sides are HH:mm, because picker()
		// pads each field to two digits.
		assertEquals(text(washer, R.id.row_status_time), picker(dialog, R.id.dialog_alarm_hour) + ":" + picker(dialog, R.id.dialog_alarm_minutes));

		// 23:59 keeps the alarm later than now at nearly any hour the test runs.
		setAlarm(main, dialog, "23", "59");
		assertEquals("23:59", text(machine(main, "Washer 1"), R.id.row_status_alarmtime));
		List<ScheduledAlarm> alarms = alarms(main);
		assertEquals(1, alarms.size());
		// Both sides are formatted in the JVM's default time zone, so the check is that the
		// trigger falls on today's date at 23:59 local time.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + " 23:59",
				new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(alarms.get(0).triggerAtTime)));

		// ring() fires the scheduled alarm and builds the AlarmActivity it starts; that activity's
		// text must name the machine.
		AlarmActivity ringing = ring(main, alarms.get(0));
		assertEquals("Washer 1", ((TextView) ringing.findViewById(R.id.alarm_text)).getText().toString());
		// The stop button must finish the ringing activity.
		ringing.findViewById(R.id.alarm_button).performClick();
		assertTrue(ringing.isFinishing());
	}

	@Test
	public void reloadingTheStatusPageKeepsOneCountDownRunning() {
		MainActivity main = status(app.login("anna", "anna123"));
		// Snapshot of the count-down threads after the first load; only threads started after this
		// point are counted below.
		List<Thread> before = AppRunner.countDowns();
		// Menu item 1 reloads the page that is open.
		shadowOf(main).clickMenuItem(1);
		waitFor(() -> main.findViewById(R.id.main_progressbar).getVisibility() == View.GONE);
		setAlarm(main, openAlarmDialog(main, machine(main, "Washer 1")), "23", "59");
		// Passes only when the reload and the reload that follows setting the alarm have together
		// left exactly one count-down thread beyond the snapshot.
		waitFor(() -> {
			List<Thread> started = AppRunner.countDowns();
			started.removeAll(before);
			return started.size() == 1;
		});
	}

	@Test
	public void leavingTheStatusPageBeforeItHasLoadedShowsTheError() {
		MainActivity main = app.login("anna", "anna123");
		// a slow network: the page's load waits until the user has gone on to the Info page
		CountDownLatch answer = new CountDownLatch(1);
		// This task blocks AsyncTask's serial executor until the latch is released, and tasks
		// queued later on that executor run one at a time behind it.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				answer.await();
			} catch (InterruptedException e) {
				// await() throws only if this worker thread is interrupted; it is rethrown
				// unchecked because a Runnable cannot throw checked exceptions.
				throw new RuntimeException(e);
			}
		});
		// Item 2 opens the Status page, as in status(), and item 3 is opened before that page's
		// load can run.
		open(main, 2);
		open(main, 3);
		// Releasing the latch lets the held-back work finish after the Status page has been left;
		// the header must then show the error title.
		answer.countDown();
		assertEquals(main.getString(R.string.errTitle), header(main));
	}

	@Test
	public void onlyMyStartedMachinesWithAReadyTimeOfferAnAlarm() {
		MainActivity main = status(app.login("anna", "anna123"));
		// The first two machines are the ones the class comment lists as started by the logged-in
		// user.
		assertEquals(View.VISIBLE, machine(main, "Washer 1").findViewById(R.id.row_status_alarmLay).getVisibility());
		assertEquals(View.VISIBLE, machine(main, "Tumble dryer 1").findViewById(R.id.row_status_alarmLay).getVisibility());
		// mine but not started; started by bertil
		assertEquals(View.GONE, machine(main, "Washer 2").findViewById(R.id.row_status_alarmLay).getVisibility());
		assertEquals(View.GONE, machine(main, "Washer 3").findViewById(R.id.row_status_alarmLay).getVisibility());

		// the count-down to the ready time ("Ready in" mm:ss), updated every second
		ViewGroup alarmLay = (ViewGroup) machine(main, "Washer 1").findViewById(R.id.row_status_alarmLay);
		// The count-down text is the first child of the alarm layout.
		TextView countDown = (TextView) alarmLay.getChildAt(0);
		String first = countDown.getText().toString();
		// The ready time reaches the app as HH:mm without seconds, so less than five minutes are
		// left. For example, a load at 10:00:30 gets a ready time of 10:05:30, sent as 10:05,
		// which leaves 04:30.
		assertTrue(first, first.matches("0[0-4]:[0-5]\\d"));
		// A changed text shows that the count-down ticks.
		waitFor(() -> !countDown.getText().toString().equals(first));
	}

	@Test
	public void anAlarmIsChangedSnoozedAndRemoved() {
		MainActivity main = app.login("anna", "anna123");
		// Setting 23:58 first lets the reopened dialog prove that it shows the stored alarm;
		// changing it to 23:59 must still leave one scheduled alarm.
		setAlarm(main, openAlarmDialog(main, machine(status(main), "Washer 1")), "23", "58");
		DialogFragment dialog = openAlarmDialog(main, machine(main, "Washer 1"));
		assertEquals("23:58", picker(dialog, R.id.dialog_alarm_hour) + ":" + picker(dialog, R.id.dialog_alarm_minutes));
		setAlarm(main, dialog, "23", "59");
		List<ScheduledAlarm> alarms = alarms(main);
		assertEquals(1, alarms.size());

		// snooze: five minutes from now, stored for the machine
		AlarmActivity ringing = ring(main, alarms.get(0));
		// The expected time is taken before the click, so the 5000 ms tolerance below covers the
		// time between here and the snooze.
		long snoozed = System.currentTimeMillis() + 5 * 60000;
		ringing.findViewById(R.id.alarm_buttonSnooze).performClick();
		waitFor(() -> ringing.isFinishing());
		alarms = alarms(main);
		assertEquals(1, alarms.size());
		assertTrue(Math.abs(alarms.get(0).triggerAtTime - snoozed) < 5000);
		// The snoozed alarm's intent keeps the machine's "data" extra, three names joined by '&'.
		assertEquals("Laundry room&Laundry 1&Washer 1", shadowOf(alarms.get(0).operation).getSavedIntent().getStringExtra("data"));
		// After a reload, the row must show the snoozed trigger time as its alarm time.
		status(main);
		assertEquals(new SimpleDateFormat("HH:mm").format(new Date(alarms.get(0).triggerAtTime)),
				text(machine(main, "Washer 1"), R.id.row_status_alarmtime));

		dialog = openAlarmDialog(main, machine(main, "Washer 1"));
		// Removing the alarm reloads the page; afterwards no alarm is scheduled and the row hides
		// its alarm time.
		dialog.getDialog().findViewById(R.id.dialog_alarm_removeBtn).performClick();
		waitFor(() -> main.findViewById(R.id.main_progressbar).getVisibility() == View.GONE);
		assertEquals(0, alarms(main).size());
		assertEquals(View.GONE, machine(main, "Washer 1").findViewById(R.id.row_status_alarmtime).getVisibility());
	}

	@Test
	public void theStatusIsStoredForItsValidTimeAndRefreshLoadsItAgain() {
		MainActivity main = app.login("anna", "anna123");
		status(main);
		ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// With no active network, opening the page again must use the stored status: no
		// MessageFragment appears and Washer 1 is still found.
		shadowOf(cm).setActiveNetworkInfo(null);
		status(main);
		assertNull(main.getSupportFragmentManager().findFragmentByTag("MessageFragment"));
		machine(main, "Washer 1");
		// A refresh always goes to the network, so it shows the no-internet message even though a
		// stored status exists.
		shadowOf(main).clickMenuItem(1);
		assertEquals(main.getString(R.string.errNoInternet), message(main));

		shadowOf(cm).setActiveNetworkInfo(network);
		status(main);
		shadowOf(cm).setActiveNetworkInfo(null);
		// Moves every stored status row's valid-to time one millisecond into the past, so the next
		// opening cannot use the stored copy and needs the network that is now missing.
		new DbCreator(main).getWritableDatabase().execSQL("update statusPc_table set " + DbCreator.DB_VALID_TO + " = ?",
				new Object[] { System.currentTimeMillis() - 1 });
		status(main);
		assertEquals(main.getString(R.string.errNoInternet), message(main));
	}

	@Test
	public void aUserWithoutTheStatusRightSeesNoMachines() {
		MainActivity main = app.login("bertil", "bertil123");
		status(main);
		shadowOf(main).clickMenuItem(1);
		waitFor(() -> main.findViewById(R.id.main_progressbar).getVisibility() == View.GONE);
		// The second user has no status right, so even after a refresh the page shows no groups
		// and no error message.
		assertEquals(0, ((ViewGroup) main.findViewById(R.id.status_top_lay)).getChildCount());
		assertNull(main.getSupportFragmentManager().findFragmentByTag("MessageFragment"));
	}

	/** Opens the Status page from the menu and waits until it has loaded. */
	private static MainActivity status(MainActivity main) {
		// Menu item 2 is the Status page.
		open(main, 2);
		waitFor(() -> main.findViewById(R.id.main_progressbar).getVisibility() == View.GONE);
		assertTrue(page(main) instanceof StatusFragment);
		return main;
	}

	/** The machine's row in the first group that holds it (My machines first), expanding the groups. */
	private static View machine(MainActivity main, String name) {
		ViewGroup top = (ViewGroup) main.findViewById(R.id.status_top_lay);
		for (int i = 0; i < top.getChildCount(); i++) {
			if (top.getChildAt(i) instanceof ExpandableStatus) {
				ExpandableStatus group = (ExpandableStatus) top.getChildAt(i);
				// A collapsed group holds no row_status_name view, so its header button is clicked
				// to expand it, unless that button is disabled.
				if (group.findViewById(R.id.row_status_name) == null && group.findViewById(R.id.row_header_btn).isEnabled())
					group.findViewById(R.id.row_header_btn).performClick();
				ArrayList<View> found = new ArrayList<View>();
				// FIND_VIEWS_WITH_TEXT matches any text that contains the name, ignoring case, so
				// "Washer 1" also finds "Washer 10"; the exact id and text check below narrows the
				// match.
				group.findViewsWithText(found, name, View.FIND_VIEWS_WITH_TEXT);
				for (View v : found)
					if (v.getId() == R.id.row_status_name && name.equals(((TextView) v).getText().toString()))
						return (View) v.getParent().getParent();
			}
		}
		// Reached only when no ExpandableStatus group shows a row with exactly this name.
		throw new AssertionError(name + " not shown");
	}

	private static DialogFragment openAlarmDialog(MainActivity main, View row) {
		// Tapping the row's alarm image adds the dialog under the tag "AlarmDialog"; the fragment
		// transaction commits later, which is why the code waits for it.
		row.findViewById(R.id.row_status_alarmimage).performClick();
		waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("AlarmDialog") != null);
		return (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("AlarmDialog");
	}

	private static String picker(DialogFragment dialog, int id) {
		// Reads the number picker's edit text and pads it to two digits, so "5" gives "05". Text
		// that is not a number makes parseInt throw and fails the test.
		return String.format("%02d", Integer.parseInt(text(dialog.getDialog().findViewById(id), R.id.module_numerpicker_edit)));
	}

	/** Types the hour and minutes into the alarm dialog, presses OK and waits until the page has reloaded. */
	private static void setAlarm(MainActivity main, DialogFragment dialog, String hour, String minutes) {
		((EditText) dialog.getDialog().findViewById(R.id.dialog_alarm_hour).findViewById(R.id.module_numerpicker_edit)).setText(hour);
		((EditText) dialog.getDialog().findViewById(R.id.dialog_alarm_minutes).findViewById(R.id.module_numerpicker_edit)).setText(minutes);
		dialog.getDialog().findViewById(R.id.dialog_alarm_okBtn).performClick();
		// Waiting for the dialog to be gone and for the reload to end means callers see the page
		// with the new alarm already applied.
		waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("AlarmDialog") == null
				&& main.findViewById(R.id.main_progressbar).getVisibility() == View.GONE);
	}

	private static List<ScheduledAlarm> alarms(MainActivity main) {
		// Robolectric's record of the alarms that are scheduled on this AlarmManager.
		return shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
	}

	/** Fires the alarm as AlarmManager would, and starts the activity AlarmService opens. */
	private static AlarmActivity ring(MainActivity main, ScheduledAlarm alarm) {
		ShadowAlarmManager am = shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE));
		// Sends the alarm's PendingIntent, as the system would at the trigger time.
		am.fireAlarm(alarm);
		Intent[] started = new Intent[1];
		// Polls the application's queue of started activities; the one-element array lets the
		// lambda hand the intent it found back out.
		waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		assertEquals(AlarmActivity.class.getName(), started[0].getComponent().getClassName());
		// Robolectric only records the start, so the activity is built and run here from the
		// recorded intent.
		return Robolectric.buildActivity(AlarmActivity.class, started[0]).setup().get();
	}

	@Test
	public void aTurnedScreenDropsTheAlarmDialogAndKeepsTheMessage() {
		MainActivity main = app.login("anna", "anna123");
		openAlarmDialog(main, machine(status(main), "Washer 1"));
		// the page no longer holds the machine: the dialog goes, and the alarm is set from a new one
		MainActivity turned = AppRunner.recreate(main);
		waitFor(() -> turned.findViewById(R.id.main_progressbar).getVisibility() == View.GONE);
		// The recreated activity must come back without the alarm dialog, and the alarm must still
		// be settable from a new one.
		assertNull(turned.getSupportFragmentManager().findFragmentByTag("AlarmDialog"));
		setAlarm(turned, openAlarmDialog(turned, machine(turned, "Washer 1")), "23", "59");
		assertEquals("23:59", text(machine(turned, "Washer 1"), R.id.row_status_alarmtime));

		ConnectivityManager cm = (ConnectivityManager) turned.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		// An offline refresh puts the page into its error state.
		shadowOf(turned).clickMenuItem(1);
		assertEquals(turned.getString(R.string.errTitle), header(turned));
		shadowOf(cm).setActiveNetworkInfo(network);
		// The network is back before the second recreate, so the error header and the no-internet
		// message must come from the saved state, not from a new load.
		MainActivity again = AppRunner.recreate(turned);
		assertEquals(turned.getString(R.string.errTitle), header(again));
		assertEquals(turned.getString(R.string.errNoInternet), message(again));
	}
}
