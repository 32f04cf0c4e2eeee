/*
 * Draws right-aligned HH:mm labels near the right edge, each placed by getTimePos with the same
 * window as the pass views, so each label lines up with the top of its pass. The formatter uses
 * the default time zone and locale.
 */
package com.ixretra.visionmobile.view.utility;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.ixretra.visionmobile.utility.SVar;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The HH:mm of each pass start (and day end) of the week, at its place between start and end.
 */
public class BookDayTimeTable extends View {
	private static final int TEXT_SIZE = 12;

	private long start;
	private long end;
	private long[] startTimes;
	private SimpleDateFormat formatter;
	private Paint text;
	private float density;

	public BookDayTimeTable(Context context, AttributeSet attrs) {
		super(context, attrs);
		density = getResources().getDisplayMetrics().density;
		formatter = new SimpleDateFormat("HH:mm");

		text = new Paint();
		text.setColor(SVar.black);
		text.setTextSize(density * TEXT_SIZE);
		text.setTextAlign(Paint.Align.RIGHT);
		text.setFlags(Paint.ANTI_ALIAS_FLAG);
	}

	public void setStart(long start) {
		this.start = start;
	}

	public void setEnd(long end) {
		this.end = end;
	}

	public void setStartTimes(long[] startTimes) {
		this.startTimes = startTimes;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Nothing is drawn until the times and a non-empty window are set.
		if (startTimes == null || start >= end) {
			return;
		}
		for (int i = 0; i < startTimes.length; i++) {
			float y = BookDayOneDayView.getTimePos(startTimes[i], start, end, getHeight());
			// centre the text on its place, but keep it inside the view
			float baseLine = y + text.getTextSize() / 3;
			baseLine = Math.max(text.getTextSize(), Math.min(baseLine, getHeight() - text.descent()));
			// The x position is the right edge minus 2 dp, since the text is aligned right.
			canvas.drawText(formatter.format(new Date(startTimes[i])), getWidth() - 2 * density, baseLine, text);
		}
	}
}
