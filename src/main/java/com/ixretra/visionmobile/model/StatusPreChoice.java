/*
 * Top of the status tree: a pre-choice with a symbol id that owns StatusBookObjects, each of which
 * owns StatusMachines. Its row carries only name and symbol, with a valid-to five minutes ahead.
 * Loading restores id, name and symbol without children.
 */
package com.ixretra.visionmobile.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.ixretra.visionmobile.db.DbCreator;

import java.util.ArrayList;

public class StatusPreChoice
{
    public long id;
    public String name;
    public int symbolId;
    public ArrayList<StatusBookObject> bookObjects;

    public StatusPreChoice()
    {
        bookObjects = new ArrayList<StatusBookObject>();
    }

    public void addStatusBookObject(StatusBookObject statusBookObject)
    {
        bookObjects.add(statusBookObject);
        // Links the book object back to this pre-choice, which its addToContentValues later needs
        // for the parent id.
        statusBookObject.setParent(this);

    }

    public void printMe()
    {
        for (int i = 0; i < bookObjects.size(); i++)
        {
            bookObjects.get(i).printMe();
        }

    }

    // db handling start
    public void addToContentValues(ContentValues cv)
    {
        cv.put(DbCreator.DB_STATUS_PC_NAME, name);
        cv.put(DbCreator.DB_STATUS_PC_SYMBOL, symbolId);
        // latest the message is valid?
        // 5 minutes in ms
        long sec = 5 * 60 * 1000;
        // 5*60*1000 is 300,000 ms from the time of writing.
        cv.put(DbCreator.DB_VALID_TO, System.currentTimeMillis() + sec);
    }

    public static StatusPreChoice createFromCursor(Cursor cursor)
    {
        StatusPreChoice m = new StatusPreChoice();
        m.id = cursor.getLong(0);
        m.name = cursor.getString(1);
        m.symbolId = cursor.getInt(2);
        return m;
    }
    // db handling end

    public void createAlarmId()
    {
        // Must run after all book objects and machines are attached, because each machine builds
        // its id from its parents' names. Machines added later keep the "-" default.
        for (int i = 0; i < bookObjects.size(); i++)
        {
            for (int j = 0; j < bookObjects.get(i).machines.size(); j++)
            {
                bookObjects.get(i).machines.get(j).createAlarmId();
            }
        }
    }
}
