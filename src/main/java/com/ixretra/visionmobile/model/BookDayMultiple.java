/*
 * Collects several BookDay objects, kept sorted by dayOffset, and maps their times onto one
 * reference day, the first in the list, so that times of day can be compared across dates.
 * normalizeTimeNeg shifts a time by whole calendar days from its own day to the reference day, and
 * the range and start-time methods work on these shifted values. Days with no columns throw
 * ZeroPassesException inside the loops and are skipped.
 */
package com.ixretra.visionmobile.model;

import com.ixretra.visionmobile.exceptions.ZeroPassesException;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

public class BookDayMultiple {
    public ArrayList<BookDay> days;

    public BookDayMultiple(){
        days = new ArrayList<BookDay>();
    }
    
    /**
     * Re-sorting on each add keeps days.get(0) at the lowest offset, which both normalize methods
     * use as the reference.
     */
    public void addDay(BookDay day){
        days.add(day);
        Collections.sort(days);
    }

    public void clear(){
        days.clear();
    }

    /**
     * 0 doubles as "not yet set", so the first normalized start is always taken; with no days, or
     * only empty ones, the result is 0.
     */
    public long getStartTime(){
        long epochTime = 0;
        for (int dayNo = 0; dayNo < this.days.size(); dayNo++) {
            try {
                long tempStart = normalizeTimeNeg(this.days.get(dayNo).getDayStart(), this.days.get(dayNo));
                if (tempStart < epochTime || epochTime == 0) {
                    epochTime = tempStart;
                }
            } catch (ZeroPassesException ex) {
            }
            
        }
        return epochTime;
    }
    
    /**
     * Uses the same scheme as getStartTime but keeps the latest normalized day end.
     */
    public long getEndTime(){
        long epochTime = 0;
        for (int dayNo = 0; dayNo < this.days.size(); dayNo++) {
            try {
                long tempEnd = normalizeTimeNeg(this.days.get(dayNo).getDayEnd(), this.days.get(dayNo));
                if (tempEnd > epochTime || epochTime == 0) {
                    epochTime = tempEnd;
                }
            } catch (ZeroPassesException ex) {
            }
        }
        return epochTime;
    }
    
    /**
     * 
     * @return array with all distinct pass start times of all days, normalized to the first day,
     * followed by the distinct end times of the last pass of each day.
     */
    public long[] getAllStartTimes(){
        ArrayList<Long> outputArray = new ArrayList<Long>();
        for (int dayNo = 0; dayNo < this.days.size(); dayNo++) {
            for (int passNo = 0; passNo < this.days.get(dayNo).amountOfPasses(); passNo++) {
                try {
                    long tempStart = normalizeTimeNeg(this.days.get(dayNo).getPassStart(passNo), this.days.get(dayNo));
                    boolean found = false;
                    int size =  outputArray.size();
                    for (int i = 0; i < size; i++) {
                        // tempStart is a primitive long, so the stored Long is unboxed and
                        // compared by value; the list keeps first-seen order and is not sorted.
                        if (outputArray.get(i) == tempStart) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        outputArray.add(tempStart);
                    }
                } catch (ZeroPassesException ex) {
                }
            }
        }

        //additional column to get ending 
        // loop over the days
        for (int dayNo = 0; dayNo < this.days.size(); dayNo++) {
            try {
                //take pass at first column at last pass (the ending column)
                long tempEnd = normalizeTimeNeg(this.days.get(dayNo).getPassEnd(this.days.get(dayNo).amountOfPasses() - 1), this.days.get(dayNo));
                //loop over all passes and check if it is present
                boolean found = false;
                int size =  outputArray.size();
                for (int i = 0; i < size; i++) {
                    if (outputArray.get(i) == tempEnd) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    outputArray.add(tempEnd);
                }
            } catch (ZeroPassesException ex) {

            }
        }

        long[] output = new long[outputArray.size()];
        for(int i = 0; i < outputArray.size();i++){
            output[i] = outputArray.get(i);
        }
        return output;
    }
    
    
    public int size() {
        return days.size();
    }
    
    /**
     * Moves the time by the reference offset minus the day offset, in calendar days, through
     * Calendar.add, keeping the local clock time. With reference offset 2 and day offset 5,
     * dayMove is -3 and the time lands three days earlier.
     */
    public long normalizeTimeNeg(long time, BookDay inputDay){
        int dayMove = (int)(days.get(0).dayOffset - inputDay.dayOffset);
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        cal.add(Calendar.DATE, dayMove);
        
        return cal.getTimeInMillis();
    }

    /**
     * Inverse of normalizeTimeNeg: with the same offsets, dayMove is +3.
     */
    public long normalizeTimePos(long time, BookDay inputDay) {
        int dayMove = (int)(inputDay.dayOffset - days.get(0).dayOffset);
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        cal.add(Calendar.DATE, dayMove);
        
        return cal.getTimeInMillis();
    }

}
