/*
 * Keeps the link between bookings and the device calendar events created for them. Each row holds
 * the event id and the booking's string representation, which is used to find the row again. Reads
 * purge rows that fail checkValidity; that deletion only removes the local link and leaves the
 * device calendar event in place.
 */
package com.ixretra.visionmobile.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.ixretra.visionmobile.model.BookedPass;
import com.ixretra.visionmobile.model.CalendarEvent;

import java.util.ArrayList;

public class CalendarEventDataSource extends DataSource {
    
    private static final String TAG = "CalendarEventDataSource";
    
    private String[] allColumns = { 
            DbCreator.DB_ID,
            DbCreator.DB_CALENDAR_EVENT_ID,
            DbCreator.DB_CALENDAR_STRING_REP,
            DbCreator.DB_VALID_TO
    };

    public CalendarEventDataSource(Context context) {
        super(context);
    }

    public void addEventId(CalendarEvent calendarEvent) {
        ContentValues values = new ContentValues();
        calendarEvent.addToContentValues(values);
        // The insert result is ignored, so the model gets no row id here.
        db.insert(DbCreator.CALENDAR_EVENT_TABLE, null, values);
    }
    
    /**
     * @return CalendarEvent or null if no eventId in db
     */
    public CalendarEvent getCalendarEvent(BookedPass bookedPass) {
        CalendarEvent calendarEventOut = null;
        // Scans every row and compares string representations. The first match wins.
        Cursor cursor = db.query(DbCreator.CALENDAR_EVENT_TABLE, allColumns, null, null, null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            // Index 2 is the stored string representation; it must equal bookedPass.dbStringRep()
            // exactly.
            if (cursor.getString(2).compareTo(bookedPass.dbStringRep()) == 0) {
                calendarEventOut = CalendarEvent.createFromCursor(cursor);
                break;
            }
            cursor.moveToNext();
        }
        cursor.close();
        return calendarEventOut;
    }
    
    public ArrayList<CalendarEvent> getAllCalendarEvents() {
        ArrayList<CalendarEvent> calendarEvents = new ArrayList<CalendarEvent>();
        Cursor cursor = db.query(DbCreator.CALENDAR_EVENT_TABLE, allColumns, null, null, null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            // Index 3 is the valid-to value. Expired rows are deleted while iterating and left out
            // of the result.
            if (!checkValidity(cursor.getLong(3)))
                deleteCalendarEvent(CalendarEvent.createFromCursor(cursor));
            else
                calendarEvents.add(CalendarEvent.createFromCursor(cursor));
            cursor.moveToNext();
        }
        cursor.close();
        return calendarEvents;
    }
    
    public void deleteCalendarEvent(CalendarEvent calendarEvent) {
        // The id is quoted in the selection; id 12 gives "<id column> = '12'". Only the local row
        // goes; the calendar event is untouched.
        db.delete(DbCreator.CALENDAR_EVENT_TABLE, DbCreator.DB_ID + " = '" + calendarEvent.id + "'", null);
    }
    
    /**
     * Applies the same expiry purge as getAllCalendarEvents without building a list.
     */
    public void cleanCalendarEvents() {        
        Cursor cursor = db.query(DbCreator.CALENDAR_EVENT_TABLE, allColumns, null, null, null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            if (!checkValidity(cursor.getLong(3)))
                deleteCalendarEvent(CalendarEvent.createFromCursor(cursor));
            cursor.moveToNext();
        }
        cursor.close();
    }
}
