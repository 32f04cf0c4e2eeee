/*
 * Runs LoginActivity against AppRunner's local service and checks what each path stores, shows and
 * starts. Covered are a plain login, automatic login from stored credentials, forced logout,
 * permission requests and their results, QR scanning, the address field toggle, refused
 * credentials, refusals from service data variants, an unreachable address, no network, and an
 * answer cut short by a relay. tryLogin reads the message dialog, and toast and tryService read
 * the toast. Both type the credentials, tap login and grant permissions first.
 */
package com.ixretra.visionmobile;

import static com.ixretra.visionmobile.AppRunner.grantPermissions;
import static com.ixretra.visionmobile.AppRunner.header;
import static com.ixretra.visionmobile.AppRunner.message;
import static com.ixretra.visionmobile.AppRunner.next;
import static com.ixretra.visionmobile.AppRunner.ready;
import static com.ixretra.visionmobile.AppRunner.type;
import static com.ixretra.visionmobile.AppRunner.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ixretra.visionmobile.controller.CacheController;
import com.ixretra.visionmobile.model.Panel;
import com.ixretra.visionmobile.model.User;
import com.ixretra.visionmobile.utility.SVar;
import com.ixretra.visionmobile.view.Activity.LoginActivity;
import com.ixretra.visionmobile.view.Activity.MainActivity;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stub.VisionMobileService;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	/**
	 * The service for each test; tryService starts and stops extra services of its own.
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
	public void loginStoresTheUserDataAndOpensTheMainScreen() throws Exception {
		MainActivity main = app.login("anna", "anna123");

		// CacheController reads the panels that the login stored; loadPreChoices then fills in
		// each panel's pre-choices.
		CacheController cacheController = new CacheController(main);
		ArrayList<Panel> panels = cacheController.getPanels();
		cacheController.loadPreChoices(panels);
		assertEquals("House A", panels.get(0).name);
		assertEquals("Laundry room", panels.get(0).getPreChoices().get(0).name);
		assertEquals("Sauna", panels.get(0).getPreChoices().get(1).name);
		User user = User.loadFromPreferences(main);
		assertTrue(user.guid.length() > 0);
		assertTrue(user.con.isAllowedToShowMachineStatus);
		// The app must not allow backups.
		assertEquals(0, main.getApplicationInfo().flags & ApplicationInfo.FLAG_ALLOW_BACKUP);
	}

	@Test
	public void aStoredLoginWithoutAllPermissionsSaysSo() throws Exception {
		// A first login stores the credentials, so the next start tries to log in by itself.
		app.login("anna", "anna123");
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);

		// the next start's permission request interrupted, then answered without the camera
		int granted = PackageManager.PERMISSION_GRANTED, denied = PackageManager.PERMISSION_DENIED;
		// null stands for a cancelled request with no data; the array answers four requested
		// permissions with the second one denied.
		for (int[] results : new int[][] {null, {granted, denied, granted, granted}}) {
			LoginActivity login = app.start();
			Intent request = shadowOf(login).getNextStartedActivity();
			assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.getAction());
			// The extra keys under which the permission request carries names and results.
			String names = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
			shadowOf(login).receiveResult(request, results == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
					results == null ? null : new Intent().putExtra(names, request.getStringArrayExtra(names))
							.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
			// Each way, the screen says permissions are missing and does not go on to
			// MainActivity.
			assertEquals(login.getString(R.string.errPermission), message(login));
			assertNull(shadowOf(login).getNextStartedActivity());
		}
	}

	@Test
	public void anAnswerThatBreaksOffIsAServerError() throws Exception {
		// the connection drops while the answer to Login is read
		try (ServerSocket server = new ServerSocket(0)) {
			// The relay answers on its own thread while the test drives the login screen.
			new Thread(() -> relay(server)).start();
			LoginActivity login = loginScreen();
			// The relay's address with the service's path, so that requests pass through the
			// relay.
			type(login, R.id.login_webadress, "http://127.0.0.1:" + server.getLocalPort() + VisionMobileService.PATH);
			assertEquals(login.getString(R.string.errServerError), tryLogin(login, "anna", "anna123"));
			assertNull(shadowOf(login).getNextStartedActivity());
		}
	}

	@Test
	public void storedCredentialsLogInByThemselvesAndAForcedLogoutAsksForThePassword() throws Exception {
		app.login("anna", "anna123");

		// the permissions granted at the first start are not asked for again
		LoginActivity again = app.start();
		// Peek rather than take, so that next() can still find the MainActivity start.
		Intent first = shadowOf(again).peekNextStartedActivity();
		assertTrue(first == null || !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(first.getAction()));
		next(again, MainActivity.class);

		// After a forced logout for a wrong password, the login screen must not log in by itself.
		User.loadFromPreferences(RuntimeEnvironment.getApplication()).logOutUserWrongPassword(RuntimeEnvironment.getApplication());
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)
				.putExtra("logoutReason", SVar.FORCED_LOGOUT_USER_OR_PASSWORD);
		LoginActivity login = ready(Robolectric.buildActivity(LoginActivity.class, intent).setup().get());
		assertNull(shadowOf(login).getNextStartedActivity());
		assertEquals("anna", text(login, R.id.login_username));
		// The username is kept and the password field is empty.
		assertEquals("", text(login, R.id.login_password));

		type(login, R.id.login_password, "anna123");
		login.findViewById(R.id.login_loginBtn).performClick();
		next(login, MainActivity.class);
	}

	@Test
	public void aScannedQrCodeFillsTheFieldsAndLogsIn() {
		LoginActivity login = loginScreen();
		// The QR button first asks for permission, then starts the zxing SCAN intent.
		login.findViewById(R.id.login_qrBtn).performClick();
		grantPermissions(login);
		Intent scan = shadowOf(login).getNextStartedActivity();
		assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());

		// A QR scan result of "address;user;password" fills the fields and logs in straight away.
		shadowOf(login).receiveResult(scan, Activity.RESULT_OK, new Intent()
				.putExtra("SCAN_RESULT_FORMAT", LoginActivity.QR_CODE)
				.putExtra("SCAN_RESULT", app.address + ";anna;anna123"));
		assertEquals(app.address, text(login, R.id.login_webadress));
		assertEquals("anna", text(login, R.id.login_username));
		next(login, MainActivity.class);
	}

	@Test
	public void withoutAScannerAppTheQrButtonSaysSo() {
		LoginActivity login = loginScreen();
		// With checkActivities on, starting an intent that no activity handles throws, as it would
		// without a scanner app.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		login.findViewById(R.id.login_qrBtn).performClick();
		assertEquals(login.getString(R.string.errQrNoScanner), message(login));
	}

	@Test
	public void theAddressFieldShowsAndHides() {
		LoginActivity login = loginScreen();
		View address = login.findViewById(R.id.login_webadress);
		TextView help = (TextView) login.findViewById(R.id.login_helpTxt1);
		assertEquals(View.VISIBLE, address.getVisibility());

		help.performClick();
		assertEquals(View.GONE, address.getVisibility());
		assertEquals(login.getString(R.string.login_help5), help.getText().toString());
		help.performClick();
		assertEquals(View.VISIBLE, address.getVisibility());
		assertEquals(login.getString(R.string.login_help1), help.getText().toString());
	}

	@Test
	public void wrongOrMissingCredentialsAreRefused() {
		LoginActivity login = loginScreen();
		// The address is typed once, and each tryLogin retypes the username and password.
		type(login, R.id.login_webadress, app.address);

		assertEquals(login.getString(R.string.errUserName), tryLogin(login, "", "anna123"));
		assertEquals(login.getString(R.string.errPassword), tryLogin(login, "anna", ""));
		// A wrong password empties the field and stores no password.
		assertEquals(login.getString(R.string.errLogin), tryLogin(login, "anna", "wrong"));
		assertEquals("", text(login, R.id.login_password));
		assertEquals("", User.loadFromPreferences(login).password);
	}

	@Test
	public void theServiceRefusingOrMissingIsShown() throws Exception {
		LoginActivity login = loginScreen();
		// Each refusal comes from a service whose data differs by the one attribute named.
		assertEquals(login.getString(R.string.errMobileBookingNotActivated),
				tryService(login, AppRunner.data("mobileBooking=\"true\"", "mobileBooking=\"false\"")));
		assertEquals(login.getString(R.string.errMobileVersionNotSupported),
				tryService(login, AppRunner.data("apiVersion=\"1.0\"", "apiVersion=\"2.0\"")));
		assertEquals(login.getString(R.string.errMobileVersionTooLow),
				tryService(login, AppRunner.data("minAppVersion=\"1.0\"", "minAppVersion=\"9.9\"")));

		// Nothing listens on port 1, so the connection fails with errServerError.
		type(login, R.id.login_webadress, "http://127.0.0.1:1/api/mobile/visionmobile.asmx");
		assertEquals(login.getString(R.string.errServerError), toast(login));

		type(login, R.id.login_webadress, app.address);
		// With no active network, errNoInternet shows.
		shadowOf((ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertEquals(login.getString(R.string.errNoInternet), toast(login));
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	private LoginActivity loginScreen() {
		return ready(app.start());
	}

	/** Logs in with the user and password, and returns the message the login screen shows. */
	private String tryLogin(LoginActivity login, String user, String password) {
		type(login, R.id.login_username, user);
		type(login, R.id.login_password, password);
		login.findViewById(R.id.login_loginBtn).performClick();
		grantPermissions(login);
		// Errors appear as a message without a header.
		assertEquals("", header(login));
		return message(login);
	}

	/**
	 * Hands each request on to the service and its answer back with the answer's length, but the connection drops
	 * before the end of an answer to Login.
	 */
	private void relay(ServerSocket server) {
		try {
			// The loop ends when accept throws after the test closes the server.
			while (true) {
				try (Socket socket = server.accept()) {
					DataInputStream in = new DataInputStream(socket.getInputStream());
					int length = 0;
					// Reads header lines up to the blank line, keeping Content-Length so that the
					// body is read in full.
					for (String line; !(line = in.readLine()).isEmpty(); )
						if (line.toLowerCase().startsWith("content-length:"))
							length = Integer.parseInt(line.substring(15).trim());
					byte[] request = new byte[length];
					in.readFully(request);
					HttpURLConnection service = (HttpURLConnection) new URL(app.address).openConnection();
					service.setDoOutput(true);
					service.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
					service.getOutputStream().write(request);
					String answer = new String(service.getInputStream().readAllBytes(), "UTF-8");
					// An answer with no </LoginResponse> is passed on whole.
					int end = answer.contains("</LoginResponse>") ? answer.indexOf("</LoginResponse>") : answer.length();
					// Content-Length counts the whole answer but the body stops early, so the
					// client meets the end of the stream mid-read; an answer of 500 bytes cut at
					// 420 announces 500 and sends 420.
					socket.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Type: text/xml; charset=utf-8\r\nContent-Length: "
							+ answer.getBytes("UTF-8").length + "\r\nConnection: close\r\n\r\n" + answer.substring(0, end))
							.getBytes("UTF-8"));
				}
			}
		} catch (IOException e) {
			// the test has closed the server
		}
	}

	/** Logs in at a service started from the data file, and returns the toast the login screen shows. */
	private String tryService(LoginActivity login, String dataFile) throws Exception {
		// Port 0 lets the service take any free port.
		AppRunner service = new AppRunner(dataFile, 0);
		try {
			type(login, R.id.login_webadress, service.address);
			return toast(login);
		} finally {
			service.stop();
		}
	}

	private String toast(LoginActivity login) {
		type(login, R.id.login_username, "anna");
		type(login, R.id.login_password, "anna123");
		login.findViewById(R.id.login_loginBtn).performClick();
		ShadowToast.reset(); // the tap's own "Permission already granted!"
		grantPermissions(login);
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		// The progress bar is hidden again once the result shows.
		assertFalse(login.findViewById(R.id.login_progressbar).isShown());
		return ShadowToast.getTextOfLatestToast();
	}

	private static String text(Activity activity, int id) {
		return ((EditText) activity.findViewById(id)).getText().toString();
	}
}
