/*
 * Runs the Splashscreen activity under Robolectric with one stored panel and two calendar rows,
 * one expired a minute ago and one valid for another hour. Once the activity moves on to
 * LoginActivity, it checks that the panels are gone and only the future calendar row is left.
 */
package com.ixretra.visionmobile;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.DatabaseUtils;

import com.ixretra.visionmobile.db.CalendarEventDataSource;
import com.ixretra.visionmobile.db.DbCreator;
import com.ixretra.visionmobile.db.PanelDataSource;
import com.ixretra.visionmobile.model.CalendarEvent;
import com.ixretra.visionmobile.model.Panel;
import com.ixretra.visionmobile.view.Activity.LoginActivity;
import com.ixretra.visionmobile.view.fragment.Splashscreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SplashscreenTest {

	@Test
	public void splashscreenClearsTheCachedDataAndTheExpiredCalendarRowsAndOpensLogin() {
		Context context = RuntimeEnvironment.getApplication();
		PanelDataSource panels = new PanelDataSource(context);
		panels.open();
		panels.addPanel(new Panel("House A", 0));
		CalendarEventDataSource calendar = new CalendarEventDataSource(context);
		calendar.open();
		// The name read back below is the part of bookedPassRep before the first ';', so
		// "coming;3;4" is expected to come back as "coming".
		calendar.addEventId(event("past;1;2", System.currentTimeMillis() - 60000));
		calendar.addEventId(event("coming;3;4", System.currentTimeMillis() + 3600000));

		AppRunner.next(Robolectric.buildActivity(Splashscreen.class).setup().get(), LoginActivity.class);

		assertEquals(0, panels.getAllPanels().size());
		// This counts the table's rows straight from the database, not through
		// CalendarEventDataSource, so an expired row that was still stored would be counted here.
		assertEquals(1, DatabaseUtils.queryNumEntries(new DbCreator(context).getReadableDatabase(), "calendar_table"));
		assertEquals("coming", calendar.getAllCalendarEvents().get(0).getName());
	}

	/**
	 * Only the two fields the test reads or the splash screen filters on are set.
	 */
	private static CalendarEvent event(String bookedPassRep, long validTo) {
		CalendarEvent event = new CalendarEvent();
		event.bookedPassRep = bookedPassRep;
		event.validTo = validTo;
		return event;
	}
}
