/*
 * Builds a multi-line text message line by line and stores it as a database row whose valid-to
 * time is four hours after writing; only the text is loaded back from a Cursor.
 */
package com.ixretra.visionmobile.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.ixretra.visionmobile.db.DbCreator;

public class MyMessage {

    private String message;

    public MyMessage() {
        message = new String();
    }

    /**
     * The first non-empty line replaces the empty text. Later lines are joined with the platform
     * line separator, so adding "a" then "b" gives "a\nb" on Android.
     */
    public void addLine(String s) {
        if (message.length() == 0) {
            message = s;
        } else {
            message = new StringBuilder(message).append(System.getProperty("line.separator")).append(s).toString();
        }
    }

    public String getMessage() {
        return message;
    }

    // db handling start
    public void addToContentValues(ContentValues cv) {
        cv.put(DbCreator.DB_MYMESSAGE_MSG, message);
        // latest the message is valid?
        // 4 hours in ms
        long sec = 4*60*60*1000;
        cv.put(DbCreator.DB_VALID_TO, System.currentTimeMillis() + sec);
    }

    public static MyMessage createFromCursor(Cursor cursor) {
        MyMessage myMessage = new MyMessage();
        // Only column index 1 is read into the message.
        myMessage.message = cursor.getString(1);
        return myMessage;
    }
    // db handling end
}
