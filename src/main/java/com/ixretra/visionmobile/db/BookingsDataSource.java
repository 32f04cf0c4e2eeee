package com.ixretra.visionmobile.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.ixretra.visionmobile.model.BookedPass;
import com.ixretra.visionmobile.model.Panel;

public class BookingsDataSource extends DataSource {
    
    private static final String TAG = "BookingsDataSource";
    
    private String[] allColumns = { 
            "_id", 
            "_index",
            "_start",
            "_end",
            "_name",
            "_allowedUnbook",
            "_activated",
            "_hasEnded",
            "_validto",
            "_panel" };
    
    public BookingsDataSource(Context context) {
        super(context);
    }

    public void addBookedPass(BookedPass bookedPass) {
        ContentValues values = new ContentValues();
        bookedPass.addToContentValues(values);
        long insertId = db.insert("booking_table", null, values);
        if (insertId != -1)
            bookedPass.id = insertId;
    }
    
    public void deleteAll() {
        db.delete("booking_table", null, null);
    }
    
    public int loadBookingsFromPanelId(Panel panel) {
        Cursor cursor = db.query("booking_table", allColumns, 
                "_panel" + " = " + panel.id, 
                null, null, null, null);
        cursor.moveToFirst();
        int count = 0;
        while (!cursor.isAfterLast()) {
            if (checkValidity(cursor.getLong(8))) {
                panel.addBookedPass(BookedPass.createFromCursor(cursor));
                count++;
            } else {
                deleteAll();
                break;
            }
            cursor.moveToNext();
        }
        cursor.close();
        return count;
    }
}
