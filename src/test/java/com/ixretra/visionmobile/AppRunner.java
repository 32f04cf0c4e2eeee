package com.ixretra.visionmobile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitor;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.ixretra.visionmobile.view.Activity.LoginActivity;
import com.ixretra.visionmobile.view.Activity.MainActivity;
import com.ixretra.visionmobile.view.fragment.Splashscreen;
import com.ixretra.visionmobile.view.utility.UpdateCountDownTask;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stub.CalendarProvider;
import stub.VisionMobileService;

/**
 * Runs the app under Robolectric the way a user does: from its launcher activity, Splashscreen, against
 * the booking service's stand-in (stubs/), which it starts on this machine, with the phone's calendar
 * played by stubs/' CalendarProvider.
 */
public class AppRunner {

	/**
	 * Path relative to the working directory. data() copies it, and it is never changed.
	 */
	public static final String DATA = "stubs/visionmobile-data.xml";
	/**
	 * Extra keys of the permission request intent. The answer must carry the names and results
	 * under the same keys, or the app gets no permission result.
	 */
	private static final String PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
	private static final String PERMISSION_RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";
	/**
	 * Tag the app's message dialogs are shown under.
	 */
	private static final String MESSAGE = "MessageFragment";

	public final VisionMobileService service;
	public String address;

	public AppRunner() throws Exception {
		// Port 0. The address uses the port the service reports, not the one asked for.
		this(DATA, 0);
	}

	public AppRunner(String dataFile, int port) throws Exception {
		service = VisionMobileService.start(dataFile, port);
		// Registered under CalendarContract.AUTHORITY, so the app's calendar queries and inserts
		// reach CalendarProvider.
		Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
		address = "http://127.0.0.1:" + service.port() + VisionMobileService.PATH;
	}

	/** The data file with one text replaced, for a service in another state. */
	public static String data(String text, String replacement) throws Exception {
		// A new temporary file per call. replace changes every occurrence of the text, and nothing
		// when it is absent.
		Path p = Files.createTempFile("visionmobile-data", ".xml");
		String data = new String(Files.readAllBytes(Paths.get(DATA)), "UTF-8");
		Files.write(p, data.replace(text, replacement).getBytes("UTF-8"));
		return p.toString();
	}

	public void stop() {
		service.stop();
	}

	/** Runs the main looper until the condition holds; the app's AsyncTasks work on their own threads. */
	public static void waitFor(BooleanSupplier condition) {
		// At least 3000 rounds of 10 ms, so about 30 s before the timeout. The looper idles first,
		// so results posted from worker threads run before the check.
		for (int i = 0; i < 3000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		throw new AssertionError("timed out");
	}

	/** Waits until the activity starts the next one, and starts that one the way Android would. */
	public static <T extends Activity> T next(Activity from, Class<T> cls) {
		// An array so the lambda can keep the intent. Permission requests are answered each round
		// and taken off first, so one is never mistaken for the next activity.
		final Intent[] started = new Intent[1];
		waitFor(() -> {
			grantPermissions(from);
			return (started[0] = shadowOf(from).getNextStartedActivity()) != null;
		});
		assertEquals(cls.getName(), started[0].getComponent().getClassName());
		// setup runs create, start and resume, as a launch does.
		return Robolectric.buildActivity(cls, started[0]).setup().get();
	}

	/** The launcher activity, then the login screen it opens. */
	public LoginActivity start() {
		return next(Robolectric.buildActivity(Splashscreen.class).setup().get(), LoginActivity.class);
	}

	/** Answers the permission requests of the activity as a user who grants them. */
	public static void grantPermissions(Activity activity) {
		Intent request;
		// peek first: a started intent that is not a permission request stays for next().
		while ((request = shadowOf(activity).peekNextStartedActivity()) != null
				&& PackageManager.ACTION_REQUEST_PERMISSIONS.equals(request.getAction())) {
			shadowOf(activity).getNextStartedActivity();
			String[] names = request.getStringArrayExtra(PERMISSION_NAMES);
			// Granted to the application as well, so later permission checks pass without a new
			// request.
			shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(names);
			// new int[n] is all 0, which is PackageManager.PERMISSION_GRANTED for every name.
			shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
					.putExtra(PERMISSION_NAMES, names).putExtra(PERMISSION_RESULTS, new int[names.length]));
		}
	}

