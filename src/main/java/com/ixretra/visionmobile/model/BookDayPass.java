/*
 * Holds one column of BookPass rows for a BookDay and sets each pass's weak back-reference when it
 * is added. Day start and end come from the first and last rows and are 0 for an empty column.
 * Persisting writes the index and the parent day's id, so the BookDay must be reachable and
 * already carry its id.
 */
package com.ixretra.visionmobile.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.ixretra.visionmobile.db.DbCreator;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class BookDayPass {
    private static final String TAG = "BookDayPass";
    private WeakReference<BookDay> parent;
    
    public long id;
    
    public int index;
    public ArrayList<BookPass> passes;

    public BookDayPass(int index){
        this.index = index;
        passes = new ArrayList<BookPass>();
    }
    
    public void addBookPass(BookPass pass){
        passes.add(pass);
        pass.setParent(this);
    }

    public void setParent(BookDay bookDay) {
        this.parent = new WeakReference<BookDay>(bookDay);
    }

    public BookDay getParent() {
        return parent.get();
    }

    long getDayStartTime() {
        if(passes.size() == 0){
            return 0;
        }
        return passes.get(0).start;
    }
    
    long getDayEndTime() {
        long out = 0;
        if(passes.size() != 0){
            out = passes.get(passes.size() - 1).end;
        }
        return out;
    }

    public void addToContentValues(ContentValues values) {
        values.put(DbCreator.DB_INDEX, index);
        values.put(DbCreator.DB_BOOK_DAY_PASS_BOOKDAY, parent.get().id);
    }

    /**
     * Column 0 holds the id and column 1 the index; the passes list stays empty.
     */
    public static BookDayPass createFromCursor(Cursor cursor) {
        BookDayPass out = new BookDayPass(cursor.getInt(1));
        out.id = cursor.getLong(0);
        return out;
    }

    public void printToLog() {
        for(int i = 0; i < passes.size(); i ++){
            passes.get(i).printToLog();
        }
        
    }
    
}
