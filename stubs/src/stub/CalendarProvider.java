package stub;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * A stand-in for the phone's calendar (authority com.android.calendar), for running and testing the app
 * under Robolectric: keeps the phone's calendars (to start with one visible, writable local calendar, id 1)
 * and the events and reminders the app inserts, in an in-memory database, and inserts, updates, deletes and
 * lists them by content Uri (content://com.android.calendar/calendars[/id], .../events[/id], .../reminders[/id]).
 */
public class CalendarProvider extends ContentProvider {

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("create table calendars (_id integer primary key autoincrement, account_name text, account_type text,"
						+ " calendar_displayName text, calendar_access_level integer, visible integer, isPrimary integer)");
				db.execSQL("insert into calendars values (1, 'Phone', 'LOCAL', 'Phone', 700, 1, 1)");
				db.execSQL("create table events (_id integer primary key autoincrement, calendar_id integer, title text,"
						+ " description text, dtstart integer, dtend integer, hasAlarm integer, eventTimezone text)");
				db.execSQL("create table reminders (_id integer primary key autoincrement, event_id integer, minutes integer,"
						+ " method integer)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		}.getWritableDatabase();
		return true;
	}

	private static String where(Uri uri, String selection) {
		return uri.getPathSegments().size() > 1 ? "_id = " + ContentUris.parseId(uri) : selection;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Stores whatever columns it is given; Android's calendar provider instead throws for an
		// event inserted without dtstart or eventTimezone.
		return ContentUris.withAppendedId(uri, db.insert(uri.getPathSegments().get(0), null, values));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return db.delete(uri.getPathSegments().get(0), where(uri, selection), selectionArgs);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return db.query(uri.getPathSegments().get(0), projection, where(uri, selection), selectionArgs, null, null, sortOrder);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return db.update(uri.getPathSegments().get(0), values, where(uri, selection), selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
