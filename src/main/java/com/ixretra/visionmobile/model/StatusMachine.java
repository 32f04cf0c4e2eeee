/*
 * Holds one machine's status as strings, where "-" marks a missing value, and turns its HH:MM
 * times into alarm suggestions and epoch times. It sits under a StatusBookObject through a weak
 * parent link. Both the saved row and the alarm id need that parent: the row stores the book
 * object's id, and createAlarmId joins the pre-choice, book object and machine names. An attached
 * StatusAlarm, when present, overrides the suggested alarm time.
 */
package com.ixretra.visionmobile.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.ixretra.visionmobile.db.DbCreator;
import com.ixretra.visionmobile.utility.TimeHandling;

import java.lang.ref.WeakReference;
import java.util.Date;

public class StatusMachine
{
    private WeakReference<StatusBookObject> parent;
    public String name;
    public long id;
    public String status;

    public String readyTime;
    public String startTime;
    public String alarmId;

    public StatusAlarm statusAlarm;

    /**
     * Every text field starts as "-" so the checks below compare against it instead of testing for
     * null.
     */
    public StatusMachine()
    {
        name = "-";
        status = "-";
        readyTime = "-";
        startTime = "-";
        alarmId = "-";
    }

    public void setParent(StatusBookObject element)
    {
        parent = new WeakReference<StatusBookObject>(element);
    }

    public StatusBookObject getParent()
    {
        return parent.get();
    }

    public void printMe()
    {

    }

    // db handling start
    public void addToContentValues(ContentValues cv)
    {
        cv.put(DbCreator.DB_STATUS_MACHINE_NAME, name);
        cv.put(DbCreator.DB_STATUS_MACHINE_STATUS, status);
        cv.put(DbCreator.DB_STATUS_MACHINE_READY, readyTime);
        cv.put(DbCreator.DB_STATUS_MACHINE_START, startTime);
        cv.put(DbCreator.DB_STATUS_MACHINE_ALARM_ID, alarmId);
        cv.put(DbCreator.DB_STATUS_MACHINE_BOOKOBJECT, getParent().id);
    }

    public static StatusMachine createFromCursor(Cursor cursor)
    {
        StatusMachine m = new StatusMachine();
        m.id = cursor.getLong(0);
        m.name = cursor.getString(1);
        m.status = cursor.getString(2);
        m.readyTime = cursor.getString(3);
        m.startTime = cursor.getString(4);
        m.alarmId = cursor.getString(5);
        return m;
    }
    // db handling end

    public boolean HasStatusTime()
    {
        // True when either the start time or the ready time is known.
        if (!startTime.equalsIgnoreCase("-") || !readyTime.equalsIgnoreCase("-"))
        {
            return true;
        }
        return false;
    }

    public boolean CanEnableAlarm()
    {
        // Needs both a known ready time and the status text "Started", compared ignoring case.
        if (!readyTime.equalsIgnoreCase("-") && status.equalsIgnoreCase("Started"))
        {
            return true;
        }
        return false;
    }

    public int[] getSuggestedAlarmTime()
    {
        int[] servertime;
        if (statusAlarm != null) // if there is a saved suggested alarm for this machine
        {
            // A saved alarm's epoch time is turned back into clock values.
            servertime = TimeHandling.longToInts(statusAlarm.alarmTime);
        } else
        {// suggest the ready time, or one hour after the start time if there is no ready time
            // With no ready time, the first element from the start time is raised by one. A start
            // of 14:30 is therefore suggested as 15:30.
            if (readyTime.compareTo("-") == 0)
            {
                servertime = TimeHandling.HHMMtoInts(startTime);
                servertime[0]++;
            } else
            {
                servertime = TimeHandling.HHMMtoInts(readyTime);
            }
        }
        return servertime;
    }

    void createAlarmId()
    {
        // Pre-choice "Laundry", book object "Room 1" and machine "Washer 2" give "Laundry&Room
        // 1&Washer 2". Both parent links must be set and still reachable.
        alarmId = getParent().getParent().name + "&" + getParent().name + "&" + name;
    }

    public long getReadyTime() {
        if (this.readyTime.compareTo("-") == 0) {
            // With no ready time, it returns one minute before now, so the moment is already past.
            return new Date().getTime() - 60000;
        } else {
            // Takes today's date in the default time zone and replaces the hour and minute from
            // "HH:MM". "18:05" gives today at 18:05:00, with the current milliseconds left in
            // place. An earlier clock time gives a past moment, not tomorrow.
            Date readyTime = new Date();
            String[] parts = this.readyTime.split(":");
            readyTime.setHours(Integer.parseInt(parts[0]));
            readyTime.setMinutes(Integer.parseInt(parts[1]));
            readyTime.setSeconds(0);
            return readyTime.getTime();
        }
    }
}
