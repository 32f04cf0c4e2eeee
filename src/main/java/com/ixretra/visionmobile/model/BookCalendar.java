package com.ixretra.visionmobile.model;

import android.util.Log;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Days are added through addBookDay so each one gets its back-link; the PreChoice is held weakly
 * and may disappear.
 */
public class BookCalendar {
    private static final String TAG = "BookCalendar";
    private WeakReference<PreChoice> parent;
    
    public ArrayList<BookDay> days = new ArrayList<BookDay>();

    public void setParent(PreChoice pc) {
        this.parent = new WeakReference<PreChoice>(pc);
    }

    public PreChoice getParent() {
        // Returns null once the PreChoice is collected, and throws NullPointerException if
        // setParent was never called.
        return parent.get();
    }
    
    public void addBookDay(BookDay bookDay){
        days.add(bookDay);
        bookDay.setParent(this);
    }

    //return miliseconds on this day, takes pass time in the format 'HH:mm' and returns a long that can be used with the date
    //if timeIsOnNextDay is set to true you need to check if pass time is 24:00 or 00:00 then it will be on next day
    public static long convertPasstimeToLong(long date, String hhmm, boolean timeIsOnNextDay) {
        long nextDay = 0;
        long outputLong = 0;
        SimpleDateFormat df = new SimpleDateFormat("HH:mm");
        try {
            Date convertedDate = new Date(date);
            Date parsedTime = df.parse(hhmm);

            if(timeIsOnNextDay){
            	//if the time is '24:00' we need to add one day
            	if(hhmm.charAt(0) == '2' && hhmm.charAt(1) == '4'){
            		// 24*60*60*1000 = 86,400,000 ms, which still fits in an int. Only "24:00" or
            		// "00:00" with timeIsOnNextDay set move the result to the next day.
            		nextDay = 1*24*60*60*1000;
            	}
            	
            	//if the time is '00:00' we need to add one day
            	if(hhmm.charAt(0) == '0' && hhmm.charAt(1) == '0'){
            		nextDay = 1*24*60*60*1000;
            	}
            	
            }
            
            
            // Only hours and minutes are replaced in the default time zone; the date, seconds and
            // milliseconds of the input are kept. A lenient "24:00" parses as hour 0, so the extra
            // day comes only from nextDay.
            convertedDate.setHours(parsedTime.getHours());
            convertedDate.setMinutes(parsedTime.getMinutes());

            outputLong = convertedDate.getTime() + nextDay;
            
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Stays 0 when the time string cannot be parsed.
        return outputLong;
    }

    public static long getOffsetTime(int offsetDays){
    	// The product becomes long only at the final 1000L, so offsetDays*86400 must still fit in
    	// an int. For example, 3 days gives 259,200,000.
    	long offsetTime = offsetDays * 24*60*60*1000L;
    	Log.d(TAG, "getOffsetTime: " + offsetTime);
    	return offsetTime;
    }


}
