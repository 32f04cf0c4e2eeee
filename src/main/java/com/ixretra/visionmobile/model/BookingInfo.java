package com.ixretra.visionmobile.model;

import android.content.ContentValues;
import android.database.Cursor;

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
        values.put("_name", name);
        values.put("_left", bookingLeft);
        values.put("_totalLeft", bookingTotalLeft);
        values.put("_validto", System.currentTimeMillis() + 2400000L);
        values.put("_pcName", preChoiceName);

    }

    public static BookingInfo createFromCursor(Cursor cursor) {
        BookingInfo out = new BookingInfo();

        out.name = cursor.getString(1);
        out.bookingLeft = cursor.getInt(2);
        out.bookingTotalLeft = cursor.getInt(3);
        out.preChoiceName = cursor.getString(5);
        return out;
    }

    
}
