/*
 * A pre-choice under a Panel, holding its own booking calendar and a week or month view mode. It
 * keeps only a weak reference to its parent panel, which Panel.addPreChoice sets. It needs that
 * parent when saved, because the row stores the panel's database id. A pre-choice loaded from a
 * Cursor has no parent until one is set.
 */
package com.ixretra.visionmobile.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.ixretra.visionmobile.db.DbCreator;

import java.lang.ref.WeakReference;

public class PreChoice
{
    public static final int WEEK_VIEW = 0;
    public static final int MONTH_VIEW = 1;
    public String name;
    public long id;
    public int index;
    public int viewMode = WEEK_VIEW;
    public BookCalendar calendar;
    /**
     * Weak so the child does not keep the panel alive. It is null until setParent runs, so
     * getParent throws NullPointerException before then, and it returns null once the panel is
     * collected.
     */
    private WeakReference<Panel> parent;

    public PreChoice(String elementName, int elementId)
    {
        name = elementName;
        index = elementId;
        calendar = new BookCalendar();
        calendar.setParent(this);
    }

    public Panel getParent()
    {
        return parent.get();
    }

    public void setParent(Panel parentElement)
    {
        parent = new WeakReference<>(parentElement);
    }

    @Override
    public String toString()
    {
        return new StringBuilder(name)
                .append(" i: ")
                .append(index)
                .toString();
    }

    public void addBookDay(BookDay bookDay)
    {
        calendar.addBookDay(bookDay);
    }

    // db handling
    public void addToContentValues(ContentValues cv)
    {
        cv.put(DbCreator.DB_INDEX, index);
        cv.put(DbCreator.DB_PRECHOICE_NAME, name);
        // 10 days before we update prechoices from server
        long sec = 10 * 24 * 60 * 60 * 1000;
        cv.put(DbCreator.DB_VALID_TO, System.currentTimeMillis() + sec);
        cv.put(DbCreator.DB_PRECHOICE_VIEW_MODE, viewMode);
        // The panel's database id is stored as the foreign key; a panel that was never loaded from
        // or given a row id still has 0.
        cv.put(DbCreator.DB_PRECHOICE_PANEL, parent.get().id);
    }

    public static PreChoice createFromCursor(Cursor cursor)
    {
        // Cursor order is id at 0, index at 1, name at 2 and view mode at 4; index 3 is not read.
        PreChoice m = new PreChoice(cursor.getString(2), cursor.getInt(1));
        m.id = cursor.getLong(0);
        m.viewMode = cursor.getInt(4);
        return m;
    }

    // db handling end
}
