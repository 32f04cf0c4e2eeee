package com.ixretra.visionmobile.view.utility;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.ixretra.visionmobile.model.BookDay;
import com.ixretra.visionmobile.model.BookPass;
import com.ixretra.visionmobile.utility.SVar;
import com.ixretra.visionmobile.view.fragment.BookFragment;

/**
 * The passes of one day, drawn from top to bottom between start and end. A column of the week or a cell of the
 * month. Without a start and end (the month) the window is the day's own first start to last end.
 */
public class BookDayOneDayView extends View {
	private static final int PASS_MIN_HEIGHT = 30; // dp of the shortest pass in the week
	private static final int PASS_MARGIN = 2; // dp around a pass

	private BookDay bookDay;
	private int dayOffset;
	private BookFragment.Mode mode = BookFragment.Mode.WEEK;
	private ClickablePassInterface clickablePassInterface;
	private long start;
	private long end;

	private boolean clickedDown = false;
	private int pressedIndex = -1;
	private float downX;

	private Paint fill;
	private Paint edge;
	private float density;

	public BookDayOneDayView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public BookDayOneDayView(Context context) {
		super(context);
		init();
	}

	private void init() {
		density = getResources().getDisplayMetrics().density;

		fill = new Paint();
		fill.setStyle(Paint.Style.FILL);
		fill.setFlags(Paint.ANTI_ALIAS_FLAG);

		edge = new Paint();
		edge.setStyle(Paint.Style.STROKE);
		edge.setStrokeWidth(density * 1);
		edge.setFlags(Paint.ANTI_ALIAS_FLAG);
	}

	/**
	 * The place of a time in a window: its share of the window times the height. BookDayTimeTable and
	 * BookDayTimeLine place their times the same way.
	 */
	static float getTimePos(long time, long start, long end, int height) {
		return (float) (time - start) * height / (end - start);
	}

	public void setDayOffset(int dayOffset) {
		this.dayOffset = dayOffset;
	}

	public int getDayOffset() {
		return dayOffset;
	}

	public void setMode(BookFragment.Mode mode) {
		this.mode = mode;
	}

	public void setClickablePassInterface(ClickablePassInterface clickablePassInterface) {
		this.clickablePassInterface = clickablePassInterface;
	}

	/** A null day clears the view and its window. */
	public void setBookDay(BookDay bookDay) {
		this.bookDay = bookDay;
		if (bookDay == null) {
			start = 0;
			end = 0;
		}
	}

	public BookDay getBookDay() {
		return bookDay;
	}

	public boolean isSet() {
		return bookDay != null;
	}

	public void setStart(long start) {
		this.start = start;
	}

	public void setEnd(long end) {
		this.end = end;
	}

	private boolean hasPasses() {
		return bookDay != null && bookDay.amountOfPasses() > 0;
	}

	private long getWindowStart() {
		if (start < end) {
			return start;
		}
		return bookDay.getFirstPassAtIndex(0).start;
	}

	private long getWindowEnd() {
		if (start < end) {
			return end;
		}
		return bookDay.getFirstPassAtIndex(bookDay.amountOfPasses() - 1).end;
	}

	private float getY(long time) {
		return getTimePos(time, getWindowStart(), getWindowEnd(), getHeight());
	}

	/**
	 * @return the height the view needs for its shortest pass to get PASS_MIN_HEIGHT dp, 0 without passes
	 */
	public float getMinimumHeightBd() {
		if (!hasPasses()) {
			return 0;
		}
		long shortest = Long.MAX_VALUE;
		for (int i = 0; i < bookDay.amountOfPasses(); i++) {
			BookPass bp = bookDay.getFirstPassAtIndex(i);
			shortest = Math.min(shortest, bp.end - bp.start);
		}
		if (shortest <= 0) {
			return 0;
		}
		return (float) (getWindowEnd() - getWindowStart()) / shortest * PASS_MIN_HEIGHT * density;
	}

