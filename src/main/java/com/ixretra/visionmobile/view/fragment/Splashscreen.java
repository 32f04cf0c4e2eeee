/*
 * Splash activity that wipes locally cached data and stored calendar events in the background,
 * shows the splash layout for about two seconds, then opens LoginActivity and finishes itself. It
 * also keeps the application context in a static field for other code to fetch.
 */
package com.ixretra.visionmobile.view.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.ixretra.visionmobile.R;
import com.ixretra.visionmobile.controller.CacheController;
import com.ixretra.visionmobile.db.BookDayDataSource;
import com.ixretra.visionmobile.db.CalendarEventDataSource;
import com.ixretra.visionmobile.db.PanelDataSource;
import com.ixretra.visionmobile.db.PreChoiceDataSource;
import com.ixretra.visionmobile.view.Activity.LoginActivity;

public class Splashscreen extends FragmentActivity {

	private final String TAG = "Splashscreen";

	private CacheController cacheController;
	private static Context contextOfApplication;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set first, so getContextOfApplication returns non-null once this activity has been
		// created; before that it returns null.
		contextOfApplication = getApplicationContext();
		// Must come before setContentView, since window features cannot be requested after content
		// is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Log.i(TAG, "onCreate:");

		setContentView(R.layout.act_splashscreen);	
		cacheController = new CacheController(this);
		setupTypeface();
		// AsyncTask.execute runs tasks one at a time on a shared serial executor, so this cleanup
		// finishes before the login-delay task started in onResume begins its wait.
		new DbCleanerTask().execute();
	}
	
	public static Context getContextOfApplication(){
		return contextOfApplication;
	}

	@Override
	public void onResume() {
		super.onResume();		
		new StartLoginActivityTask().execute();
	}

	private void setupTypeface() {
		// Face the text use correct font.
		Typeface tf = Typeface.createFromAsset(getAssets(), "HelveticaNeueLTStd-Th.otf");
		((TextView)findViewById(R.id.splash_botHelpTxt)).setTypeface(tf);
	}

	/**
	 * Clears the cached local data and the stored calendar events.
	 */
	private class DbCleanerTask extends AsyncTask<Void, Void, Void> {
		private PanelDataSource pds;
		private BookDayDataSource bdds;
		private PreChoiceDataSource pcds;
		private CalendarEventDataSource ceds;

		@Override
		protected Void doInBackground(Void... params) {
			cacheController.clearAllLocalData();

			ceds = new CalendarEventDataSource(Splashscreen.this);
			ceds.open();
			ceds.cleanCalendarEvents();
			ceds.close();

			return null;
		}
	}

	/**
	 * Wait some time before we sign-in the user
	 */
	private class StartLoginActivityTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Sleep to show the splash screen for some time.
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			startActivity(LoginActivity.class);
		}
	}

	protected void startActivity(Class<?> toClass) {
		Intent intent = new Intent(this, toClass);
		startActivity(intent);
		// finish() keeps the splash out of the back stack once the target activity starts.
		finish();
	}

}
