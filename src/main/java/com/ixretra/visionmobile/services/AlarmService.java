/*
 * Schedules, cancels and receives one-shot alarms for StatusAlarm objects. setAlarm and
 * cancelAlarm are static. Both build the same broadcast PendingIntent through createPi, which
 * targets this receiver and carries the alarm id as the "data" extra. When the alarm fires,
 * onReceive holds a partial wake lock while it starts AlarmActivity with that id. A notification
 * builder is also present; it reads the receiver's context field and expects a '&'-separated
 * string.
 */
package com.ixretra.visionmobile.services;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import com.ixretra.visionmobile.R;
import com.ixretra.visionmobile.model.StatusAlarm;
import com.ixretra.visionmobile.view.Activity.AlarmActivity;
import com.ixretra.visionmobile.view.Activity.MainActivity;

import java.util.Calendar;

public class AlarmService extends BroadcastReceiver {
    /**
     * This is assigned on each onReceive, and wakeActivity and doNotification read it, so they
     * only work after onReceive has set it.
     */
    private Context context;
    private static final String TAG = "Alarm";

    /**
     * A fixed id means each new notification replaces the previous one instead of stacking.
     */
    private int MY_NOTIFICATION_ID=1;

    @Override
    public void onReceive(Context _context, Intent _intent) {
        context = _context;
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // The partial wake lock keeps the CPU running until startActivity has returned, and is
        // released right after.
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");
        wl.acquire();
        // The "data" extra is the alarm id that createPi put into the intent.
        String data =_intent.getExtras().getString("data");
        wakeActivity(data);
        wl.release();
    }

    //any previous alarm with the same pending intent is cancelled first, so only one exists
    public static void setAlarm(Context context, StatusAlarm alarm) {
        AlarmManager am =(AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pi = createPi(context, alarm);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(alarm.alarmTime);
        am.cancel(pi);
        // RTC_WAKEUP takes wall-clock milliseconds and wakes the device if it is asleep. The
        // Calendar round trip returns alarm.alarmTime unchanged.
        am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pi);
    }

    public static void cancelAlarm(Context context, StatusAlarm alarm) {
        // Cancelling works because this rebuilds a PendingIntent with the same target and request
        // code as the one set. Extras are not part of PendingIntent matching.
        PendingIntent pi = createPi(context, alarm);
        AlarmManager am =(AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pi);
    }

    private static PendingIntent createPi(Context context, StatusAlarm alarm) {
        Intent i = new Intent(context, AlarmService.class);
        i.putExtra("data", alarm.alarmId);
        // the alarm id is used as request code so each alarm gets its own pending intent
        PendingIntent pi = PendingIntent.getBroadcast(context, alarm.alarmId.hashCode(), i, 0);
        return pi;
    }

    private void doNotification(String data) {
        NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The text shown is the third '&'-separated field, so data needs at least two '&'
        // separators or parts[2] throws.
        String[] parts = data.split("&");
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.mipmap.ic_launcher_blue)
                        .setContentTitle(context.getString(R.string.app_name_vm))
                        .setContentText(context.getString(R.string.alarm)+": "+parts[2]);
        Intent resultIntent = new Intent(context, MainActivity.class);
        // Tapping the notification opens MainActivity, and auto-cancel removes the notification at
        // that point.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent, 0);
        mBuilder.setDefaults(Notification.DEFAULT_SOUND);
        mBuilder.setAutoCancel(true);
        mBuilder.setContentIntent(resultPendingIntent);
        // Sets an ID for the notification
        int mNotificationId = MY_NOTIFICATION_ID;
        // Builds the notification and issues it.
        mNotifyMgr.notify(mNotificationId, mBuilder.build());
    }

    private void wakeActivity(String data)
    {
        Intent intent = new Intent(context, AlarmActivity.class);
        // A task flag is required because a receiver context is not an Activity and cannot start
        // one without it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("data", data);
        context.startActivity(intent);
    }
}
