/*
 * A booking panel that owns its pre-choices and the user's booked passes. Adding either one
 * registers this panel as the child's parent, so code can climb from a child back to the panel.
 * The panel is saved with index, name and a valid-to ten days ahead. It is loaded back with only
 * id, index and name, so both child lists start empty after a load.
 */
package com.ixretra.visionmobile.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.ixretra.visionmobile.db.DbCreator;

import java.util.ArrayList;

public class Panel
{
    private final String TAG = "Panel";
    public long id;
    public String name;
    public int index;
    private ArrayList<PreChoice> preChoices;
    private ArrayList<BookedPass> myBookedPass;

    public Panel(String elementName, int elementId)
    {
        name = elementName;
        index = elementId;
        preChoices = new ArrayList<>();
        myBookedPass = new ArrayList<>();
    }

    public void addPreChoice(PreChoice preChoice)
    {
        preChoices.add(preChoice);
        preChoice.setParent(this);
    }

    public ArrayList<PreChoice> getPreChoices()
    {
        // Returns the live list, not a copy; items added straight to it do not get this panel set
        // as parent.
        return preChoices;
    }

    public void addBookedPass(BookedPass bookedPass)
    {
        myBookedPass.add(bookedPass);
        bookedPass.setParent(this);
    }

    public ArrayList<BookedPass> getBookedPasses()
    {
        return myBookedPass;
    }

    // db handling
    public void addToContentValues(ContentValues cv)
    {
        cv.put(DbCreator.DB_INDEX, index);
        cv.put(DbCreator.DB_PANEL_NAME, name);
        // 10 days before we update panels
        long sec = 10 * 24 * 60 * 60 * 1000;
        cv.put(DbCreator.DB_VALID_TO, System.currentTimeMillis() + sec);
    }

    public static Panel createFromCursor(Cursor cursor)
    {
        // Cursor order is id at 0, index at 1, name at 2.
        Panel m = new Panel(cursor.getString(2), cursor.getInt(1));
        m.id = cursor.getLong(0);
        return m;
    }

    public String dbPrint() {
        return "id: " + id + " name: " + name + " index: " + index;
    }

    @Override
    public String toString()
    {
        // Builds a string such as "Laundry i: 2 children: Wash i: 0 ", with a space after each
        // pre-choice.
        StringBuilder sb = new StringBuilder();
        //This will call toString() of PreChoice
        for (int i = 0; i < preChoices.size(); i++)
        {
            sb.append(preChoices.get(i).toString() + " ");
        }

        return new StringBuilder(name)
                .append(" i: ")
                .append(index)
                .append(" children: ")
                .append(sb.toString())
                .toString();
    }
    // db handling end
}
