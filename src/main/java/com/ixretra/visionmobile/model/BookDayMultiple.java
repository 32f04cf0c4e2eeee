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
    
    public void addDay(BookDay day){
        days.add(day);
        Collections.sort(days);
    }

    public void clear(){
        days.clear();
    }

    public long getStartTime(){
        long epochTime = 0;
        for (int days = 0; days < this.days.size(); days++) {
            try {
                long tempStart = normalizeTimeNeg(this.days.get(days).getDayStart(), this.days.get(days));
                if (tempStart < epochTime || epochTime == 0) {
                    epochTime = tempStart;
                }
            } catch (ZeroPassesException ex) {
            }
            
        }
        return epochTime;
    }
    
    public long getEndTime(){
        long epochTime = 0;
        for (int days = 0; days < this.days.size(); days++) {
            try {
                long tempStart = normalizeTimeNeg(this.days.get(days).getDayEnd(), this.days.get(days));
                if (tempStart > epochTime || epochTime == 0) {
                    epochTime = tempStart;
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
        for (int days = 0; days < this.days.size(); days++) {
            for (int passNo = 0; passNo < this.days.get(days).amountOfPasses(); passNo++) {
                try {
                    long tempStart = normalizeTimeNeg(this.days.get(days).getPassStart(passNo), this.days.get(days));
                    boolean found = false;
                    int size =  outputArray.size();
                    for (int i = 0; i < size; i++) {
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
        for (int days = 0; days < this.days.size(); days++) {
            try {
                //take pass at first column at last pass (the ending column)
                long tempEnd = normalizeTimeNeg(this.days.get(days).getPassEnd(this.days.get(days).amountOfPasses() - 1), this.days.get(days));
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
    
    public long normalizeTimeNeg(long time, BookDay inputDay){
        int dayMove = (int)(days.get(0).dayOffset - inputDay.dayOffset);
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        cal.add(Calendar.DATE, dayMove);
        
        return cal.getTimeInMillis();
    }

    public long normalizeTimePos(long time, BookDay inputDay) {
        int dayMove = (int)(inputDay.dayOffset - days.get(0).dayOffset);
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        cal.add(Calendar.DATE, dayMove);
        
        return cal.getTimeInMillis();
    }

}
