/*
 * Holds a stored calendar event for a booked pass. The pass is kept as its semicolon-separated
 * string form plus an end time, and name, start and end are read back by splitting that string.
 * Rows move through ContentValues and a Cursor whose column order is id, event id, string form,
 * valid-to.
 */
package com.ixretra.visionmobile.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.ixretra.visionmobile.db.DbCreator;

public class CalendarEvent {
    public long id;
    public long eventId;
    public String bookedPassRep;
    public long validTo;

    public static CalendarEvent createFromBookedPass(BookedPass bookedPass) {
        CalendarEvent e = new CalendarEvent();
        e.bookedPassRep = bookedPass.dbStringRep();
        e.validTo = bookedPass.end;
        return e;
    }

    /**
     * Each getter splits the whole string again. "Wash;1000;2000" gives name "Wash", start 1000
     * and end 2000.
     */
    public String getName() {
        return bookedPassRep.split(";")[0];
    }

    public long getStartTime() {
        return Long.valueOf(bookedPassRep.split(";")[1]);
    }

    public long getEndTime() {
        return Long.valueOf(bookedPassRep.split(";")[2]);
    }

    // db handling
    public void addToContentValues(ContentValues cv) {
        cv.put(DbCreator.DB_CALENDAR_EVENT_ID, eventId);
        cv.put(DbCreator.DB_CALENDAR_STRING_REP, bookedPassRep);
        cv.put(DbCreator.DB_VALID_TO, validTo);
    }

    public static CalendarEvent createFromCursor(Cursor cursor){
        CalendarEvent e = new CalendarEvent();
        e.id = cursor.getLong(0);
        e.eventId = cursor.getLong(1);
        e.bookedPassRep = cursor.getString(2);
        e.validTo = cursor.getLong(3);
        return e;
    }
}
