package com.ixretra.visionmobile.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import com.ixretra.visionmobile.db.DbCreator;

import java.util.Date;

/**
 * A user-chosen alarm time for the machine identified by alarmId.
 */
public class StatusAlarm
{
    private static final String TAG = "StatusAlarm";
    public long id;
    // it is an id for the alarm system
    public String alarmId;
    // it is the time clock chosen by user for this machine or suggested by this machine
    public long alarmTime;

    // db handling
    public void addToContentValues(ContentValues cv)
    {
        cv.put(DbCreator.DB_STATUS_MACHINE_ALARM_ID, alarmId);
        cv.put(DbCreator.DB_STATUS_ALARM_TIME, alarmTime);
    }

    public static StatusAlarm createFromCursor(Cursor cursor)
    {
        StatusAlarm m = new StatusAlarm();
        // Columns: 0 is the id, 1 the alarm id, 2 the time in milliseconds.
        m.id = cursor.getLong(0);
        m.alarmId = cursor.getString(1);
        m.alarmTime = cursor.getLong(2);
        Log.d(TAG, m.alarmId+m.alarmId+m.alarmTime);
        return m;
    }

    /**
     * Sets today's date at hour:minute:00 in the default time zone, and keeps the current
     * milliseconds. For example, setAlarm(7, 30) at 14:05:12.345 gives 07:30:00.345 today, which
     * is already in the past.
     */
    public void setAlarm(int hour, int minute) {
        Date date = new Date();
        date.setHours(hour);
        date.setMinutes(minute);
        date.setSeconds(0);
        alarmTime = date.getTime();
        Log.d(TAG, "setAlarm:"+alarmTime);
    }

    // db handling end
}
