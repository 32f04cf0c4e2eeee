/*
 * Stores and reloads three-level booking schedules in SQLite. A book day holds day passes, and
 * each day pass holds bookable passes; each level has its own table, queried by a column holding
 * its parent's id. addBookDay writes a whole tree top-down and stores each generated row id on its
 * model object. getBookDay and getAllBookDays rebuild trees through getBookDayPass and
 * getBookPass, one query per parent. Day rows that fail the inherited checkValidity test on their
 * valid-to column are deleted during these reads, so they disappear the first time they are read.
 */
package com.ixretra.visionmobile.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.ixretra.visionmobile.model.BookDay;
import com.ixretra.visionmobile.model.BookDayPass;
import com.ixretra.visionmobile.model.BookPass;
import com.ixretra.visionmobile.model.PreChoice;

import java.util.ArrayList;

public class BookDayDataSource extends DataSource {
    
    private static final String TAG = "BookDayDatasource";
    
    /**
     * Reads use column positions from this array: index 0 is the id and index 2 is the valid-to
     * value.
     */
    private String[] allColumnsBookDay = { 
            DbCreator.DB_ID, 
            DbCreator.DB_BOOKDAY_DAY_OFFSET,
            DbCreator.DB_VALID_TO,
            DbCreator.DB_BOOKDAY_PRECHOICE
    };
    /**
     * The cursor handed to BookDayPass.createFromCursor has its columns in this order, so
     * reordering shifts what it reads.
     */
    private String[] allColumnsBookDayPass = {
            DbCreator.DB_ID, 
            DbCreator.DB_INDEX,
            DbCreator.DB_BOOK_DAY_PASS_MACHINEGROUPTYPE,
            DbCreator.DB_BOOK_DAY_PASS_BOOKDAY
    };
    private String[] allColumnsBookPass = {
            DbCreator.DB_ID,
            DbCreator.DB_INDEX,
            DbCreator.DB_BOOKPASS_START,
            DbCreator.DB_BOOKPASS_END,
            DbCreator.DB_BOOKPASS_FREE,
            DbCreator.DB_BOOKPASS_BOOKABLE,
            DbCreator.DB_BOOKPASS_BOOKDAYPASS
    };

    public BookDayDataSource(Context context) {
        super(context);
    }

    public void addBookDay(BookDay bookDay) {
        ContentValues values = new ContentValues();
        bookDay.addToContentValues(values);
        // insert returns -1 on failure; the id on the model is then left unchanged, and the child
        // loops below still run.
        long insertId = db.insert(DbCreator.BOOKDAY_TABLE, null, values);
        if (insertId != -1)
            bookDay.id = insertId;
        
        // The day row goes in first, and each day pass before its own passes, so each parent's
        // generated id is on its object before its children are written.
        for (int i = 0; i < bookDay.dayPasses.size(); i++) {
            addBookDayPass(bookDay.dayPasses.get(i));
            for (int k = 0; k < bookDay.dayPasses.get(i).passes.size(); k++) {
                addBookPass(bookDay.dayPasses.get(i).passes.get(k));
            }
        }
    }

    private void addBookDayPass(BookDayPass bookDayPass) {
        ContentValues values = new ContentValues();
        bookDayPass.addToContentValues(values);
        long insertId = db.insert(DbCreator.BOOKDAYPASS_TABLE, null, values);
        if (insertId != -1)
            bookDayPass.id = insertId;
    }

    private void addBookPass(BookPass bookPass) {
        ContentValues values = new ContentValues();
        bookPass.addToContentValues(values);
        long insertId = db.insert(DbCreator.BOOKPASS_TABLE, null, values);
        if (insertId != -1)
            bookPass.id = insertId;
    }