	public static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** The login screen once its permission request is answered and its stored data loaded. */
	public static LoginActivity ready(LoginActivity login) {
		grantPermissions(login);
		// The login screen hides its progress bar once its stored data is loaded.
		waitFor(() -> login.findViewById(R.id.login_progressbar).getVisibility() == View.GONE);
		return login;
	}

	/** Starts the app, types the address, user and password, logs in and opens the main screen. */
	public MainActivity login(String user, String password) {
		return login(start(), user, password);
	}

	/** Types the address, user and password into the login screen, logs in and opens the main screen. */
	public MainActivity login(LoginActivity login, String user, String password) {
		ready(login);
		type(login, R.id.login_webadress, address);
		type(login, R.id.login_username, user);
		type(login, R.id.login_password, password);
		login.findViewById(R.id.login_loginBtn).performClick();
		return next(login, MainActivity.class);
	}

	/** The page the main screen shows. */
	public static Fragment page(MainActivity main) {
		return main.getSupportFragmentManager().findFragmentById(R.id.main_content);
	}

	/** Taps the menu's row and returns the page it opens. */
	public static Fragment open(MainActivity main, int row) {
		shadowOf((ListView) main.findViewById(R.id.main_nav_list)).performItemClick(row);
		return page(main);
	}

	/** The message dialog (MessageFragment) of the activity, once it shows one. */
	private static View messageDialog(FragmentActivity activity) {
		waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(MESSAGE) != null);
		// The decor view of the dialog's window, searched by id for its texts and buttons.
		return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(MESSAGE)).getDialog().getWindow().getDecorView();
	}

	/** The header of the message dialog, once it is shown. */
	public static String header(FragmentActivity activity) {
		return text(messageDialog(activity), R.id.dialog_header);
	}

	/** Waits for the message dialog, returns its text after pressing its OK, and waits until it is gone. */
	public static String message(FragmentActivity activity) {
		View dialog = messageDialog(activity);
		// This instance is kept, so another message shown under the same tag is not taken for this
		// one still showing.
		Fragment shown = activity.getSupportFragmentManager().findFragmentByTag(MESSAGE);
		String text = text(dialog, R.id.dialog_message_text);
		shadowOf((View) dialog.findViewById(R.id.dialog_message_okBtn)).checkedPerformClick();
		waitFor(() -> !shown.isAdded()); // the app's next step may show another message
		return text;
	}

	/** The rows of a table of the phone's calendar: the columns' values, joined by a space. */
	public static List<String> calendar(String table, String... columns) {
		List<String> rows = new ArrayList<>();
		// No selection, so every row of the table. try-with-resources closes the cursor.
		try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
				.query(Uri.parse("content://com.android.calendar/" + table), columns, null, null, null)) {
			while (c.moveToNext()) {
				StringJoiner row = new StringJoiner(" ");
				for (int i = 0; i < columns.length; i++)
					row.add(c.getString(i));
				rows.add(row.toString());
			}
		}
		return rows;
	}

	/** The text of the parent's TextView of the id. */
	public static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** The texts the screen shows, a line each. */
	public static String screen(Activity activity) {
		StringBuilder sb = new StringBuilder();
		texts(activity.getWindow().getDecorView(), sb);
		return sb.toString();
	}

	private static void texts(View v, StringBuilder sb) {
		// A hidden view is skipped with all its children, and an empty text adds no line.
		if (!v.isShown())
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			sb.append(((TextView) v).getText()).append("\n");
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				texts(((ViewGroup) v).getChildAt(i), sb);
	}

	/** Recreates the activity as Android does when the screen turns, and returns the new one. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T recreate(T activity) {
		ActivityLifecycleMonitor monitor = ActivityLifecycleMonitorRegistry.getInstance();
		// A copy, so the new activity is the resumed one that was not resumed before.
		List<Activity> before = new ArrayList<>(monitor.getActivitiesInStage(Stage.RESUMED));
		activity.recreate();
		waitFor(() -> activity.isDestroyed());
		for (Activity a : monitor.getActivitiesInStage(Stage.RESUMED))
			if (!before.contains(a))
				return (T) a;
		throw new AssertionError("not recreated");
	}

	/** The machines' count-down threads that run now. */
	public static List<Thread> countDowns() {
		List<Thread> threads = new ArrayList<Thread>();
		// Only live threads are listed, so a finished count-down is not counted.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t instanceof UpdateCountDownTask)
				threads.add(t);
		return threads;
	}
}
