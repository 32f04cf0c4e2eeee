/*
 * Represents one time slot with start and end in epoch milliseconds plus free and bookable flags,
 * which are stored in the database as 1 or 0 and read back as true only for 1. The weak parent
 * chain leads from BookDayPass to BookDay, BookCalendar, PreChoice and Panel. getBookDay,
 * getPreChoice and getPanel walk this chain and throw NullPointerException if any link was never
 * set or has been collected.
 */
package com.ixretra.visionmobile.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.ixretra.visionmobile.db.DbCreator;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;

public class BookPass {
    private static final String TAG = "BookPass";
    private WeakReference<BookDayPass> parent;
    
    public long id;
    
    public long start;
    public long end;
    public int index;
    public boolean free;
    public boolean bookable;

    public BookPass(int index){
        this.index = index;
    }

    public void setParent(BookDayPass bookDayPass) {
        this.parent = new WeakReference<BookDayPass>(bookDayPass);
    }

    public BookDayPass getParent() {
        return parent.get();
    }

    public void addToContentValues(ContentValues values) {
        values.put(DbCreator.DB_INDEX, index);
        values.put(DbCreator.DB_BOOKPASS_START, start);
        values.put(DbCreator.DB_BOOKPASS_END, end);
        if(free){
            values.put(DbCreator.DB_BOOKPASS_FREE, 1);
        }else{
            values.put(DbCreator.DB_BOOKPASS_FREE, 0);
        }

        if(bookable){
            values.put(DbCreator.DB_BOOKPASS_BOOKABLE, 1);
        }else{
            values.put(DbCreator.DB_BOOKPASS_BOOKABLE, 0);
        }

        // The parent column must already have its database id, since that id is stored with this
        // row.
        values.put(DbCreator.DB_BOOKPASS_BOOKDAYPASS, parent.get().id);
    }

    /**
     * Expects id, index, start, end, free and bookable in columns 0 to 5.
     */
    public static BookPass createFromCursor(Cursor cursor) {
        BookPass out = new BookPass(cursor.getInt(1));
        out.id = cursor.getLong(0);
        out.start = cursor.getLong(2);
        out.end = cursor.getLong(3);
        out.free = cursor.getInt(4) == 1;
        out.bookable = cursor.getInt(5) == 1;
        return out;
    }

    public void printToLog() {
    }
    
    public Panel getPanel() {
        return this.getParent().getParent().getParent().getParent().getParent();
    }

    public PreChoice getPreChoice() {
        return this.getParent().getParent().getParent().getParent();
    }
    
    public BookDay getBookDay() {
        return this.getParent().getParent();
    }
    
    @Override
    public String toString() {        
        // Formats both times in the device's default time zone, to the second.
        SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        String outputString = "id: " + this.id + " start: " + s.format(new Date(this.start)) + " end: " + s.format(new Date(this.end)) + " index: " + this.index + " free: " + this.free + " bookable: " + this.bookable;
        
        return outputString;
    }
}
