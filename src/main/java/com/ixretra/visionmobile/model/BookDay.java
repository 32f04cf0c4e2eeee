/*
 * Models one day of bookable time as a grid: each BookDayPass is a column and each BookPass inside
 * it a row, and rows at the same position across columns describe the same time slot. Times are
 * read from the first column, while the bookable, free and booked queries scan every column at a
 * given row. The add methods set weak back-references, which the database helpers follow to fetch
 * parent ids. Days order by dayOffset, and createFakeCopy builds a shifted day with fresh flags.
 */
package com.ixretra.visionmobile.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.ixretra.visionmobile.db.DbCreator;
import com.ixretra.visionmobile.exceptions.ZeroPassesException;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class BookDay implements Comparable<BookDay>{
    private static final String TAG = "BookDay";
    /**
     * Weak, so the calendar can be collected; getParent then returns null, and it throws
     * NullPointerException if setParent was never called.
     */
    private WeakReference<BookCalendar> parent;
    
    public long id;
    public long dayOffset;
    public ArrayList<BookDayPass> dayPasses;
    public BookDay(long dayOffset){
        this.dayOffset = dayOffset;
        dayPasses = new ArrayList<BookDayPass>();
    }
    
    /**
     * The copy's dayOffset is the given day count itself, not added to this day's offset. Every
     * pass time moves by a fixed 86400000 ms per day, so n = 2 adds 172800000 ms, and ids stay 0.
     */
    public BookDay createFakeCopy(int numberOfDaysInTheFuture) {
    	BookDay copy = new BookDay(numberOfDaysInTheFuture);
        
        for(int bookDayPassNo = 0; bookDayPassNo < this.dayPasses.size(); bookDayPassNo++){
        	BookDayPass copyBookDayPass = new BookDayPass(this.dayPasses.get(bookDayPassNo).index);
        	
        	for(int bookPassNo = 0;bookPassNo < this.dayPasses.get(bookDayPassNo).passes.size(); bookPassNo++ ){
        		BookPass oldBookPass = this.dayPasses.get(bookDayPassNo).passes.get(bookPassNo);
        		BookPass copyBookPass = new BookPass(oldBookPass.index);
        		copyBookPass.start = oldBookPass.start + 86400000L * numberOfDaysInTheFuture;
        		copyBookPass.end = oldBookPass.end + 86400000L * numberOfDaysInTheFuture;
        		
        		// Every copied pass is marked bookable and not free, whatever the source flags
        		// were.
        		copyBookPass.bookable = true;
        		copyBookPass.free = false;
        		
            	copyBookDayPass.addBookPass(copyBookPass);
        	}
        	copy.addBookDayPass(copyBookDayPass);
        }
    	return copy;
    }
    
    public void addBookDayPass(BookDayPass dayPass){
        dayPasses.add(dayPass);
        dayPass.setParent(this);
    }

    public void setParent(BookCalendar cal) {
        this.parent = new WeakReference<BookCalendar>(cal);
    }

    public BookCalendar getParent() {
        return parent.get();
    }

    /**
     * Counts rows in the first column only, so all columns are expected to be the same length;
     * returns 0 when there are no columns.
     */
    public int amountOfPasses(){
        if(dayPasses.size() == 0) return 0;
        return dayPasses.get(0).passes.size();
    }
    
    
	/**
	 * Reads the first column's first pass; a column with no passes yields 0 rather than an
	 * exception.
	 */
	public long getDayStart() throws ZeroPassesException {
		if(dayPasses.size() == 0){
            throw new ZeroPassesException("zero passes");
        }
        return dayPasses.get(0).getDayStartTime();
	}
	
    public long getDayEnd() throws ZeroPassesException {
		if(dayPasses.size() == 0){
            throw new ZeroPassesException("zero passes");
        }
        return dayPasses.get(0).getDayEndTime();
	}
    
    /**
     * Only the first column is consulted; a passIndex outside its rows throws
     * IndexOutOfBoundsException.
     */
    public long getPassStart(int passIndex) throws ZeroPassesException{
        if(dayPasses.size() == 0){
            throw new ZeroPassesException("zero passes");
        }
        return dayPasses.get(0).passes.get(passIndex).start;
    }
    
    public long getPassEnd(int passIndex) throws ZeroPassesException{
        if(dayPasses.size() == 0){
            throw new ZeroPassesException("zero passes");
        }
        return dayPasses.get(0).passes.get(passIndex).end;
    }

    /**
     * True if any column is bookable at this row and false when there are no columns; every column
     * must have a pass at passIndex.
     */
    public boolean getPassBookable(int passIndex) {
        boolean bookable = false;
        //loop over the columns
        for(int columnNo = 0; columnNo < dayPasses.size(); columnNo++){
            //if the column is bookable, break and tell our parent
            if(dayPasses.get(columnNo).passes.get(passIndex).bookable){
                bookable = true;
                break;
            }
        }
        return bookable;
    }
    
    /**
     * A pass that is not free counts as booked, so one occupied column marks the whole row.
     */
    public boolean isSomethingBooked(int passIndex) {
        boolean booked = false;
        for (int columnNo = 0; columnNo < dayPasses.size(); columnNo++) {     
            if (!dayPasses.get(columnNo).passes.get(passIndex).free) {
                booked = true;
                break;
            }
        }
        return booked;
    }

    public boolean getPassFree(int passIndex) {
        boolean free = false;
        //loop over the columns
        for(int columnNo = 0; columnNo < dayPasses.size(); columnNo++){
            //if the column is free, break
            if(dayPasses.get(columnNo).passes.get(passIndex).free){
                free = true;
                break;
            }
        }
        return free;
    }

    /**
     * Skips columns too short to have this row and returns null if none has it.
     */
    public BookPass getFirstPassAtIndex(int passIndex) {
        BookPass outputPass = null;
        //loop over the columns
        for(int columnNo = 0; columnNo < dayPasses.size(); columnNo++){
            if(dayPasses.get(columnNo).passes.size() > passIndex){
                return dayPasses.get(columnNo).passes.get(passIndex);
            }
        }
        return outputPass;
    }
    
    /**
     * Will return the first free unbooked pass you can find on this day.
     * Iteration is row-wise, over the passes from this day.
     * The returned pass will be free and bookable.
     */
    public BookPass getFreeUnbookedPass() {

        // Rows are tried in order. For example, if row 0 is booked in some column and row 1 is
        // free in all columns and bookable in at least one, the pass at row 1 of the first column
        // is returned.
        for (int passNumber = 0; passNumber < amountOfPasses(); passNumber++) {
            boolean isBooked = isSomethingBooked(passNumber);
            boolean isBookable = getPassBookable(passNumber);
            
            if (!isBooked && isBookable) {
                return getFirstPassAtIndex(passNumber);
            } 
        }
        
        return null;
    }

    @Deprecated
    public static BookDay createFromWebData(long dayOffset, ArrayList<Long> passStarts, ArrayList<Long> passEnds, ArrayList<Boolean> passFrees, ArrayList<Boolean> passBookables) {
        // The input is flat: starts, ends and bookables hold one value per row, while frees holds
        // one value per row and column. With 3 starts and 6 frees there are 2 columns, and with no
        // starts the day has no columns.
        int nPassesPerDay = passStarts.size();
        int nDayPasses = 0;
        //when all arrays are appended, the free/bookable one is the 'largest'
        if(nPassesPerDay != 0){
            nDayPasses = passFrees.size()/nPassesPerDay;
        }

        //the BookDay we want to create
        BookDay outputBookDay = new BookDay(dayOffset);

        //dayPass = 'columns' of passes
        for (int dayPassIndex = 0; dayPassIndex < nDayPasses; dayPassIndex++) {
            //create one column
            BookDayPass outputBookDayPass = new BookDayPass(dayPassIndex);

                //the pass we want to create
                for(int passIndex = 0; passIndex < nPassesPerDay; passIndex++){
                    BookPass outputBookPass = new BookPass(passIndex);
                    outputBookPass.start = passStarts.get(passIndex);
                    outputBookPass.end = passEnds.get(passIndex);
                    // Bookable is shared by all columns of a row, while free is read row-major:
                    // with 2 columns, row 1 column 0 reads index 2.
                    outputBookPass.bookable = passBookables.get(passIndex);
                    //getting free from the last array
                    outputBookPass.free = passFrees.get(passIndex*nDayPasses + dayPassIndex);

                    outputBookDayPass.addBookPass(outputBookPass);
                }

                outputBookDay.addBookDayPass(outputBookDayPass);
        }

        return outputBookDay;
    }

    /**
     * Needs both the parent calendar and its PreChoice to be reachable; the row stays valid for
     * 6000 ms (100*60) after now.
     */
    public void addToContentValues(ContentValues values) {
        values.put(DbCreator.DB_BOOKDAY_DAY_OFFSET, dayOffset);
        values.put(DbCreator.DB_BOOKDAY_PRECHOICE, this.parent.get().getParent().id);
        values.put(DbCreator.DB_VALID_TO, System.currentTimeMillis() + 100*60);
    }

    /**
     * Column 0 holds the id and column 1 the offset; the returned day has no columns until passes
     * are added.
     */
    public static BookDay createFromCursor(Cursor cursor) {
        BookDay out = new BookDay(cursor.getLong(1));
        out.id = cursor.getLong(0);
        return out;
    }

    public void printToLog() {
        for(int i = 0; i < dayPasses.size() ; i++){
            dayPasses.get(i).printToLog();
        }
        
    }

    /**
     * Orders days ascending by dayOffset, which Collections.sort in BookDayMultiple relies on.
     */
    @Override
    public int compareTo(BookDay another) {
        if (dayOffset > another.dayOffset) {
            return 1;
        }
        if (dayOffset < another.dayOffset) {
            return -1;
        }
        return 0;
    }

    

}
