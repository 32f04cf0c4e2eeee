package com.ixretra.visionmobile.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * The base of the data sources: opens and closes the database they query.
 */
public abstract class DataSource {

	// The database helper:
	private DbCreator dbCreator;

	// The database queried by the data sources:
	protected SQLiteDatabase db;

	public DataSource(Context context) {
		dbCreator = new DbCreator(context);
	}

	public void open() {
		db = dbCreator.getWritableDatabase();
	}

	public void close() {
		dbCreator.close();
	}

	/**
	 * @return true while validTo (milliseconds) is not past.
	 */
	protected boolean checkValidity(long validTo) {
		return System.currentTimeMillis() <= validTo;
	}
}
