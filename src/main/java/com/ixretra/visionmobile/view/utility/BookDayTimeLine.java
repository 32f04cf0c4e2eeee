/*
 * Draws a horizontal line at the current time of day within the start-to-end window, using
 * BookDayOneDayView.getTimePos so that the line matches the pass rectangles drawn with the same
 * window. The line moves only when onDraw runs again.
 */
package com.ixretra.visionmobile.view.utility;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.ixretra.visionmobile.utility.SVar;

import java.util.Calendar;

/**
 * A line at the time of day of now, placed between start and end.
 */
public class BookDayTimeLine extends View {
	private long start;
	private long end;
	private Paint line;

	public BookDayTimeLine(Context context, AttributeSet attrs) {
		super(context, attrs);
		line = new Paint();
		line.setColor(SVar.blue);
		line.setStrokeWidth(getResources().getDisplayMetrics().density * 2);
	}

	public void setStart(long start) {
		this.start = start;
	}

	public void setEnd(long end) {
		this.end = end;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// An unset window (both 0) draws nothing, and this also avoids dividing by zero in
		// getTimePos.
		if (start >= end) {
			return;
		}
		// the time of day of now on the window's day
		Calendar now = Calendar.getInstance();
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(start);
		cal.set(Calendar.HOUR_OF_DAY, now.get(Calendar.HOUR_OF_DAY));
		cal.set(Calendar.MINUTE, now.get(Calendar.MINUTE));
		cal.set(Calendar.SECOND, now.get(Calendar.SECOND));
		cal.set(Calendar.MILLISECOND, now.get(Calendar.MILLISECOND));
		// This handles windows that cross midnight: with a start at 22:00 and now at 01:00, the
		// same day's 01:00 lies before start, so it moves to the next day.
		if (cal.getTimeInMillis() < start) {
			cal.add(Calendar.DATE, 1);
		}
		// When now falls after the window, no line is drawn.
		if (cal.getTimeInMillis() > end) {
			return;
		}
		float y = BookDayOneDayView.getTimePos(cal.getTimeInMillis(), start, end, getHeight());
		canvas.drawLine(0, y, getWidth(), y, line);
	}
}
