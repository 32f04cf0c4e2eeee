/*
 * Drives the sign-in screen: it loads the saved server address and user from preferences, picks
 * how much of the form to show, and can log in automatically. A login first runs
 * CheckApiVersionTask with this activity as its callback, and only its success callback starts
 * LoginTask, which checks the credentials, logs in through CacheController and then opens
 * MainActivity. The sc and user fields are shared by every step and are set by LoadTask, so
 * login() and the field setters need LoadTask to have run first. The permission flag gates clicks
 * and the final hand-off on Android M and later only.
 */
package com.ixretra.visionmobile.view.Activity;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.ixretra.visionmobile.R;
import com.ixretra.visionmobile.asynctask.CheckApiVersionTask;
import com.ixretra.visionmobile.controller.CacheController;
import com.ixretra.visionmobile.exceptions.GatheredException;
import com.ixretra.visionmobile.exceptions.NotLoggedInException;
import com.ixretra.visionmobile.model.SystemConfiguration;
import com.ixretra.visionmobile.model.User;
import com.ixretra.visionmobile.utility.SVar;
import com.ixretra.visionmobile.view.utility.DialogMessage;
import com.ixretra.visionmobile.view.utility.DialogMultipleChoice;

public class LoginActivity extends FragmentActivity implements CheckApiVersionTask.CheckApiInterface, DialogMultipleChoice.NoticeDialogListener {

	/**
	 * Request code for the runtime permission request, checked again in
	 * onRequestPermissionsResult.
	 */
	private final static int PERMISSION_REQUEST_CODE = 1;
	/**
	 * Compared with the scanner's SCAN_RESULT_FORMAT extra in isQRCode.
	 */
	public final static String QR_CODE = "QR_CODE";
	private static final String TAG = "LoginActivity";
	/**
	 * Request code for the scanner intent, used to pick its reply out in onActivityResult.
	 */
	private static final int SCAN_ACTIVITY = 54;

	private SystemConfiguration sc;
	private User user;

	private TextView webHelpText;
	private EditText webAdress, userName, password;
	private Button login, qr;
	private View progressBar;
	/**
	 * Logout reason read from the launching intent's "logoutReason" extra; GetLoginType uses it to
	 * decide between auto login, asking for the password, or showing every field.
	 */
	private int forcedLogOut;
	/**
	 * Error from a scan result, held until onPostResume shows it; an empty string means nothing is
	 * pending.
	 */
	private String scanningErrorMessage;

	/**
	 * Set to true once every entry in permissions is granted; it is never reset to false here, and
	 * it only matters on M and later.
	 */
	boolean permission = false;

	private String[] permissions = new String[]{
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.CAMERA,
			Manifest.permission.READ_CALENDAR,
			Manifest.permission.WRITE_CALENDAR};

	@Override
	public void onDialogPositiveClick(int mode) {
		// The tag matches the one showMessage uses, so this closes the message dialog if one is
		// showing.
		Fragment f = getSupportFragmentManager().findFragmentByTag("MessageFragment");
		if (f != null)
			((DialogFragment) f).dismiss();

	}

