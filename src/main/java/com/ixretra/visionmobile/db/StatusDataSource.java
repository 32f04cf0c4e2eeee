/*
 * Stores a three-level status tree of pre-choices, book objects and machines in separate tables
 * through the inherited db handle. It also keeps a flat table of alarms looked up by alarm id.
 * Writing walks the tree top-down: each row is inserted, its new row id is stored back on the
 * model, and then its children are inserted. Reading follows the same order: each pre-choice row
 * is loaded, then its book objects by pre-choice id, then their machines by book-object id. A
 * pre-choice that fails checkValidity clears the pre-choice table, and alarms whose time has
 * passed are deleted as they are read.
 */
package com.ixretra.visionmobile.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.ixretra.visionmobile.model.StatusAlarm;
import com.ixretra.visionmobile.model.StatusBookObject;
import com.ixretra.visionmobile.model.StatusMachine;
import com.ixretra.visionmobile.model.StatusPreChoice;

import java.util.ArrayList;

public class StatusDataSource extends DataSource {
	
	private static final String TAG = "StatusDataSource";
	
	/**
	 * The order of these columns sets the cursor indices, and getStatusPreChoice reads the
	 * valid-to value by position 3, so reordering this array would break that read.
	 */
	private String[] allColumnsStatusPc = { 
		DbCreator.DB_ID,
	    DbCreator.DB_STATUS_PC_NAME, 
	    DbCreator.DB_STATUS_PC_SYMBOL,
	    DbCreator.DB_VALID_TO,
	  };

	private String[] allColumnsBookObject = { 
		DbCreator.DB_ID,
	    DbCreator.DB_STATUS_BOOKOBJECT_NAME,
	    DbCreator.DB_STATUS_BOOKOBJECT_BOOKEDBYME,
	    DbCreator.DB_STATUS_BOOKOBJECT_GROUPSTATUS,
	    DbCreator.DB_STATUS_BOOKOBJECT_PC
	  };
	
	private String[] allColumnsMachine = { 
		DbCreator.DB_ID,
		DbCreator.DB_STATUS_MACHINE_NAME,
		DbCreator.DB_STATUS_MACHINE_STATUS,
		DbCreator.DB_STATUS_MACHINE_READY,
		DbCreator.DB_STATUS_MACHINE_START,
		DbCreator.DB_STATUS_MACHINE_ALARM_ID,
		DbCreator.DB_STATUS_MACHINE_BOOKOBJECT
	  };
	
	/**
	 * getStatusAlarm reads the alarm id at position 1 and the alarm time at position 2, so this
	 * order must be kept.
	 */
	private String[] allColumnsAlarm = { 
		DbCreator.DB_ID,
	    DbCreator.DB_STATUS_MACHINE_ALARM_ID,
	    DbCreator.DB_STATUS_ALARM_TIME,
	  };
	
	public StatusDataSource(Context context) {
		super(context);
	}
	
	/**
	 * Each insert stands on its own with no surrounding transaction, so if a child fails, the rows
	 * already written stay stored. The pre-choice row gets its id before any of its book objects
	 * are inserted.
	 */
	public void addStatusPreChoice(StatusPreChoice statusPc) {
		ContentValues values = new ContentValues();
		statusPc.addToContentValues(values);
		long insertId = db.insert(DbCreator.STATUS_PC_TABLE, null, values);
				
		// SQLiteDatabase.insert returns -1 on failure, and in that case the model keeps its old
		// id, but its children are still inserted.
		if (insertId != -1) statusPc.id = insertId;
		for (int i=0; i < statusPc.bookObjects.size(); i++) {
			addStatusBookObject(statusPc.bookObjects.get(i));
		}
	}
	
	private void addStatusBookObject(StatusBookObject bookObject) {
		ContentValues values = new ContentValues();
		bookObject.addToContentValues(values);
		long insertId = db.insert(DbCreator.STATUS_BOOKOBJECT_TABLE, null, values);
		
		if (insertId != -1) bookObject.id = insertId;
		for (int i=0; i < bookObject.machines.size(); i++) {
			addStatusMachine(bookObject.machines.get(i));
		}
	}
	
	private void addStatusMachine(StatusMachine machine) {
		ContentValues values = new ContentValues();
		machine.addToContentValues(values);
		long insertId = db.insert(DbCreator.STATUS_MACHINE_TABLE, null, values);
		
		if (insertId != -1) machine.id = insertId;
	}
	
	/**
	 * The alarm is written as a single row with no children, and its id is set only if the insert
	 * succeeds.
	 */
	public void addStatusAlarm(StatusAlarm statusAlarm) {
		ContentValues values = new ContentValues();
		statusAlarm.addToContentValues(values);
		long insertId = db.insert(DbCreator.STATUS_ALARM_TABLE, null,	values);
		
		if (insertId != -1) statusAlarm.id = insertId;
	}
	
