/*
 * Callbacks from BookDayOneDayView: actionDown and actionUp receive every touch down and up, while
 * clickedPass receives only a click on a pass.
 */
package com.ixretra.visionmobile.view.utility;

import com.ixretra.visionmobile.model.BookPass;

public interface ClickablePassInterface {
	public void clickedPass(BookPass bp, BookDayOneDayView clickedDay);

	public void switchMonthToWeek(int dayOffset);

	public void actionDown(float x, float y);

	public void actionUp(float x, float y);
}
