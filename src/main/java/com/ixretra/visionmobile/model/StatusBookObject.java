package com.ixretra.visionmobile.model;

import android.content.ContentValues;
import android.database.Cursor;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * This class represents a list of machines who belongs to the same book object.
 */
public class StatusBookObject
{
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
        cv.put("_name", name);
        if (bookedbyMe)
            cv.put("_bookedByMe", 1);
        else
            cv.put("_bookedByMe", 0);
        cv.put("_groupStatus", groupStatus);
        cv.put("_statusPreChoice", getParent().id);
    }

    public static StatusBookObject createFromCursor(Cursor cursor)
    {
        StatusBookObject m = new StatusBookObject();
        m.id = cursor.getLong(0);
        m.name = cursor.getString(1);
        if (cursor.getInt(2) == 1)
            m.bookedbyMe = true;
        else
            m.bookedbyMe = false;
        m.groupStatus = cursor.getInt(3);
        return m;
    }
    // db handling end
}
