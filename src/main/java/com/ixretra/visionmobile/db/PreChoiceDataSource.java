package com.ixretra.visionmobile.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.ixretra.visionmobile.model.Panel;
import com.ixretra.visionmobile.model.PreChoice;

import java.util.ArrayList;

public class PreChoiceDataSource extends DataSource {

	// The class tag:
	private static final String TAG = "PreChoiceDatasource";

	// The table columns used by this data source:
	private String[] allColumns = { DbCreator.DB_ID, DbCreator.DB_INDEX, DbCreator.DB_PRECHOICE_NAME, DbCreator.DB_VALID_TO, DbCreator.DB_PRECHOICE_VIEW_MODE, DbCreator.DB_PRECHOICE_PANEL };

	// The only constructor used by this class:
	public PreChoiceDataSource(Context context) {
		super(context);
	}

	/**
	 * Updates the database with a preChoice. If no preChoice previously exists
	 * it will be created.
	 * 
	 * @param preChoice
	 *            the preChoice to update the database with.
	 */
	public void updatePreChoice(PreChoice preChoice) {
		ContentValues values = new ContentValues();
		preChoice.addToContentValues(values);
		// Rows are matched on the index within the parent panel. The parent must be set, and its
		// id must already match the stored panel row; otherwise nothing matches and a new row is
		// inserted. On the update path, preChoice.id is left as it was.
		long cols = db.update(DbCreator.PRECHOICE_TABLE, values, DbCreator.DB_INDEX + " = '" + preChoice.index + "' and " + DbCreator.DB_PRECHOICE_PANEL + " = '" + preChoice.getParent().id
				+ "'", null);
		if (cols == 0) {
			addPreChoice(preChoice);
		}
	}

	/**
	 * Add a preChoice to the database. Note that the preChoice will be added
	 * even if an identical preChoice is already in the database.
	 * 
	 * @param preChoice
	 *            the preChoice which shall be the new preChoice in the database.
	 */
	public void addPreChoice(PreChoice preChoice) {
		ContentValues values = new ContentValues();
		preChoice.addToContentValues(values);
		long insertId = db.insert(DbCreator.PRECHOICE_TABLE, null, values);
		if (insertId != -1) {
			preChoice.id = insertId;
		}
	}

	/**
	 * Delete a single preChoice from the database.
	 * 
	 * @param id
	 *            the database primary key for the preChoice to delete.
	 */
	private void deletePreChoice(long id) {
		// With foreign keys on, this also removes the preChoice's bookdays and everything below
		// them.
		db.delete(DbCreator.PRECHOICE_TABLE, DbCreator.DB_ID + " = '" + id + "'", null);
	}

	/**
	 * Appends every stored preChoice of this panel, expired ones included, without clearing what
	 * the panel already holds. Returns the number appended, which is 0 for a panel with no stored
	 * preChoices.
	 */
	public int loadPreChoicesFromPanelId(Panel panel) {
		Cursor cursor = db.query(DbCreator.PRECHOICE_TABLE, allColumns, DbCreator.DB_PRECHOICE_PANEL + " = " + panel.id, null, null, null, null);
		// Get the preChoices:
		cursor.moveToFirst();
		int ret = 0;
		while (!cursor.isAfterLast()) {
			panel.addPreChoice(PreChoice.createFromCursor(cursor));
			ret++;
			cursor.moveToNext();
		}
		cursor.close();
		return ret;
	}

	/**
	 * Loads all valid preChoices from the database, deleting expired ones.
	 * 
	 * @return all valid preChoices.
	 */
	public ArrayList<PreChoice> getAllPreChoices() {
		ArrayList<PreChoice> ret = new ArrayList<PreChoice>();
		Cursor cursor = db.query(DbCreator.PRECHOICE_TABLE, allColumns, null, null, null, null, null);
		// Get the preChoices:
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			// Index 3 is DB_VALID_TO and index 0 is DB_ID in allColumns.
			if (checkValidity(cursor.getLong(3))) {
				ret.add(PreChoice.createFromCursor(cursor));
			} else {
				deletePreChoice(cursor.getLong(0));
			}
			cursor.moveToNext();
		}
		cursor.close();
		return ret;
	}

	/**
	 * Removes all preChoices from the database.
	 */
	public void deleteAll() {
		// Cascades to all bookday, bookdaypass and bookpass rows.
		db.delete(DbCreator.PRECHOICE_TABLE, null, null);		
	}
	
}
