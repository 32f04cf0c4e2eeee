/*
 * Runs a full-screen alarm screen that can wake and unlock the display, shows a message taken from
 * the intent's "data" extra, and plays a default system sound while it is in the foreground. The
 * dismiss button and the back key close it. Snooze stores a StatusAlarm five minutes ahead through
 * CacheController, shows a snooze notice, and closes after a short pause. The sound starts in
 * onResume and stops in onStop, so it plays only while the screen is visible. The whole raw "data"
 * string serves as the alarm id that snooze stores.
 */
package com.ixretra.visionmobile.view.Activity;

import android.app.Activity;
import android.graphics.Typeface;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.ixretra.visionmobile.R;
import com.ixretra.visionmobile.controller.CacheController;
import com.ixretra.visionmobile.model.StatusAlarm;

public class AlarmActivity extends Activity
{
	private static final String TAG = "AlarmActivity";
	
	private Ringtone ringtone;
	private String alarmId;
	private Typeface helveticaNeueBold;
	private Typeface helveticaNeueThin;
	
	public AlarmActivity()
	{
		// Stays empty until onCreate replaces it with the intent's "data" string.
		alarmId = "";
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate:");
		
	   // Each flag is a separate single-bit constant, so adding them gives the same mask as OR-ing
	   // them.
	   getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD +
		      WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON +
		      WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED +
		      WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
	   
      setContentView(R.layout.act_alarm);
      
      Bundle bundle = getIntent().getExtras();
      // The string is expected to hold '&'-separated fields. It is kept whole as the alarm id, and
      // only its third field is displayed.
      String theAlarmData = bundle.getString("data");
      alarmId = theAlarmData;

      TextView text = (TextView) findViewById(R.id.alarm_text);
      
      // the message is the third '&'-separated field
      String name = theAlarmData.split("&")[2];
      text.setText(name);
      
      Button buttonOff = (Button) findViewById(R.id.alarm_button);
      buttonOff.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            finish();
         }
      });
      
      Button snooze = (Button) findViewById(R.id.alarm_buttonSnooze);
      snooze.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
        	 snooze();
         }
      });
      
      // Falls back from the alarm sound to the notification sound and then to the ringtone, taking
      // the first default URI that is not null.
      Uri ringtoneuri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
      if (ringtoneuri == null)
      {
         ringtoneuri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
         if (ringtoneuri == null)
         {
            ringtoneuri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
         }
      }

      // Must run after setContentView, because it looks up views from the inflated layout.
      setupTypeface();
      // Created here so that it already exists when onResume calls play.
      ringtone = RingtoneManager.getRingtone(getApplicationContext(), ringtoneuri);
	}
	
	private void setupTypeface()
	{
		// Both fonts are read from the app's assets folder each time the activity is created.
		helveticaNeueBold = Typeface.createFromAsset(this.getAssets(), "HelveticaNeueLTStd-Bd.otf");
		helveticaNeueThin = Typeface.createFromAsset(this.getAssets(), "HelveticaNeueLTStd-Th.otf");
	    TextView alarmText = (TextView) findViewById(R.id.alarm_text);
	    alarmText.setTypeface(helveticaNeueBold);
	    TextView alarmTextAlarm = (TextView) findViewById(R.id.alarm_text_alarm);
	    alarmTextAlarm.setTypeface(helveticaNeueThin);
	    Button alarmButton = (Button) findViewById(R.id.alarm_button);
	    alarmButton.setTypeface(helveticaNeueThin);
	    Button snoozeButton = (Button) findViewById(R.id.alarm_buttonSnooze);
	    snoozeButton.setTypeface(helveticaNeueThin);
	}
	
	private void snooze()
	{
		CacheController cacheController = new CacheController(this);
		StatusAlarm st = new StatusAlarm();
		st.alarmId = alarmId;
		// 300000 ms = 5 × 60 × 1000, which is five minutes and matches the "5" shown in the snooze
		// text.
		st.alarmTime = System.currentTimeMillis() + 300000L;
		// The databases are opened only around this single write and closed straight after it.
		cacheController.openDatabases();
		cacheController.addStatusAlarm(st);
		cacheController.closeDatabases();
		
		TextView alarmText = (TextView) findViewById(R.id.alarm_text);
		alarmText.setText(this.getString(R.string.snooze) + ": 5 " + this.getString(R.string.minutes));
		
		// The 1.5 s sleep runs on a worker thread so the UI stays responsive while the snooze
		// notice is shown. finish is then posted back to the UI thread.
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					Thread.sleep(1500L);
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							finish();
						}
				    });
				}
				catch (Exception err)
				{
				}
			}
	    }).start();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// Runs on every resume, so the sound starts again each time the screen returns to the
		// foreground.
		ringtone.play();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		ringtone.stop();
	}
	
   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event)
   {
      // Back closes the screen and consumes the event. Every other key gets the default handling.
      if (keyCode == KeyEvent.KEYCODE_BACK)
      {
         finish();
         return (true);
      }
      return super.onKeyDown(keyCode, event);
   }
}