	/**
	 * Returns an empty list when the table has no rows. Otherwise each returned pre-choice carries
	 * its book objects, and each book object carries its machines.
	 */
	public ArrayList<StatusPreChoice> getStatusPreChoice() {
	    ArrayList<StatusPreChoice> statusPcs = new ArrayList<StatusPreChoice>();
	    Cursor cursor = db.query(DbCreator.STATUS_PC_TABLE,
	        allColumnsStatusPc, null, null, null, null, null);

	    cursor.moveToFirst();
	    while (!cursor.isAfterLast()) {
	    	
	    	// check validity
	    	long validTo = cursor.getLong(3);
	    	// When a row fails the check, deleteAll runs and the loop stops, but rows read before
	    	// it stay in the result. For example, if the third row fails, the first two are still
	    	// returned.
	    	if(!checkValidity(validTo)) {
	    		// delete all
	    		deleteAll();
	    		break;
	    	}
	    	
		    StatusPreChoice statusPc = StatusPreChoice.createFromCursor(cursor);
		    // This runs one book-object query per pre-choice and one machine query per book
		    // object, so the number of queries grows with the size of the tree.
		    ArrayList<StatusBookObject> bookObjects = getBookObjects(statusPc);
		    
		    for (int i=0; i < bookObjects.size(); i++) {
		    	statusPc.addStatusBookObject(bookObjects.get(i));
		    }
		    
		    statusPcs.add(statusPc);
		    
		    cursor.moveToNext();
	    }

	    cursor.close();
	    return statusPcs;
	}
	
	/**
	 * Matches rows whose pre-choice column equals statusPc.id, and returns an empty list when
	 * there are none.
	 */
	private ArrayList<StatusBookObject> getBookObjects(StatusPreChoice statusPc) {
	    ArrayList<StatusBookObject> bookObjects = new ArrayList<StatusBookObject>();
	    Cursor cursor = db.query(DbCreator.STATUS_BOOKOBJECT_TABLE,
	        allColumnsBookObject, DbCreator.DB_STATUS_BOOKOBJECT_PC + " = " + statusPc.id, null, null, null, null);

	    cursor.moveToFirst();
	    while (!cursor.isAfterLast()) {
		    StatusBookObject bookObject = StatusBookObject.createFromCursor(cursor);
		    ArrayList<StatusMachine> machines = getMachines(bookObject);
		    
		    for (int i=0; i < machines.size(); i++) {
		    	bookObject.addStatusMachine(machines.get(i));
		    }
		    
		    bookObjects.add(bookObject);
		    cursor.moveToNext();
	    }

	    cursor.close();
	    return bookObjects;
	}
	
	/**
	 * Matches rows whose book-object column equals bookObject.id, and returns an empty list when
	 * there are none.
	 */
	private ArrayList<StatusMachine> getMachines(StatusBookObject bookObject) {
	    ArrayList<StatusMachine> machines = new ArrayList<StatusMachine>();
	    Cursor cursor = db.query(DbCreator.STATUS_MACHINE_TABLE,
	        allColumnsMachine, DbCreator.DB_STATUS_MACHINE_BOOKOBJECT + " = " + bookObject.id, null, null, null, null);

	    cursor.moveToFirst();
	    while (!cursor.isAfterLast()) {
	    	machines.add(StatusMachine.createFromCursor(cursor));
		    cursor.moveToNext();
	    }

	    cursor.close();
	    return machines;
	}
	
	/**
	 * Returns the last matching row that has not expired, or null when no row matches or every
	 * match has expired.
	 */
	public StatusAlarm getStatusAlarm(String alarmId) {
		StatusAlarm statusAlarm = null;
	    Cursor cursor = db.query(DbCreator.STATUS_ALARM_TABLE,
	        allColumnsAlarm, DbCreator.DB_STATUS_MACHINE_ALARM_ID + " = ?", new String[] { String.valueOf(alarmId) }, null, null, null);

	    cursor.moveToFirst();
	    while (!cursor.isAfterLast()) {
	    	// Times are compared in milliseconds, so a row whose time equals the current moment
	    	// counts as expired.
	    	if(cursor.getLong(2) > System.currentTimeMillis()) {
	    		statusAlarm = StatusAlarm.createFromCursor(cursor);
	    	} else {
		    	// An expired row is removed by the alarm id read from position 1 of the cursor.
		    	deleteStatusAlarm(cursor.getString(1));
	    	}
	    	
		    cursor.moveToNext();
	    }

	    cursor.close();
	    return statusAlarm;
	}
	
	/**
	 * Deletes from the pre-choice table alone with no where clause, so every row in that table is
	 * removed.
	 */
	public void deleteAll() {
		db.delete(DbCreator.STATUS_PC_TABLE, null, null);
	}
	
	/**
	 * Removes every alarm row whose alarm id equals the argument, and leaves the table unchanged
	 * if none match.
	 */
	public void deleteStatusAlarm(String alarmId) {
		db.delete(DbCreator.STATUS_ALARM_TABLE,
				DbCreator.DB_STATUS_MACHINE_ALARM_ID + " = ?", new String[] { String.valueOf(alarmId) });
	}

}
