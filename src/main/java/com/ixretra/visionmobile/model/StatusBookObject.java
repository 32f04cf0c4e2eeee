/*
 * Groups the status machines that share one book object under a StatusPreChoice. addStatusMachine
 * links each machine back to this object, and setParent links this object weakly to its
 * pre-choice, whose id is written into the row. Loading from a Cursor restores id, name,
 * booked-by-me flag and group status, but not the parent or the machines.
 */
package com.ixretra.visionmobile.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.ixretra.visionmobile.db.DbCreator;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * This class represents a list of machines who belongs to the same book object.
 */
public class StatusBookObject
{
    /**
     * Null until setParent is called, which StatusPreChoice.addStatusBookObject does. getParent
     * and addToContentValues throw NullPointerException before that.
     */
    private WeakReference<StatusPreChoice> parent;
    public long id;
    public String name;
    public ArrayList<StatusMachine> machines;
    public boolean bookedbyMe;
    public int groupStatus;

    public StatusBookObject()
    {
        machines = new ArrayList<StatusMachine>();
    }

    public void setParent(StatusPreChoice element)
    {
        parent = new WeakReference<StatusPreChoice>(element);
    }

    public void addStatusMachine(StatusMachine statusMachine)
    {
        machines.add(statusMachine);
        statusMachine.setParent(this);
    }

    public StatusPreChoice getParent()
    {
        return parent.get();
    }

    public void printMe()
    {
        for (int i = 0; i < machines.size(); i++)
        {
            machines.get(i).printMe();
        }
    }

    // db handling
    public void addToContentValues(ContentValues cv)
    {
        cv.put(DbCreator.DB_STATUS_BOOKOBJECT_NAME, name);
        if (bookedbyMe)
            cv.put(DbCreator.DB_STATUS_BOOKOBJECT_BOOKEDBYME, 1);
        else
            cv.put(DbCreator.DB_STATUS_BOOKOBJECT_BOOKEDBYME, 0);
        cv.put(DbCreator.DB_STATUS_BOOKOBJECT_GROUPSTATUS, groupStatus);
        cv.put(DbCreator.DB_STATUS_BOOKOBJECT_PC, getParent().id);
    }

    public static StatusBookObject createFromCursor(Cursor cursor)
    {
        StatusBookObject m = new StatusBookObject();
        m.id = cursor.getLong(0);
        m.name = cursor.getString(1);
        // Only the value 1 counts as booked by me, matching the 1 or 0 written by
        // addToContentValues.
        if (cursor.getInt(2) == 1)
            m.bookedbyMe = true;
        else
            m.bookedbyMe = false;
        m.groupStatus = cursor.getInt(3);
        return m;
    }
    // db handling end
}
