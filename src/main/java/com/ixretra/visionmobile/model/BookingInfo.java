/*
 * Holds the number of bookings left for a name and the total left, tied to a pre-choice name. It
 * maps these to and from a database row whose validity ends 40 minutes (2400000 ms) after writing.
 */
package com.ixretra.visionmobile.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.ixretra.visionmobile.db.DbCreator;

public class BookingInfo {
    public String preChoiceName;
    public String name;
    public int bookingLeft;

    public int bookingTotalLeft;

    @Override
    public String toString() {
        return name + " left: " + bookingLeft + " total: " + bookingTotalLeft;
    }

    public void addToContentValues(ContentValues values) {
        values.put(DbCreator.DB_BOOKINGINFO_NAME, name);
        values.put(DbCreator.DB_BOOKINGINFO_LEFT, bookingLeft);
        values.put(DbCreator.DB_BOOKINGINFO_TOTALLEFT, bookingTotalLeft);
        values.put(DbCreator.DB_VALID_TO, System.currentTimeMillis() + 2400000L);
        values.put(DbCreator.DB_BOOKINGINFO_PRECHOICE_NAME, preChoiceName);

    }

    /**
     * Reads columns 1, 2, 3 and 5, skipping columns 0 and 4.
     */
    public static BookingInfo createFromCursor(Cursor cursor) {
        BookingInfo out = new BookingInfo();

        out.name = cursor.getString(1);
        out.bookingLeft = cursor.getInt(2);
        out.bookingTotalLeft = cursor.getInt(3);
        out.preChoiceName = cursor.getString(5);
        return out;
    }

    
}
