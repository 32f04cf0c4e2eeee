/*
 * A TextView that shows the time left until endTime as HH:mm:ss, dropping the hours when they are
 * zero. setEndTime must be called first because it creates the formatter; each updateText
 * recomputes the value from the current clock.
 */
package com.ixretra.visionmobile.view.utility;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class TextViewCountDown extends TextView {

	

	private SimpleDateFormat formatter;
	/**
	 * Target moment in epoch millis.
	 */
	private long endTime;

	public TextViewCountDown(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public TextViewCountDown(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TextViewCountDown(Context context) {
		super(context);
	}
	
	public void updateText(){
		setText(getTimeLeft());
	}
	
	private String getTimeLeft() {
		 Calendar now=Calendar.getInstance();
		 now.setTime(new Date());
		 Calendar end=Calendar.getInstance();
		 end.setTimeInMillis(endTime);
		 // The remaining millis are formatted as a UTC time of day, so the display wraps after 24
		 // hours and is clamped to 0 once the target has passed. For example, 3903000 ms gives
		 // "01:05:03", while 249000 ms gives "00:04:09", trimmed to "04:09".
		 String time=formatter.format(new Date(Math.max(0, end.getTimeInMillis()-now.getTimeInMillis())));
		 if(time.startsWith("00:"))
			 time=time.substring(3);
		 return time;
		}
	
	public void setEndTime(long endTime){
		formatter=new SimpleDateFormat("HH:mm:ss");
		// UTC keeps the device's zone offset from being added to the duration.
		formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
		this.endTime=endTime;
		setText(getTimeLeft());
	}

}
