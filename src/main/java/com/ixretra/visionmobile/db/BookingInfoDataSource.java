/*
 * Caches booking summary rows in one table and returns those that belong to a given prechoice,
 * matched by name. Reads treat the cache as all-or-nothing: the first row that fails checkValidity
 * causes the whole table to be emptied.
 */
package com.ixretra.visionmobile.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.ixretra.visionmobile.model.BookingInfo;
import com.ixretra.visionmobile.model.PreChoice;

import java.util.ArrayList;

public class BookingInfoDataSource extends DataSource {

    private static final String TAG = "BookingInfoDataSource";

    private String[] allColumns = {
            DbCreator.DB_ID,
            DbCreator.DB_BOOKINGINFO_NAME,
            DbCreator.DB_BOOKINGINFO_LEFT,
            DbCreator.DB_BOOKINGINFO_TOTALLEFT,
            DbCreator.DB_VALID_TO,
            DbCreator.DB_BOOKINGINFO_PRECHOICE_NAME
    };

    public BookingInfoDataSource(Context context) {
        super(context);
    }

    public void addBookingInfo(BookingInfo bookingInfo) {
        ContentValues values = new ContentValues();
        bookingInfo.addToContentValues(values);
        // The insert result is ignored, so bookingInfo gets no row id.
        db.insert(DbCreator.BOOKINGINFO_TABLE, null, values);
    }

    public ArrayList<BookingInfo> getAllBookingInfo(PreChoice preChoice) {
        ArrayList<BookingInfo> bookingInfos = new ArrayList<BookingInfo>();
        // Every row is fetched, and filtering by prechoice happens in Java below.
        Cursor cursor = db.query(DbCreator.BOOKINGINFO_TABLE, allColumns, null, null, null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            if (checkValidity(cursor.getLong(4))) {
                // Index 5 is the prechoice name. compareTo equal to 0 means an exact,
                // case-sensitive match.
                if (preChoice.name.compareTo(cursor.getString(5)) == 0)
                    bookingInfos.add(BookingInfo.createFromCursor(cursor));
            } else {
                // After the wipe the loop stops. Matches read before the expired row are still
                // returned; if the third row is expired, only matches among the first two come
                // back.
                deleteAll();
                break;
            }
            cursor.moveToNext();
        }
        cursor.close();
        return bookingInfos;
    }

    public void deleteAll() {
        db.delete(DbCreator.BOOKINGINFO_TABLE, null, null);
    }
}
