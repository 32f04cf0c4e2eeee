package com.ixretra.visionmobile.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.ixretra.visionmobile.model.InfoMessage;

import java.util.ArrayList;

/**
 * Reads and writes the information message cache. Rows that fail the validity check are deleted as
 * they are read.
 */
public class InfoMessageDataSource extends DataSource {

	// The class tag:
	private static final String TAG = "InfoMessageDataSource";

	// The table columns used by this data source:
	private String[] allColumns = { DbCreator.DB_ID, DbCreator.DB_INFO_MES_ID, DbCreator.DB_INFO_CONTENT_TYPE, DbCreator.DB_INFO_CREATE_TIME, DbCreator.DB_INFO_HEADER,
			DbCreator.DB_INFO_RELATED_ID, DbCreator.DB_INFO_RELATED_TYPE, DbCreator.DB_INFO_TEXT, DbCreator.DB_INFO_HAS_IMAGE, DbCreator.DB_INFO_IS_HEADER, DbCreator.DB_VALID_TO,
			DbCreator.DB_INFO_IS_READMORE };

	// The only constructor used by this class:
	public InfoMessageDataSource(Context context) {
		super(context);
	}

	/**
	 * Add a information message to the database. Note that the message will be
	 * added even if an identical message is already in the database.
	 */
	public void addInfoMessage(InfoMessage infoMessage) {
		ContentValues values = new ContentValues();
		infoMessage.addToContentValues(values);
		// insert returns -1 on failure. In that case the message id is left unchanged.
		long insertId = db.insert(DbCreator.INFOMESSAGE_TABLE, null, values);
		if (insertId != -1) {
			infoMessage.id = insertId;
		}
	}

	/**
	 * Returns the last valid row matching both the message id and the read-more flag, or null if
	 * there is none. Several rows can match because adding never checks for duplicates. Expired
	 * matches are deleted along the way.
	 */
	public InfoMessage getOneMessage(int msgId, boolean isReadMore) {
		Cursor cursor = db.query(DbCreator.INFOMESSAGE_TABLE, allColumns, DbCreator.DB_INFO_MES_ID + " = " + msgId + " and " + DbCreator.DB_INFO_IS_READMORE + " = "
				+ (isReadMore ? 1 : 0), null, null, null, null);
		// Get the messages:
		cursor.moveToFirst();
		InfoMessage ret = null;
		while (!cursor.isAfterLast()) {
			// Index 10 is DB_VALID_TO and index 0 is DB_ID, both given by the order of allColumns.
			// Reordering that array breaks these reads.
			if (checkValidity(cursor.getLong(10))) {
				ret = InfoMessage.createFromCursor(cursor);
			} else {
				deleteMessage(cursor.getLong(0));
			}
			cursor.moveToNext();
		}
		cursor.close();
		return ret;
	}

	public ArrayList<InfoMessage> getAllMessages() {
		ArrayList<InfoMessage> ret = new ArrayList<InfoMessage>();
		Cursor cursor = db.query(DbCreator.INFOMESSAGE_TABLE, allColumns, null, null, null, null, null);
		// Get the messages:
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			if (checkValidity(cursor.getLong(10))) {
				ret.add(InfoMessage.createFromCursor(cursor));
			} else {
				deleteMessage(cursor.getLong(0));
			}
			cursor.moveToNext();
		}
		cursor.close();
		return ret;
	}

	/**
	 * Delete a single information message from the database.
	 * 
	 * @param id
	 *            the database primary key for the message to delete.
	 */
	public void deleteMessage(long id) {
		// The id is quoted, but the integer affinity of _id still lets '5' match row 5.
		db.delete(DbCreator.INFOMESSAGE_TABLE, DbCreator.DB_ID + " = '" + id + "'", null);
	}

}