	/** The ScrollView has taken the touch: the coming up is no click. */
	public void overrideClickedDown() {
		clickedDown = false;
		pressedIndex = -1;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (!hasPasses()) {
			return;
		}
		float margin = PASS_MARGIN * density;
		for (int i = 0; i < bookDay.amountOfPasses(); i++) {
			BookPass bp = bookDay.getFirstPassAtIndex(i);
			setPassColors(i);
			float top = getY(bp.start) + margin / 2;
			float bottom = getY(bp.end) - margin / 2;
			canvas.drawRect(margin, top, getWidth() - margin, bottom, fill);
			canvas.drawRect(margin, top, getWidth() - margin, bottom, edge);
		}
	}

	private void setPassColors(int passIndex) {
		if (passIndex == pressedIndex) {
			fill.setColor(SVar.passClicked);
			edge.setColor(SVar.greyEdge);
		} else if (!bookDay.getPassBookable(passIndex)) {
			fill.setColor(SVar.greyEarth);
			edge.setColor(SVar.greyEarthEdge);
		} else if (!bookDay.getPassFree(passIndex)) {
			fill.setColor(SVar.redFire);
			edge.setColor(SVar.redFireEdge);
		} else if (bookDay.isSomethingBooked(passIndex)) {
			fill.setColor(SVar.yellowWind);
			edge.setColor(SVar.yellowWindEdge);
		} else {
			fill.setColor(SVar.greenWind);
			edge.setColor(SVar.greenWindEdge);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			clickedDown = true;
			downX = event.getX();
			pressedIndex = -1;
			if (mode == BookFragment.Mode.WEEK) {
				int i = getPassIndexAt(event.getY());
				if (i != -1 && getClickablePass(i) != null) {
					pressedIndex = i;
				}
			}
			invalidate();
			if (clickablePassInterface != null) {
				clickablePassInterface.actionDown(event.getX(), event.getY());
			}
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			if (clickablePassInterface != null) {
				clickablePassInterface.actionUp(event.getX(), event.getY());
				if (clickedDown && Math.abs(event.getX() - downX) < SVar.SWIPE_MIN_X) {
					BookPass bp = getClickedPass(event.getX(), event.getY());
					if (bp != null) {
						clickablePassInterface.clickedPass(bp, this);
					}
				}
			}
			overrideClickedDown();
			invalidate();
		} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
			overrideClickedDown();
			invalidate();
		}
		return true;
	}

	/**
	 * Week: the pressed pass when the finger comes up on it. Month: a day of several passes gives its first pass (to
	 * open its week), a day of one pass that pass when it can be booked.
	 */
	private BookPass getClickedPass(float x, float y) {
		if (mode == BookFragment.Mode.WEEK) {
			if (pressedIndex != -1 && getPassIndexAt(y) == pressedIndex) {
				return getClickablePass(pressedIndex);
			}
		} else if (hasPasses() && x >= 0 && x <= getWidth() && y >= 0 && y <= getHeight()) {
			if (bookDay.amountOfPasses() > 1) {
				return bookDay.getFirstPassAtIndex(0);
			}
			return getClickablePass(0);
		}
		return null;
	}

	private int getPassIndexAt(float y) {
		if (!hasPasses()) {
			return -1;
		}
		for (int i = 0; i < bookDay.amountOfPasses(); i++) {
			BookPass bp = bookDay.getFirstPassAtIndex(i);
			if (y >= getY(bp.start) && y < getY(bp.end)) {
				return i;
			}
		}
		return -1;
	}

	/** @return the pass at this index of the first column where it is free and bookable, null when there is none */
	private BookPass getClickablePass(int passIndex) {
		for (int column = 0; column < bookDay.dayPasses.size(); column++) {
			BookPass bp = bookDay.dayPasses.get(column).passes.get(passIndex);
			if (bp.free && bp.bookable) {
				return bp;
			}
		}
		return null;
	}
}
