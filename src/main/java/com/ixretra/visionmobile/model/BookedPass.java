/*
 * Represents a booking on a Panel, built from one of two web row formats or from a database
 * cursor, with start and end in epoch milliseconds. New-booking rows carry a full yyyyMMdd date.
 * All-bookings rows carry either a day and month name, whose year is inferred, or a one-character
 * status code that fixes the date to today and sets the activated or hasEnded flag. Flags are
 * saved as 1 or 0, with a validity of 40 minutes past the time of writing.
 */
package com.ixretra.visionmobile.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import com.ixretra.visionmobile.db.DbCreator;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class BookedPass {
    private static final String TAG = "BookedPass";
    private WeakReference<Panel> parent;
    
    /**
     * An id of -1 marks a pass that has not been read from the database, and an index of -1 one
     * that has not come from an all-bookings list.
     */
    public long id = -1;

    public long start;
    public long end;
    public int index = -1;
    public String name;

    private boolean allowedToUnbook = true;

    private boolean activated = false;
    private boolean hasEnded = false;

    public void setParent(Panel panel) {
        this.parent = new WeakReference<Panel>(panel);
    }

    public Panel getParent() {
        return parent.get();
    }

    /**
     * Returns allowedToUnbook, which is true by default and is set from field 4 of all-bookings
     * data or from the database.
     */
    public boolean isAvBokaOk() {
        return allowedToUnbook;
    }

    public String dbStringRep() {
        return name + ";" + start + ";" + end;
    }

    /**
     * Uses a strict comparison with the current clock, so a pass starting at exactly now has not
     * started yet.
     */
    public boolean hasStarted() {
        if (start < System.currentTimeMillis()) {
            return true;
        }
        return false;
    }
    
    public boolean hasEnded() {
        if (end < System.currentTimeMillis()) {
            return true;
        }
        return false;
    }
    
    /**
     * Combines the date in field 0 with the times in fields 2 and 3; index and allowedToUnbook
     * keep their defaults.
     */
    public static BookedPass createFromWebDataNewBooking(ArrayList<String> data) {
        /*mBook.Date["20150507"]
        0: "20150507"
        1: "Testpanel"
        2: "16:00"
        3: "17:00"*/
        BookedPass out = new BookedPass();
        
        out.name = data.get(1);
        out.setStartNewBooking(data.get(0), data.get(2));
        out.setEndNewBooking(data.get(0), data.get(3));

        return out;
    }

    private void setStartNewBooking(String date, String time) {
        start = bookedTimeToLongNewBooking(date, time);
    }

    private void setEndNewBooking(String date, String time) {
        end = bookedTimeToLongNewBooking(date, time);
    }

    /**
     * The date parses to local midnight and only the hours and minutes are then replaced, so
     * "20150507" with "16:00" gives 16:00 local time that day; any parse failure becomes
     * IllegalArgumentException.
     */
    private long bookedTimeToLongNewBooking(String date, String time) {
        long outputLong = 0;
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
        try {
            Date convertedDate = df.parse(date);
            df = new SimpleDateFormat("HH:mm");
            Date parsedTime = df.parse(time);
            convertedDate.setHours(parsedTime.getHours());
            convertedDate.setMinutes(parsedTime.getMinutes());

            outputLong = convertedDate.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
            throw new IllegalArgumentException(e);
        }
        return outputLong;
    }

    public static BookedPass createFromWebDataAllBookings(ArrayList<String> data, int index) {
        /*mBook.Objects[0]
         0: "1 Apr"
         1: "Testpanel"
         2: "10:00"
         3: "13:00"
         4: "False"*/

        BookedPass out = new BookedPass();

        // A one-character first field is a status code rather than a date: 1 or 2 sets activated,
        // 3 or 4 sets hasEnded, and 0 or any other digit sets neither. A non-digit makes
        // Integer.valueOf throw NumberFormatException.
        if(data.get(0).length() == 1){
            switch (Integer.valueOf(data.get(0))){
            case 1:
            case 2:
                out.activated = true;
                break;
                
            case 3:
            case 4:
                out.hasEnded = true;
                break;
                
            case 0:
            default:
                break;
            }
            String today = new SimpleDateFormat("dd").format(new Date());
            String monthToday = new SimpleDateFormat("MMM").format(new Date());
            // Laid out like the split result below, with the day at index 1, the month name at
            // index 2 and index 0 unused; the month name comes from the default locale.
            String[] dateParts = {"" , today, monthToday};
            out.setStartAllBookings(dateParts, data.get(2));
            out.setEndAllBookings(dateParts, data.get(3));
            
        }else{
            // Needs at least three space-separated parts, since index 1 is read as the day and
            // index 2 as the month.
            String[] dateParts = data.get(0).split(" ");
            dateParts[2] = MonthSeSvToEnUs(dateParts[2]);
            
            out.setStartAllBookings(dateParts, data.get(2));
            out.setEndAllBookings(dateParts, data.get(3));
        }
        out.name = data.get(1);
        // Boolean.valueOf is true only for "true" in any letter case, so "False" and any other
        // text give false.
        out.allowedToUnbook = Boolean.valueOf(data.get(4));
        out.index = index;

        return out;
    }
    
    private void setStartAllBookings(String[] date, String time) {
        start = bookedTimeToLongAllBookings(date, time);
    }

    private void setEndAllBookings(String[] date, String time) {
        end = bookedTimeToLongAllBookings(date, time);
    }
    /**
     * Lowercases the input and maps abbreviations such as maj and okt to English ones; anything
     * unmatched is returned unchanged, with its original case.
     */
    private static String MonthSeSvToEnUs(String input){
        switch (input.toLowerCase()) {
        case "jan": return "Jan";
        case "feb": return "Feb";
        case "mar": return "Mar";
        case "apr": return "Apr";
        case "maj": return "May";
        case "jun": return "Jun";
        case "jul": return "Jul";
        case "aug": return "Aug";
        case "sep": return "Sep";
        case "okt": return "Oct";
        case "nov": return "Nov";
        case "dec": return "Dec";
        default: return input;
        }
    }

    private long bookedTimeToLongAllBookings(String[] date, String time) {
        long outputLong = 0;
        // Puts the month name before the day, so "Apr" and "15" become "Apr15" for the MMMdd
        // pattern.
        String monthDay = date[2] + date[1];
        SimpleDateFormat df = new SimpleDateFormat("MMMdd", Locale.getDefault());
        
       
        try {
            Log.d(TAG, " bookedTimeToLongAllBookings" + monthDay);
            Date convertedDate = df.parse(monthDay);
            //check if the event will occur next year or not
            Date now = new Date();
            // The parsed date has no year, so one is set: a month before the current one moves to
            // next year, and any other month stays in this year. In November, "Feb" goes to next
            // year, while "Nov" stays even if its day has passed.
            if (convertedDate.getMonth() < now.getMonth()) {
                convertedDate.setYear(now.getYear() + 1);
            } else {
                convertedDate.setYear(now.getYear());
            }
            
            
            df = new SimpleDateFormat("HH:mm", Locale.getDefault());
            Date parsedTime = df.parse(time);
            // Only hours and minutes are copied from the time, so seconds stay at 0 from the
            // month-day parse.
            convertedDate.setHours(parsedTime.getHours());
            convertedDate.setMinutes(parsedTime.getMinutes());
            
            outputLong = convertedDate.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
            Log.d(TAG, "Move to next parse");
            outputLong = 0;
        }
        //parse again with the US locale, which overrides the result above when it succeeds
        try {
            df = new SimpleDateFormat("MMMdd", Locale.US);
            Log.d(TAG, " bookedTimeToLongAllBookings" + monthDay);
            Date convertedDate = df.parse(monthDay);
            //check if the event will occur next year or not
            Date now = new Date();
            if (convertedDate.getMonth() < now.getMonth()) {
                convertedDate.setYear(now.getYear() + 1);
            } else {
                convertedDate.setYear(now.getYear());
            }
            
            
            df = new SimpleDateFormat("HH:mm", Locale.US);
            Date parsedTime = df.parse(time);
            convertedDate.setHours(parsedTime.getHours());
            convertedDate.setMinutes(parsedTime.getMinutes());
            
            outputLong = convertedDate.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
            if (outputLong == 0) // neither locale could read it
                throw new IllegalArgumentException(e);
        }
        return outputLong;
    }

    @Override
    public String toString() {
        // Produces "name, yyyy-MM-dd: HH:mm - HH:mm", using the start's date and the default time
        // zone.
        String outputString = "";
        SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd");
        outputString += this.name + ", ";
        outputString += s.format(new Date(this.start)) + ": ";
        
        s = new SimpleDateFormat("HH:mm");
        outputString += s.format(new Date(this.start)) + " - " + s.format(new Date(this.end));


        return outputString;
    }

    public void addToContentValues(ContentValues values) {
        values.put(DbCreator.DB_INDEX, index);
        values.put(DbCreator.DB_BOOKING_START, start);
        values.put(DbCreator.DB_BOOKING_END, end);
        values.put(DbCreator.DB_BOOKING_NAME, name);
        if(allowedToUnbook){
            values.put(DbCreator.DB_BOOKING_ALLOWED_UNBOOK, 1);
        }else{
            values.put(DbCreator.DB_BOOKING_ALLOWED_UNBOOK, 0);
        }
        if(activated){
            values.put(DbCreator.DB_BOOKING_ACTIVATED, 1);
        }else{
            values.put(DbCreator.DB_BOOKING_ACTIVATED, 0);
        }
        if(hasEnded){
            values.put(DbCreator.DB_BOOKING_HAS_ENDED, 1);
        }else{
            values.put(DbCreator.DB_BOOKING_HAS_ENDED, 0);
        }
        // 2400000 ms is 40 minutes from the time of writing.
        values.put(DbCreator.DB_VALID_TO, System.currentTimeMillis() + 2400000L);
        // The parent panel must be set and still reachable, since its id is stored with the row.
        values.put(DbCreator.DB_BOOKING_PANEL, parent.get().id);
    }

    /**
     * Reads id, index, start, end, name and the three flags from columns 0 to 7, in that order.
     */
    public static BookedPass createFromCursor(Cursor cursor) {
        BookedPass out = new BookedPass();

        out.id = cursor.getLong(0);
        out.index = cursor.getInt(1);
        out.start = cursor.getLong(2);
        out.end = cursor.getLong(3);
        out.name = cursor.getString(4);
        out.allowedToUnbook = cursor.getInt(5) == 1;
        out.activated = cursor.getInt(6) == 1;
        out.hasEnded = cursor.getInt(7) == 1;
        return out;
    }
    
    

    
}
