/*
 * Mirrors booked passes into the device calendar and keeps a local table that links each booking
 * to the event it created, so that event can be removed later. addCalendarEvent checks the user's
 * calendar setting and the local table, inserts an event and an optional reminder through the
 * calendar content provider, and stores the returned event id. deleteCalendarEvent looks up that
 * stored record, deletes the provider event by id, then drops the record. All local lookups go
 * through one CalendarEventDataSource, opened and closed via openDatabases and closeDatabases.
 */
package com.ixretra.visionmobile.controller;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;
import android.util.Log;

import com.ixretra.visionmobile.R;
import com.ixretra.visionmobile.db.CalendarEventDataSource;
import com.ixretra.visionmobile.model.BookedPass;
import com.ixretra.visionmobile.model.CalendarEvent;
import com.ixretra.visionmobile.model.User;

import java.util.ArrayList;
import java.util.TimeZone;

public class CalendarEventController {
    
    private static final String TAG = "CalendarEventController";

    private CalendarEventDataSource calendarEventDataSource;
    private Context context;

    public CalendarEventController(Context context) {
        this.calendarEventDataSource = new CalendarEventDataSource(context);
        this.context = context;
    }

    /**
     * Opens the data source that every lookup and insert below goes through; callers pair it with
     * closeDatabases.
     */
    public void openDatabases() {
        calendarEventDataSource.open();
    }

    public void closeDatabases() {
        calendarEventDataSource.close();
    }

    /**
     * Rows that fail the data source's validity check are deleted during this read, so only the
     * remaining events are returned.
     */
    public ArrayList<CalendarEvent> getAllCalendarEvents() {
        return calendarEventDataSource.getAllCalendarEvents();
    }

    public void addCalendarEvent(BookedPass bookedPass) {
        // Settings are reloaded from preferences on each call, so a changed setting applies to the
        // next booking added.
        User user = User.loadFromPreferences(context);
        if (!user.settings.addBookingsToCalendar)
            return; // ADDING BOOKING TO CALENDAR IS TURNED OFF
        // The duplicate check matches on the booking's string representation, so adding the same
        // booking twice creates only one calendar event.
        if (calendarEventDataSource.getCalendarEvent(bookedPass) != null)
            return; // THE BOOKING IS ALREADY ADDED TO CALENDAR
        CalendarEvent calendarEvent = CalendarEvent.createFromBookedPass(bookedPass);
        // The title joins the parent's name and the pass name; parent "Gym" and pass "Yoga" give
        // "Gym, Yoga". Start and end go straight into dtstart and dtend.
        calendarEvent.eventId = pushAppointmentsToCalender(bookedPass.getParent().name + ", " + bookedPass.name,
                bookedPass.start, bookedPass.end, user.settings.reminderCalTime);
        // -1 covers both cases: no writable calendar, and an event the provider refused. Nothing
        // is stored, so a later call for the same booking tries again.
        if (calendarEvent.eventId == -1)
            return; // NO CALENDAR THE BOOKING CAN BE ADDED TO
        calendarEventDataSource.addEventId(calendarEvent);
    }

    public void deleteCalendarEvent(BookedPass bookedPass) {
        CalendarEvent calendarEvent = calendarEventDataSource.getCalendarEvent(bookedPass);
        if (calendarEvent == null)
            return; // THE BOOKING HAS NOT BEEN ADDED TO CALENDAR, CAN NOT REMOVE IT
        // The provider event is deleted by its stored id first, then the local link row is
        // removed.
        deleteEvent(calendarEvent.eventId);
        calendarEventDataSource.deleteCalendarEvent(calendarEvent);
    }

    /**
     * Returns the new provider event id, or -1 when no calendar qualifies or the insert returns
     * null.
     */
    private long pushAppointmentsToCalender(String title, long from_date, long to_date, int reminderCalTime) {
        // a visible calendar the app may write to, the primary one first
        Cursor calendars = context.getApplicationContext().getContentResolver().query(CalendarContract.Calendars.CONTENT_URI,
                new String[] { CalendarContract.Calendars._ID, CalendarContract.Calendars.IS_PRIMARY },
                CalendarContract.Calendars.VISIBLE + " = 1 AND " + CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL + " >= "
                        + CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR, null, CalendarContract.Calendars.IS_PRIMARY + " DESC");
        // Because of the IS_PRIMARY DESC sort, the first row is the primary calendar when one
        // qualifies, otherwise any visible calendar with contributor access or higher.
        long calendarId = calendars.moveToFirst() ? calendars.getLong(0) : -1;
        // The cursor is closed before the insert; only the chosen id is needed from it.
        calendars.close();
        if (calendarId == -1)
            return -1;
        ContentValues addItemEvent = new ContentValues();
        // The keys are the calendar provider's event column names, written as literal strings.
        addItemEvent.put("calendar_id", calendarId);
        addItemEvent.put("title", title);
        addItemEvent.put("description", context.getResources().getString(R.string.synced_with_vision_mobile));
        addItemEvent.put("dtstart", from_date);
        addItemEvent.put("dtend", to_date);
        // hasAlarm is set to 1 even when reminderCalTime adds no reminder below.
        addItemEvent.put("hasAlarm", 1);
        // The provider requires a time zone for timed events; the device's default zone is used.
        addItemEvent.put("eventTimezone", TimeZone.getDefault().getID());
        Uri eventUri = context.getApplicationContext().getContentResolver()
                .insert(Uri.parse("content://com.android.calendar/events"), addItemEvent);
        if (eventUri == null)
            return -1; // THE CALENDAR REFUSED THE EVENT
        // The last path segment of the returned URI is the new event's row id; a URI ending in
        // /events/42 gives 42.
        long eventID = Long.parseLong(eventUri.getLastPathSegment());

        // A value of 0 or less adds no reminder. A value of 15 asks for an alert 15 minutes before
        // the event starts.
        if (reminderCalTime > 0) {
            ContentValues addItemReminder = new ContentValues();
            addItemReminder.put("event_id", eventID);
            addItemReminder.put("minutes", reminderCalTime);
            addItemReminder.put("method", CalendarContract.Reminders.METHOD_ALERT);

            try {
                context.getApplicationContext().getContentResolver()
                        .insert(Uri.parse("content://com.android.calendar/reminders"), addItemReminder);
            } catch (Exception e) {
                // a failed reminder insert is ignored; the event itself is kept
            }
        }
        return eventID;
    }

    private void deleteEvent(long eventID) {
        // Below API 14 the event stays in the calendar, but deleteCalendarEvent still drops the
        // local record afterwards.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            Uri deleteUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventID);
            int rows = context.getContentResolver().delete(deleteUri, null, null);
            Log.d(TAG, "deleteEvent: Rows deleted: " + rows);
        } else {
            Log.d(TAG, "deleteEvent: Too low level to delete events");
        }
    }
}
