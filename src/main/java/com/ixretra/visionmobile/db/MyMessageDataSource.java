package com.ixretra.visionmobile.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.ixretra.visionmobile.model.MyMessage;

/**
 * Caches user messages. Only one valid message is ever handed back to callers.
 */
public class MyMessageDataSource extends DataSource {

	// The class tag:
	private static final String TAG = "MyMessageDataSource";

	// The table columns used by this data source:
	private String[] allColumns = { DbCreator.DB_ID, DbCreator.DB_MYMESSAGE_MSG, DbCreator.DB_VALID_TO };

	// The only constructor used by this class:
	public MyMessageDataSource(Context context) {
		super(context);
	}

	/**
	 * Add a message to the database. Note that the message will be added even
	 * if an identical message is already in the database.
	 * 
	 * @param myMessage
	 *            the message to add to the database.
	 */
	public void addMyMessage(MyMessage myMessage) {
		ContentValues values = new ContentValues();
		myMessage.addToContentValues(values);
		// The insert result is ignored, so the row id is never stored on myMessage.
		db.insert(DbCreator.MYMESSAGE_TABLE, null, values);
	}

	/**
	 * Loads the messages from the database, deleting expired ones.
	 * 
	 * @return the last valid message, or null if there is none.
	 */
	public MyMessage getAllMessages() {
		// No order is requested, so the returned "last" message is simply the last row in the
		// order SQLite yields them.
		Cursor cursor = db.query(DbCreator.MYMESSAGE_TABLE, allColumns, null, null, null, null, null);
		// Get the messages:
		cursor.moveToFirst();
		MyMessage ret = null;
		while (!cursor.isAfterLast()) {
			// Index 2 is DB_VALID_TO in allColumns.
			if (checkValidity(cursor.getLong(2))) {
				ret = MyMessage.createFromCursor(cursor);
			} else {
				deleteMessage(cursor.getLong(0));
			}
			cursor.moveToNext();
		}
		cursor.close();
		return ret;
	}

	/**
	 * Deletes everything from the messages table.
	 */
	public void deleteAll() {
		db.delete(DbCreator.MYMESSAGE_TABLE, null, null);
	}

	/**
	 * Deletes a single message.
	 * 
	 * @param id
	 *            the database primary key for the message to be deleted.
	 */
	public void deleteMessage(long id) {
		db.delete(DbCreator.MYMESSAGE_TABLE, DbCreator.DB_ID + " = '" + id + "'", null);
	}

}
