package com.ixretra.visionmobile.utility;

import android.content.Context;
import android.util.Log;

import com.ixretra.visionmobile.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * handles the calendar stuff and conversions
 */
public class TimeHandling {
	
	private static final String TAG = "TimeHandling";

	/**
	 * TIMEFORMAT: "yyyy-MM-dd'T'HH:mm:ss" is a combination of date (yyyy-MM-dd) and time (HH:mm:ss)
	 * calendars base is Calendar class from Java
	 * @return time in millis, 0 if the string could not be parsed
	 */
	public static long SystemTimeStringToLong(String time) {
		// A new formatter per call, as SimpleDateFormat is not thread-safe; it parses in the
		// default time zone.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		long ret = 0;
		try {
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(format.parse(time));
			ret = calendar.getTimeInMillis();
			Log.i(TAG, "SystemTimeStringToLong: Time: "+time+" ret: "+ret);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	
	/**
	 * function for making Calendar time as string, from long to string in system time format
	 * @param time time
	 * @return string!
	 */
	public static String SystemTimeLongToString(long time) {
		// Formats in the default time zone, so a round trip through SystemTimeStringToLong returns
		// the same time, with milliseconds dropped.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		Date date = new Date(time);
		Log.i(TAG, " SystemTimeLongToString: time: "+time);
		return format.format(date);
	}

    /**
     * Convert a long to readable HH:mm with SimpleDateFormat which formats the date according to time zone
     * @param time {@link long}
     * @return returns a string with "HH:mm"
     */
    public static String LongToHHMM(long time)
    {
        SimpleDateFormat df = new SimpleDateFormat("HH:mm");
        Date date = new Date(time);
        Log.i(TAG, "LongToHHMM: date:"+date);
        return df.format(date);
    }

	/**
	 * Takes a string of hour and minute format and convert it to integers hour and minute
	 * @param str string to convert into integers
	 * @return a {@link int[]} of hour and minute in integers
	 */
	public static int[] HHMMtoInts(String str) {
		// Expects "HH:mm", e.g. "07:05" gives {7, 5}; fewer than two parts throws
		// ArrayIndexOutOfBoundsException, and non-digits throw NumberFormatException.
		String[] parts = str.split(":");
		int[] val = {Integer.valueOf(parts[0]),Integer.valueOf(parts[1])};
		Log.i(TAG, "HHMMtoInts: values:"+val);
	    return val;
	}
	/**
	 * Takes a long containing time and convert it to hour and minute
	 * @param time long to convert into integers
	 * @return a {@link int[]} of hour and minute in integers
     */
    public static int[] longToInts(long time) {
        // Uses the local time zone, so the result is the local hour and minute of the instant.
        SimpleDateFormat df = new SimpleDateFormat("HH:mm");
        String hhmm = df.format(new Date(time));
        return HHMMtoInts(hhmm);
    }
    
    /**
     * Get the weekday name
     * @param day index 1-7  => mon to sun
     * @return out string with text value
     */
    public static String getWeekday(int day, Context ctx) {
    	String str;
    	// Any value outside 1 to 6, including 0 and 7, yields Sunday.
    	if (day == 1){
			str = ctx.getString(R.string.monday);
    	} else if (day == 2){
			str = ctx.getString(R.string.tuesday);
		}else if (day == 3){
			str = ctx.getString(R.string.wednesday);
		}else if (day == 4){
			str = ctx.getString(R.string.thursday);
		}else if (day == 5){
			str = ctx.getString(R.string.friday);
		}else if (day == 6){
			str = ctx.getString(R.string.saturday);
		}else {
			str = ctx.getString(R.string.sunday);
		}
    	return str;
    }

    /**
     * Get month name
     * @param month index 0-11 => jan to dec
     * @return out string with text value
     */
    public static String getMonth(int month, Context ctx) {
        String str;
        // Numbered like Calendar.MONTH; any value outside 0 to 10 yields December.
        if (month == 0){
			str = ctx.getString(R.string.januaryShort);
        }else if (month == 1){
			str = ctx.getString(R.string.februaryShort);
		}else if (month == 2){
			str = ctx.getString(R.string.marchShort);
		}else if (month == 3){
			str = ctx.getString(R.string.aprilShort);
		}else if (month == 4){
			str = ctx.getString(R.string.mayShort);
		}else if (month == 5){
			str = ctx.getString(R.string.juneShort);
		}else if (month == 6){
			str = ctx.getString(R.string.julyShort);
		}else if (month == 7){
			str = ctx.getString(R.string.augustShort);
		}else if (month == 8){
			str = ctx.getString(R.string.septemberShort);
		}else if (month == 9){
			str = ctx.getString(R.string.octoberShort);
		}else if (month == 10){
			str = ctx.getString(R.string.novemberShort);
		}else{
			str = ctx.getString(R.string.decemberShort);
		}
        return str;
    }

    /**
     * Calculate how far in the future the day is
     * @param startTime long of time, counted from the start of its day
     * @param helpToDayTime long of time
     * @return number of days to helpToDay
     */
    public static int dayOffset(long startTime, long helpToDayTime) {
        int r = 0;
        // Cuts startTime to local midnight: the first 11 characters are "yyyy-MM-ddT", so
        // "2014-09-17T10:30:00" becomes "2014-09-17T00:00:00".
        startTime = SystemTimeStringToLong(SystemTimeLongToString(startTime).substring(0, 11) + "00:00:00");
        if (startTime < helpToDayTime)
        {
            // Counts whole 24-hour steps from that midnight, e.g. midnight of the 17th and a
            // target on the 19th at 05:00 give 2.
            while( ((r+1)*86400000l + startTime) <= helpToDayTime)
            {
                r++;
            }
        }
        else
        {
            // Steps back until midnight plus r days is at or before the target, e.g. a target on
            // the 16th at 18:00 gives -1; the same midnight gives 0.
            while( (r*86400000l + startTime) > helpToDayTime)
            {
                r--;
            }
        }
        return r;
	}
}