	@Override
	public void onDialogNegativeClick() {
		// no handling intended
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == PERMISSION_REQUEST_CODE) {
			// Starts false for an empty result array, as when the request is interrupted, and
			// becomes false if any single permission is denied.
			boolean granted = grantResults.length > 0;
			for (int result : grantResults)
				granted &= result == PackageManager.PERMISSION_GRANTED;
			if (granted) {
				permission = true;
			}
		}
	}

	private boolean checkPermission() {
		for (String name : permissions)
			if (checkSelfPermission(name) != PackageManager.PERMISSION_GRANTED)
				return false;
		return true;
	}

	private void requestPermission() {
		requestPermissions(permissions, PERMISSION_REQUEST_CODE);
	}

	private void askForPermission() {
		// Below M there is no runtime request, so permission stays false and the callers take
		// their pre-M branches instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (checkPermission()) {
				Toast.makeText(getApplicationContext(), "Permission already granted!", Toast.LENGTH_LONG).show();
				Log.i(TAG, "askForPerMission: all permission are granted");
				permission = true;
			} else {
				requestPermission();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.act_login);
		Log.i(TAG, "onCreate:");
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		// With no extras, or no "logoutReason" key, the reason defaults to FORCED_LOGOUT_NONE,
		// which lets a stored user be logged in automatically.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			forcedLogOut = bundle.getInt("logoutReason", SVar.FORCED_LOGOUT_NONE);
		} else {
			forcedLogOut = SVar.FORCED_LOGOUT_NONE;
		}
		askForPermission();

		this.webAdress = (EditText) findViewById(R.id.login_webadress);
		this.webHelpText = (TextView) findViewById(R.id.login_helpTxt1);
		this.userName = (EditText) findViewById(R.id.login_username);
		this.password = (EditText) findViewById(R.id.login_password);
		this.progressBar = findViewById(R.id.login_progressbar);
		this.login = (Button) findViewById(R.id.login_loginBtn);
		this.qr = (Button) findViewById(R.id.login_qrBtn);
		setupTypeface();
		// Preferences are read off the UI thread; sc and user stay null until this task finishes.
		new LoadTask().execute();
	}

	private void setupTypeface() {
		Typeface font = Typeface.createFromAsset(getAssets(), "HelveticaNeueLTStd-Th.otf");
		((TextView) findViewById(R.id.login_welcomeTxt)).setTypeface(font);
		((TextView) findViewById(R.id.login_helpTxt1)).setTypeface(font);
		((EditText) findViewById(R.id.login_webadress)).setTypeface(font);
		((TextView) findViewById(R.id.login_userTxt)).setTypeface(font);
		((EditText) findViewById(R.id.login_username)).setTypeface(font);
		((EditText) findViewById(R.id.login_password)).setTypeface(font);
		((Button) findViewById(R.id.login_loginBtn)).setTypeface(font);
		((Button) findViewById(R.id.login_qrBtn)).setTypeface(font);
	}

	/**
	 * The QR button is left enabled; only the address, user, password fields and the login button
	 * are locked while loading.
	 */
	public void showLoading(boolean enable) {
		this.webAdress.setEnabled(!enable);
		this.userName.setEnabled(!enable);
		this.password.setEnabled(!enable);
		this.login.setEnabled(!enable);
		if (enable) {
			progressBar.setVisibility(View.VISIBLE);
		} else {
			progressBar.setVisibility(View.GONE);
		}
	}

	public void onClick(View v) {
		// Runs on every click, so on M and later a click before permissions are granted only
		// triggers the request and does nothing else.
		askForPermission();


		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (permission) {
				if (v == login) {
					// Disabled to block a second tap; showLoading(false) at the end of LoginTask
					// turns it back on.
					v.setEnabled(false);
					login();
				} else if (v == qr) {
					startScanActivityForResult();
				}
			}
		} else {
			if (v == login) {
				v.setEnabled(false);
				login();
			} else if (v == qr) {
				startScanActivityForResult();
			}
		}

	}

	private void startScanActivityForResult() {
		Display display = getWindowManager().getDefaultDisplay();

		int width = display.getWidth();
		int height = display.getHeight();
		int smallerDimension = width < height ? width : height;
		Intent intent = new Intent("com.google.zxing.client.android.SCAN");
		intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
		intent.putExtra("PROMPT_MESSAGE", (getString(R.string.qrHelp)));
		intent.putExtra("SCAN_RESULT", true);
		try {
			// Hands off to an external scanner app via its SCAN action; if no app handles it, the
			// ActivityNotFoundException is turned into a message.
			startActivityForResult(intent, SCAN_ACTIVITY);
		} catch (ActivityNotFoundException e) {
			showMessage(getString(R.string.errQrNoScanner), "");
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == SCAN_ACTIVITY) {
			if (resultCode == RESULT_OK) {
				handleScannedCode(intent);
			} else {
				if (resultCode == RESULT_CANCELED)
					showMessage(getString(R.string.errQrUserCancel), "");
				else
					showMessage(getString(R.string.errQrUnknown), "");
			}
		}
	}

	private void handleScannedCode(Intent intent) {
		try {
			if (isQRCode(intent.getStringExtra("SCAN_RESULT_FORMAT"))) {
				// Expects the payload "address;user;password", e.g. "a;b;c" fills the three fields
				// with a, b and c; fewer parts throw an index exception, which the catch below
				// reports as a wrong format, as does a null format or result.
				String[] content = intent.getStringExtra("SCAN_RESULT").split(";");
				webAdress.setText(content[0]);
				userName.setText(content[1]);
				password.setText(content[2]);
				// Cleared here, but login() then sets it again from the address field just filled
				// in.
				sc.postAdress = "";
				scanningErrorMessage = "";
				login();
			} else {
				// The error is only stored; onPostResume shows it once the activity is resumed
				// after the scanner returns.
				scanningErrorMessage = getString(R.string.errQrWrongFormat);
			}
		} catch (Exception e) {
			scanningErrorMessage = getString(R.string.errQrWrongFormat);
		}
	}

	protected void onPostResume() {
		super.onPostResume();
		if (this.scanningErrorMessage != null && scanningErrorMessage.length() > 0) {
			showMessage(scanningErrorMessage, "");
			this.scanningErrorMessage = "";
			// Restores the form from the stored sc and user after a failed scan.
			initAllFields();
		}
	}

	private void login() {
		sc.postAdress = webAdress.getText().toString();
		// The address is saved before the version check, so it persists even if the check or the
		// login then fails.
		sc.saveToPreferences(this);
		new CheckApiVersionTask(this, this).execute();
	}

	private class LoadTask extends AsyncTask<Void, Void, Void> {
		protected void onPreExecute() {
			showLoading(true);
		}

		@Override
		protected Void doInBackground(Void... params) {
			sc = SystemConfiguration.loadFromPreferences(LoginActivity.this);
			user = User.loadFromPreferences(LoginActivity.this);
			return null;
		}

		protected void onPostExecute(Void result) {
			// For example, a saved address, a stored user and FORCED_LOGOUT_NONE give
			// LOGIN_STATE_NORMAL_AUTO, so the form is filled and login starts with no tap.
			int type = GetLoginType(forcedLogOut);
			showLoading(false);
			if (type == SVar.LOGIN_STATE_NORMAL_AUTO) {
				initUsernameAndPassword();
				login();
			} else if (type == SVar.LOGIN_STATE_NORMAL) {
				initUsernameAndPassword();
				password.requestFocus();
			} else if(type == SVar.LOGIN_STATE_ENTER_ALL){
				initAllFields();
				webAdress.requestFocus();
			} else if(type == SVar.LOGIN_STATE_ENTER_LOGIN) {
				initUsernameAndPassword();
				user.password = "";
				password.requestFocus();
			}
			else {
				initAllFields();
			}
		}

		// 1: log in directly, 0: ask for password, 2: clear password, 3: show all fields
		private int GetLoginType(int forcedLogOut) {
			// An empty saved address always wins: all fields are shown whatever the logout reason.
			if (sc.postAdress.length() == 0) {
				return SVar.LOGIN_STATE_ENTER_ALL;
			} else if (user.userExists() && forcedLogOut == SVar.FORCED_LOGOUT_NONE) {
				return SVar.LOGIN_STATE_NORMAL_AUTO;
			} else if (user.userExists() && forcedLogOut == SVar.FORCED_LOGOUT_LOGOUT) {
				return SVar.LOGIN_STATE_NORMAL;
			} else if (user.userExists() && forcedLogOut == SVar.FORCED_LOGOUT_USER_OR_PASSWORD) {
				return SVar.LOGIN_STATE_ENTER_LOGIN;
			} else if (user.userExists() && forcedLogOut == SVar.FORCED_LOGOUT_OTHER) {
				return SVar.LOGIN_STATE_ENTER_ALL;
			} else if (!user.userExists() && !sc.postAdress.isEmpty()) {
				return SVar.LOGIN_STATE_ENTER_ALL;
			}
			// Any other reason with a stored user also ends here and shows all fields.
			return SVar.LOGIN_STATE_ENTER_ALL;
		}
	}

	private class LoginTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Holds the failure from doInBackground for onPostExecute on the UI thread; only
		 * GatheredException and NotLoggedInException are caught, so e stays null on success.
		 */
		Exception e;

		@Override
		protected void onPreExecute() {
			showLoading(true);
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				user.name = userName.getText().toString();
				user.password = password.getText().toString();
				// Saved before the checks, so the typed name and password are kept even when one
				// of them is empty.
				user.saveToPreferences(LoginActivity.this);

				if (user.name.length() == 0)
					throw new GatheredException(getString(R.string.errUserName));

				if (user.password.length() == 0)
					throw new GatheredException(getString(R.string.errPassword));

				CacheController cacheController = new CacheController(LoginActivity.this);
				cacheController.openDatabases();
				try {
					cacheController.loginAndGetUserData();
				} finally {
					// In finally so the databases are closed even when the login throws.
					cacheController.closeDatabases();
				}

				// Replaces user with the copy now in preferences, which is what onPostExecute
				// saves back.
				user = User.loadFromPreferences(LoginActivity.this);

			} catch (GatheredException ex) {
				e = ex;
			} catch (NotLoggedInException ex) {
				e = ex;
			}
			return null;

		}

		@Override
		protected void onPostExecute(Void result) {
			showLoading(false);
			if (e == null) {
				sc.saveToPreferences(LoginActivity.this);
				user.saveToPreferences(LoginActivity.this);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					if (permission) {
						Intent intent = new Intent(LoginActivity.this, MainActivity.class);
						startActivity(intent);
						finish();
					} else {
						showMessage(getString(R.string.errPermission), "");
					}
				} else {
					Intent intent = new Intent(LoginActivity.this, MainActivity.class);
					startActivity(intent);
					finish();
				}
			} else {
				// A rejected login clears the stored password as well as the field, so the next
				// start will not try it again.
				if (e instanceof NotLoggedInException) {
					password.setText("");
					user.password = "";
					user.saveToPreferences(LoginActivity.this);
					password.requestFocus();
				}
				showMessage(e.getMessage(), "");
			}
		}
	}

	private boolean isQRCode(String strResult) {
		// A null format throws here; handleScannedCode catches it as a wrong format.
		return strResult.compareTo(QR_CODE) == 0;
	}

	private void showMessage(String message, String title) {
		try {
			Bundle args = DialogMessage.createArguments(title, message);
			DialogFragment dialog = new DialogMessage();
			dialog.setArguments(args);
			dialog.show(getSupportFragmentManager(), "MessageFragment");
		} catch (Exception e) {
			// A failure to show the dialog is only logged, so the message is dropped.
			e.printStackTrace();
		}
	}

	public void toggle_webadress(View v) {
		// isShown also depends on parent visibility; the help text switches to login_help5 when
		// the address is hidden and login_help1 when shown, matching the two init methods.
		webAdress.setVisibility(webAdress.isShown() ? View.GONE : View.VISIBLE);
		if (webAdress.getVisibility() == View.GONE) {
			webHelpText.setText(R.string.login_help5);
		}else{
			webHelpText.setText(R.string.login_help1);
		}
	}

	@Override
	public void noInternetError() {
		Toast.makeText(this, getString(R.string.errNoInternet), Toast.LENGTH_LONG).show();
	}

	@Override
	public void undefinedError() {
		Toast.makeText(this, getString(R.string.errServerError), Toast.LENGTH_LONG).show();

	}

	@Override
	public void mobileBookingNotSupported() {
		Toast.makeText(this, getString(R.string.errMobileBookingNotActivated), Toast.LENGTH_LONG).show();
	}

	@Override
	public void mobileVersionNotSupported() {
		Toast.makeText(this, getString(R.string.errMobileVersionNotSupported), Toast.LENGTH_LONG).show();
	}

	@Override
	public void mobileNeedsUpdate() {
		Toast.makeText(this, getString(R.string.errMobileVersionTooLow), Toast.LENGTH_LONG).show();
	}

	@Override
	public void apiCheckTaskFinishedWithoutError() {
		// Reached only after the server's API version check passes; the error callbacks above only
		// show a toast.
		new LoginTask().execute();
	}

	@Override
	public void onDialogStatusOk(int index, int mode) {

	}

	private void initUsernameAndPassword() {
		webAdress.setText(sc.postAdress);
		webHelpText.setText(R.string.login_help5);
		// The address is already known in these states, so its field is hidden but still filled
		// for login() to read.
		webAdress.setVisibility(View.GONE);
		userName.setText(user.name);
		password.setText(user.password);
	}

	private void initAllFields() {
		webHelpText.setText(R.string.login_help1);
		webAdress.setVisibility(View.VISIBLE);
		webAdress.setText(sc.postAdress);
		userName.setText(user.name);
		password.setText(user.password);
	}

	private void cleanSystemSettingsAndReload() {
		// Overwrites the stored configuration with a new default SystemConfiguration, then reloads
		// so the form is rebuilt from it.
		new SystemConfiguration().saveToPreferences(this);
		new LoadTask().execute();
	}

	@Override
	public void onDialogStatusCancelAlarm() {

	}

	@Override
	public void onDialogItemClick(int index, int mode) {

	}
}
