/*
 * Caches booked passes per panel in one table. Loading treats the cache as all-or-nothing: the
 * first expired row empties the table for every panel.
 */
package com.ixretra.visionmobile.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.ixretra.visionmobile.model.BookedPass;
import com.ixretra.visionmobile.model.Panel;

public class BookingsDataSource extends DataSource {
    
    private static final String TAG = "BookingsDataSource";
    
    private String[] allColumns = { 
            DbCreator.DB_ID, 
            DbCreator.DB_INDEX,
            DbCreator.DB_BOOKING_START,
            DbCreator.DB_BOOKING_END,
            DbCreator.DB_BOOKING_NAME,
            DbCreator.DB_BOOKING_ALLOWED_UNBOOK,
            DbCreator.DB_BOOKING_ACTIVATED,
            DbCreator.DB_BOOKING_HAS_ENDED,
            DbCreator.DB_VALID_TO,
            DbCreator.DB_BOOKING_PANEL };
    
    public BookingsDataSource(Context context) {
        super(context);
    }

    public void addBookedPass(BookedPass bookedPass) {
        ContentValues values = new ContentValues();
        bookedPass.addToContentValues(values);
        // On success, the generated row id is written back to the booked pass; a -1 result leaves
        // the id unchanged.
        long insertId = db.insert(DbCreator.BOOKING_TABLE, null, values);
        if (insertId != -1)
            bookedPass.id = insertId;
    }
    
    public void deleteAll() {
        db.delete(DbCreator.BOOKING_TABLE, null, null);
    }
    
    /**
     * Returns how many bookings were added to panel. This may be fewer than the matching rows if
     * an expired row stops the loop.
     */
    public int loadBookingsFromPanelId(Panel panel) {
        Cursor cursor = db.query(DbCreator.BOOKING_TABLE, allColumns, 
                DbCreator.DB_BOOKING_PANEL + " = " + panel.id, 
                null, null, null, null);
        cursor.moveToFirst();
        int count = 0;
        while (!cursor.isAfterLast()) {
            // Index 8 of allColumns is the valid-to value.
            if (checkValidity(cursor.getLong(8))) {
                panel.addBookedPass(BookedPass.createFromCursor(cursor));
                count++;
            } else {
                // This deletes the bookings of every panel, not just this one. The passes already
                // added stay on panel and are counted.
                deleteAll();
                break;
            }
            cursor.moveToNext();
        }
        cursor.close();
        return count;
    }
}
