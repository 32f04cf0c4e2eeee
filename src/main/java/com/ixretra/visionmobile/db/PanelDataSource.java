package com.ixretra.visionmobile.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.ixretra.visionmobile.model.Panel;

import java.util.ArrayList;

/**
 * Stores panels, the top of the preChoice and booking hierarchy.
 */
public class PanelDataSource extends DataSource {

	// The class tag:
	private static final String TAG = "PanelDatasource";

	// The table columns used by this data source:
	private String[] allColumns = { DbCreator.DB_ID, DbCreator.DB_INDEX, DbCreator.DB_PANEL_NAME, DbCreator.DB_VALID_TO };

	// The only constructor used by this class:
	public PanelDataSource(Context context) {
		super(context);
	}

	/**
	 * Add a panel to the database. Note that the panel will be added even if an
	 * identical panel is already in the database.
	 * 
	 * @param panel
	 *            the panel which shall be the new panel in the database.
	 */
	public void addPanel(Panel panel) {
		ContentValues values = new ContentValues();
		panel.addToContentValues(values);
		long insertId = db.insert(DbCreator.PANEL_TABLE, null, values);
		if (insertId != -1) {
			panel.id = insertId;
		}
	}

	/**
	 * Updates the database with a panel. If no panel previously exists it will
	 * be created.
	 * 
	 * @param panel
	 *            the panel to update the database with.
	 */
	public void updatePanel(Panel panel) {
		ContentValues values = new ContentValues();
		panel.addToContentValues(values);
		// Rows are matched on the panel index, not the primary key, so every row with that index
		// is overwritten. The insert only happens when no row matched.
		int cols = db.update(DbCreator.PANEL_TABLE, values, DbCreator.DB_INDEX + "= '" + panel.index + "'", null);
		if (cols == 0) {
			addPanel(panel);
		} else {
			// The update does not return the row id, so it is read back to keep panel.id in step
			// with the database.
			panel.id = getPanelId(panel);
		}
	}

	private long getPanelId(Panel panel) {
		// Stays 0 when no row matches. Autoincrement ids start at 1, so 0 never names a real row.
		// If several rows share the index, the last one read wins.
		long panelId = 0;
		Cursor cursor = db.query(DbCreator.PANEL_TABLE, allColumns, DbCreator.DB_INDEX + " = '" + panel.index + "'", null, null, null, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			panelId = cursor.getLong(0);
			cursor.moveToNext();
		}
		cursor.close();
		return panelId;
	}

	/**
	 * Delete a single panel from the database.
	 * 
	 * @param id
	 *            the database primary key for the panel to delete.
	 */
	public void deletePanel(long id) {
		// With foreign keys on, this also deletes the panel's preChoices and bookings, along with
		// everything below them.
		db.delete(DbCreator.PANEL_TABLE, DbCreator.DB_ID + " = '" + id + "'", null);
	}

	/**
	 * Deletes every single panel from the database.
	 */
	public void deleteAllPanels() {
		// Cascades to every preChoice, booking and bookday table row.
		db.delete(DbCreator.PANEL_TABLE, null, null);
	}

	/**
	 * Loads all panels from the database and adds an appropriate Panel for each
	 * of the database items.
	 * 
	 * @return All panels.
	 */
	public ArrayList<Panel> getAllPanels() {
		ArrayList<Panel> ret = new ArrayList<Panel>();
		Cursor cursor = db.query(DbCreator.PANEL_TABLE, allColumns, null, null, null, null, null);
		// Get the panels:
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			// Unlike the other loaders, panels are not checked for expiry here.
			ret.add(Panel.createFromCursor(cursor));
			cursor.moveToNext();
		}
		cursor.close();
		return ret;
	}
}