    /**
     * Returns the last valid matching day, or null when none matches or all matches are expired.
     * Each valid day is also attached to preChoice.
     */
    public BookDay getBookDay(PreChoice preChoice, long dayOffset) {
        BookDay bookDay = null;
        // Values are concatenated into the selection. dayOffset 3 with preChoice.id 7 gives
        // "<offset column> = 3 and <prechoice column> = 7".
        Cursor cursor = db.query(DbCreator.BOOKDAY_TABLE, allColumnsBookDay,
                DbCreator.DB_BOOKDAY_DAY_OFFSET + " = " + dayOffset + " and " + DbCreator.DB_BOOKDAY_PRECHOICE + " = " + preChoice.id, null, null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            // Index 2 of allColumnsBookDay is the valid-to value.
            if (checkValidity(cursor.getLong(2))) {
                bookDay = BookDay.createFromCursor(cursor);
                ArrayList<BookDayPass> dayPasses = getBookDayPass(bookDay);
                for (int i = 0; i < dayPasses.size(); i++) {
                    bookDay.addBookDayPass(dayPasses.get(i));
                }
                preChoice.addBookDay(bookDay);
            } else {
                // Index 0 is the row id. The expired day row is deleted while the cursor is still
                // open, and it is not returned.
                deleteBookDay(cursor.getLong(0));
            }
            cursor.moveToNext();
        }
        cursor.close();
        return bookDay;
    }

    /**
     * Collects days across every prechoice, with the same expiry purge as getBookDay.
     */
    public ArrayList<BookDay> getAllBookDays() {
        ArrayList<BookDay> bookDays = new ArrayList<BookDay>();

        Cursor cursor = db.query(DbCreator.BOOKDAY_TABLE, allColumnsBookDay, null, null, null, null, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            if (checkValidity(cursor.getLong(2))) {
                BookDay bookDay = BookDay.createFromCursor(cursor);
                ArrayList<BookDayPass> dayPasses = getBookDayPass(bookDay);
                for (int i = 0; i < dayPasses.size(); i++) {
                    bookDay.addBookDayPass(dayPasses.get(i));
                }
                bookDays.add(bookDay);
            } else {
                deleteBookDay(cursor.getLong(0));
            }
            cursor.moveToNext();
        }
        cursor.close();
        return bookDays;
    }

    private ArrayList<BookDayPass> getBookDayPass(BookDay bookDay) {
        ArrayList<BookDayPass> bookDayPasses = new ArrayList<BookDayPass>();
        // Loads the day passes whose parent column equals bookDay.id. Each one is filled with its
        // own passes before it is added.
        Cursor cursor = db.query(DbCreator.BOOKDAYPASS_TABLE, allColumnsBookDayPass, DbCreator.DB_BOOK_DAY_PASS_BOOKDAY + " = " + bookDay.id, null, null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            BookDayPass dayPass = BookDayPass.createFromCursor(cursor);
            ArrayList<BookPass> bookPasses = getBookPass(dayPass);
            for (int i = 0; i < bookPasses.size(); i++) {
                dayPass.addBookPass(bookPasses.get(i));
            }
            bookDayPasses.add(dayPass);
            cursor.moveToNext();
        }
        cursor.close();
        return bookDayPasses;
    }

    private ArrayList<BookPass> getBookPass(BookDayPass bookDayPass) {        
        ArrayList<BookPass> bookPasses = new ArrayList<BookPass>();
        // Passes are matched on the day pass's stored id, so a day pass whose insert failed keeps
        // its old id and finds no passes.
        Cursor cursor = db.query(DbCreator.BOOKPASS_TABLE, allColumnsBookPass, DbCreator.DB_BOOKPASS_BOOKDAYPASS + " = " + bookDayPass.id, null, null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            bookPasses.add(BookPass.createFromCursor(cursor));
            cursor.moveToNext();
        }
        cursor.close();
        return bookPasses;
    }

    private void deleteBookDay(long id) {
        // Deletes by row id; used for expired rows found during reads.
        db.delete(DbCreator.BOOKDAY_TABLE, DbCreator.DB_ID + " = " + id, null);
    }
    
    /**
     * delete a bookday from a prechoice. If the bookday matching dayOffset is not in DB nothing happens
     */
    public void deleteBookDay(PreChoice preChoice, int dayOffset) {
        // This matches on the same offset and prechoice pair as getBookDay, so every day row with
        // that pair is removed.
        db.delete(DbCreator.BOOKDAY_TABLE, DbCreator.DB_BOOKDAY_DAY_OFFSET + " = " + dayOffset + 
                " and " + DbCreator.DB_BOOKDAY_PRECHOICE + " = " + preChoice.id, null);
    }
    
    public void deleteAll() {
        // Clears only the day table.
        db.delete(DbCreator.BOOKDAY_TABLE, null, null);
    }
}
