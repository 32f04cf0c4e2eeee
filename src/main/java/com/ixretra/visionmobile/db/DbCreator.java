/*
 * Defines the app's local SQLite cache as an Android SQLiteOpenHelper: fourteen tables, the
 * column-name constants used to build them, and the validity durations in milliseconds that go
 * with cached data. Android calls onCreate when no database file exists yet, onUpgrade when the
 * stored version is lower than DB_VERSION, and onOpen on every open. Two foreign-key chains (panel
 * to prechoice to bookday to bookdaypass to bookpass, with booking also under panel, and statusPc
 * to statusBookObject to statusMachine) use on delete cascade. onOpen turns on foreign-key
 * enforcement so that these cascades take effect.
 */
package com.ixretra.visionmobile.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbCreator extends SQLiteOpenHelper {

	// Database name:
	private static final String DB_NAME = "db_visionmobile";

	// Database version:
	private static final int DB_VERSION = 14;

	// Database data validation time constants:
	public final static long PANEL_VALID = 10 * 24 * 3600 * 1000; // 10 days
	/**
	 * Each product is computed in int arithmetic before being widened to long, so it must stay
	 * below 2,147,483,647 ms, about 24.8 days; 10 * 24 * 3600 * 1000 gives 864,000,000 ms.
	 */
	public final static long PRECHOICE_VALID = 10 * 24 * 3600 * 1000; // 10 days
	/**
	 * 5 * 60 * 1000 = 300,000 ms.
	 */
	public final static long STATUS_VALID = 5 * 60 * 1000; // 5 minutes
	public final static long BOOKING_VALID = 40 * 60 * 1000; // 40 minutes
	/**
	 * 6 * 1000 = 6,000 ms, by far the shortest of these durations.
	 */
	public final static long BOOKDAY_VALID = 6 * 1000; // 6 seconds
	public final static long USER_CONFIG_VALID = 10 * 24 * 3600 * 1000; // 10 days
	public final static long MYMESSAGE_VALID = 4 * 3600 * 1000; // 4 hours
	public final static long INFOMESSAGE_VALID = 4 * 3600 * 1000; // 4 hours
	/**
	 * 24 * 3600 * 1000 = 86,400,000 ms.
	 */
	public final static long IMAGE_VALID = 24 * 3600 * 1000; // 1 day

	// The global database tag:
	private final String TAG = "db_creator";

	// Database definition strings:
	private final String CREATE_TABLE = "create table ";
	/**
	 * With "if exists", onUpgrade can drop every table even if an older schema never had one of
	 * them.
	 */
	private final String DROP_TABLE = "drop table if exists ";

	// Table names:
	static final String PANEL_TABLE = "panel_table";
	/**
	 * These names are package-private, so only classes in this package can address the tables
	 * directly.
	 */
	static final String PRECHOICE_TABLE = "prechoice_table";
	static final String BOOKDAY_TABLE = "bookday_table";
	static final String BOOKDAYPASS_TABLE = "bookdaypass_table";
	static final String BOOKPASS_TABLE = "bookpass_table";
	static final String BOOKING_TABLE = "booking_table";
	static final String STATUS_PC_TABLE = "statusPc_table";
	static final String STATUS_BOOKOBJECT_TABLE = "statusBookObject_table";
	static final String STATUS_MACHINE_TABLE = "statusMachine_table";
	static final String STATUS_ALARM_TABLE = "statusAlarm_table";
	static final String CALENDAR_EVENT_TABLE = "calendar_table";
	static final String MYMESSAGE_TABLE = "myMessage_table";
	static final String BOOKINGINFO_TABLE = "bookingInfo_table";
	static final String INFOMESSAGE_TABLE = "infoMessage_table";

	// Database create strings:
	private final String CREATE_PANEL_TABLE = PANEL_TABLE + " (" + DbCreator.DB_ID + " integer primary key autoincrement, "
			+ DB_INDEX + " integer not null, " + DB_PANEL_NAME + " " + "text not null, " + DB_VALID_TO + " integer not null" + ");";

	/**
	 * A prechoice row points at its panel's _id. With foreign keys on, deleting a panel also
	 * deletes its prechoices, and the cascade continues down the chain.
	 */
	private final String CREATE_PRECHOICE_TABLE = PRECHOICE_TABLE + " (" + DbCreator.DB_ID + " integer primary key autoincrement, "
			+ DB_INDEX + " integer not null, " + DB_PRECHOICE_NAME + " " + "text not null, " + DB_VALID_TO + " integer not null, "
			+ DB_PRECHOICE_VIEW_MODE + " " + "integer not null, " + DB_PRECHOICE_PANEL + " " + "integer not null references " + PANEL_TABLE + "("
			+ DbCreator.DB_ID + ") on delete cascade" + ");";

	/**
	 * A bookday belongs to a prechoice, so removing a panel cascades through prechoice to bookday,
	 * then to bookdaypass and bookpass.
	 */
	private final String CREATE_BOOKDAY_TABLE = BOOKDAY_TABLE + " (" + DbCreator.DB_ID + " integer primary key autoincrement, "
			+ DB_BOOKDAY_DAY_OFFSET + " integer not null, " + DB_VALID_TO + " " + "integer not null, " + DB_BOOKDAY_PRECHOICE + " " + "integer not null references " + PRECHOICE_TABLE
			+ "(" + DbCreator.DB_ID + ") on delete cascade" + ");";

	/**
	 * _machineGroupType is the only column in this table without not null, so it may hold null.
	 */
	private final String CREATE_BOOKDAYPASS_TABLE = BOOKDAYPASS_TABLE + " (" + DbCreator.DB_ID + " integer primary key autoincrement, "
			+ DB_INDEX + " integer not null, " + DB_BOOK_DAY_PASS_MACHINEGROUPTYPE + " " + "string, " + DB_BOOK_DAY_PASS_BOOKDAY + " " + "integer not null references " + BOOKDAY_TABLE
			+ "(" + DbCreator.DB_ID + ") on delete cascade" + ");";

	/**
	 * Bookpass is the deepest level of the panel chain; its rows disappear when their bookdaypass
	 * row is deleted.
	 */
	private final String CREATE_BOOKPASS_TABLE = BOOKPASS_TABLE + " (" + DbCreator.DB_ID + " integer primary key autoincrement, "
			+ DB_INDEX + " integer not null, " + DB_BOOKPASS_START + " " + "integer not null, " + DB_BOOKPASS_END + " integer not null, " + DB_BOOKPASS_FREE + " " + "integer not null, "
			+ DB_BOOKPASS_BOOKABLE + " " + "integer not null, " + DB_BOOKPASS_BOOKDAYPASS + " " + "integer not null references " + BOOKDAYPASS_TABLE + "("
			+ DbCreator.DB_ID + ") on delete cascade" + ");";

	/**
	 * Bookings hang directly off a panel rather than off a prechoice, so deleting a panel removes
	 * them in one cascade step.
	 */
	private final String CREATE_BOOKING_TABLE = BOOKING_TABLE + " (" + DbCreator.DB_ID + " integer primary key autoincrement, "
			+ DB_INDEX + " integer not null, " + DB_BOOKING_START + " " + "integer not null, " + DB_BOOKING_END + " integer not null, " + DB_BOOKING_NAME + " " + "text not null, "
			+ DB_BOOKING_ALLOWED_UNBOOK + " " + "integer not null, " + DB_BOOKING_ACTIVATED + " " + "integer not null, " + DB_BOOKING_HAS_ENDED + " " + "integer not null, " + DB_VALID_TO
			+ " integer not null, " + DB_BOOKING_PANEL + " " + "integer not null references " + PANEL_TABLE + "(" + DbCreator.DB_ID + ") on delete cascade" + ");";

	/**
	 * This table has no foreign key. Its rows link to a prechoice only by the text in _pcName and
	 * are never removed by a cascade.
	 */
	private final String CREATE_BOOKINGINFO_TABLE = BOOKINGINFO_TABLE + " (" + DbCreator.DB_ID + " integer primary key autoincrement, "
			+ DB_BOOKINGINFO_NAME + " " + "text not null, " + DB_BOOKINGINFO_LEFT + " integer not null, " + DB_BOOKINGINFO_TOTALLEFT + " " + "integer not null, " + DB_VALID_TO
			+ " integer not null"
			+ ","+DB_BOOKINGINFO_PRECHOICE_NAME+" text not null"+");";

	/**
	 * statusPc is the root of a second cascade chain that is separate from the panel tables.
	 */
	private final String CREATE_STATUS_PC_TABLE = STATUS_PC_TABLE + " (" + DbCreator.DB_ID + " integer primary key autoincrement, "
			+ DB_STATUS_PC_NAME + " " + "text not null, " + DB_STATUS_PC_SYMBOL + " integer not null, " + DB_VALID_TO + " " + "integer not null" + ");";

	private final String CREATE_STATUS_BOOKOBJECT_TABLE = STATUS_BOOKOBJECT_TABLE + " (" + DbCreator.DB_ID + " integer primary key autoincrement, "
			+ DB_STATUS_BOOKOBJECT_NAME + " text not null, " + DB_STATUS_BOOKOBJECT_BOOKEDBYME + " integer not null, " + DB_STATUS_BOOKOBJECT_GROUPSTATUS + " integer not null, "
			+ DB_STATUS_BOOKOBJECT_PC + " integer not null references " + STATUS_PC_TABLE + "(" + DbCreator.DB_ID + ") on delete cascade" + ");";

	/**
	 * Every machine column except the parent key is declared text, including the ready and start
	 * times.
	 */
	private final String CREATE_STATUS_MACHINE_TABLE = STATUS_MACHINE_TABLE + " (" + DbCreator.DB_ID + " integer primary key autoincrement, "
			+ DB_STATUS_MACHINE_NAME + " text not null, " + DB_STATUS_MACHINE_STATUS + " text not null, " + DB_STATUS_MACHINE_READY + " text not null, " + DB_STATUS_MACHINE_START
			+ " text not null, " + DB_STATUS_MACHINE_ALARM_ID + " text not null, " + DB_STATUS_MACHINE_BOOKOBJECT + " integer not null references " + STATUS_BOOKOBJECT_TABLE + "("
			+ DbCreator.DB_ID + ") on delete cascade" + ");";

	/**
	 * The alarm table reuses the machine's _alarmId column name but has no foreign key and no
	 * _validto column.
	 */
	private final String CREATE_STATUS_ALARM_TABLE = STATUS_ALARM_TABLE + " (" + DbCreator.DB_ID + " integer primary key autoincrement, " + DB_STATUS_MACHINE_ALARM_ID
			+ " text not null, " + DB_STATUS_ALARM_TIME + " integer not null" + ");";

	private final String CREATE_CALENDAR_EVENT_TABLE = CALENDAR_EVENT_TABLE + " (" + DbCreator.DB_ID + " integer primary key autoincrement, " + DB_CALENDAR_EVENT_ID
			+ " integer not null, " + DB_CALENDAR_STRING_REP + " text not null, " + DB_VALID_TO + " integer not null" + ");";

	private final String CREATE_MYMESSAGE_TABLE = MYMESSAGE_TABLE + " (" + DbCreator.DB_ID + " integer primary key autoincrement, " + DB_MYMESSAGE_MSG
			+ " text not null, " + DB_VALID_TO + " integer not null" + ");";

	/**
	 * The boolean-like fields _hasImage, _isHeader and _isReadMore are stored as integers, 1 or 0.
	 */
	private final String CREATE_INFOMESSAGE_TABLE = INFOMESSAGE_TABLE + " (" + DbCreator.DB_ID + " integer primary key autoincrement, " + DB_INFO_MES_ID
			+ " integer not null, " + DB_INFO_CONTENT_TYPE + " integer not null, " + DB_INFO_CREATE_TIME + " integer not null, " + DB_INFO_HEADER + " text not null, "
			+ DB_INFO_RELATED_ID + " integer not null, " + DB_INFO_RELATED_TYPE + " integer not null, " + DB_INFO_TEXT + " text not null, " + DB_INFO_HAS_IMAGE + " integer not null, "
			+ DB_INFO_IS_HEADER + " integer not null, " + DB_VALID_TO + " integer not null, " + DB_INFO_IS_READMORE + " integer not null" + ");";

	// Database field names:
	public static final String DB_ID = "_id";
	/**
	 * The CREATE strings above are instance fields that use these static constants. This works
	 * because static fields are initialised before any instance field.
	 */
	public static final String DB_INDEX = "_index";
	public static final String DB_VALID_TO = "_validto";

	/**
	 * Several tables reuse "_name" (and "_start", "_end", "_panel"). Column names only need to be
	 * unique within one table, so separate constants can share a value.
	 */
	public static final String DB_PANEL_NAME = "_name";

	public static final String DB_PRECHOICE_NAME = "_name";
	public static final String DB_PRECHOICE_VIEW_MODE = "_viewMode";
	public static final String DB_PRECHOICE_PANEL = "_panel";

	public static final String DB_BOOK_DAY_PASS_MACHINEGROUPTYPE = "_machineGroupType";
	public static final String DB_BOOK_DAY_PASS_BOOKDAY = "_bookday";

	public static final String DB_BOOKDAY_DAY_OFFSET = "_dayOffset";
	public static final String DB_BOOKDAY_PRECHOICE = "_prechoice";

	public static final String DB_BOOKPASS_START = "_start";
	public static final String DB_BOOKPASS_END = "_end";
	public static final String DB_BOOKPASS_FREE = "_free";
	public static final String DB_BOOKPASS_BOOKABLE = "_bookable";
	public static final String DB_BOOKPASS_BOOKDAYPASS = "_bookdaypass";

	public static final String DB_BOOKING_START = "_start";
	public static final String DB_BOOKING_END = "_end";
	public static final String DB_BOOKING_NAME = "_name";
	public static final String DB_BOOKING_ALLOWED_UNBOOK = "_allowedUnbook";
	public static final String DB_BOOKING_ACTIVATED = "_activated";
	public static final String DB_BOOKING_HAS_ENDED = "_hasEnded";
	public static final String DB_BOOKING_PANEL = "_panel";

	public static final String DB_BOOKINGINFO_NAME = "_name";
	public static final String DB_BOOKINGINFO_LEFT = "_left";
	public static final String DB_BOOKINGINFO_TOTALLEFT = "_totalLeft";
	public static final String DB_BOOKINGINFO_PRECHOICE_NAME = "_pcName";

	public static final String DB_STATUS_PC_NAME = "_name";
	public static final String DB_STATUS_PC_SYMBOL = "_symbol";

	public static final String DB_STATUS_BOOKOBJECT_NAME = "_name";
	public static final String DB_STATUS_BOOKOBJECT_BOOKEDBYME = "_bookedByMe";
	public static final String DB_STATUS_BOOKOBJECT_GROUPSTATUS = "_groupStatus";
	/**
	 * Despite its name, this column holds the _id of a row in statusPc_table.
	 */
	public static final String DB_STATUS_BOOKOBJECT_PC = "_statusPreChoice";

	public static final String DB_STATUS_MACHINE_NAME = "_name";
	public static final String DB_STATUS_MACHINE_STATUS = "_status";
	public static final String DB_STATUS_MACHINE_READY = "_ready";
	public static final String DB_STATUS_MACHINE_START = "_start";
	public static final String DB_STATUS_MACHINE_ALARM_ID = "_alarmId";
	public static final String DB_STATUS_MACHINE_BOOKOBJECT = "_statusBookObject";

	public static final String DB_STATUS_ALARM_TIME = "_alarmTime";

	public static final String DB_CALENDAR_EVENT_ID = "_eventId";
	public static final String DB_CALENDAR_STRING_REP = "_stringRep";

	public static final String DB_MYMESSAGE_MSG = "_msg";

	public static final String DB_INFO_MES_ID = "_msgId";
	public static final String DB_INFO_CONTENT_TYPE = "_contentType";
	public static final String DB_INFO_CREATE_TIME = "_createTime";
	public static final String DB_INFO_HEADER = "_header";
	public static final String DB_INFO_RELATED_ID = "_relatedId";
	public static final String DB_INFO_RELATED_TYPE = "_relatedType";
	public static final String DB_INFO_TEXT = "_text";
	public static final String DB_INFO_HAS_IMAGE = "_hasImage";
	public static final String DB_INFO_IS_HEADER = "_isHeader";
	public static final String DB_INFO_IS_READMORE = "_isReadMore";

	/**
	 * The database is not opened here; the helper opens or creates the file on first use and
	 * compares its stored version with DB_VERSION (14).
	 */
	public DbCreator(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
		// SQLite leaves foreign-key enforcement off on each new connection, so it must be enabled
		// on every open. Without it, no on delete cascade clause in the schema takes effect.
		db.execSQL("PRAGMA foreign_keys=ON");
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		// Runs only once, when the database file is first created, and starts with empty tables.
		// Tables are created parents first, matching the foreign-key hierarchy.
		database.execSQL(CREATE_TABLE + CREATE_PANEL_TABLE);
		database.execSQL(CREATE_TABLE + CREATE_PRECHOICE_TABLE);
		database.execSQL(CREATE_TABLE + CREATE_BOOKDAY_TABLE);
		database.execSQL(CREATE_TABLE + CREATE_BOOKDAYPASS_TABLE);
		database.execSQL(CREATE_TABLE + CREATE_BOOKPASS_TABLE);
		database.execSQL(CREATE_TABLE + CREATE_BOOKING_TABLE);
		database.execSQL(CREATE_TABLE + CREATE_STATUS_PC_TABLE);
		database.execSQL(CREATE_TABLE + CREATE_STATUS_BOOKOBJECT_TABLE);
		database.execSQL(CREATE_TABLE + CREATE_STATUS_MACHINE_TABLE);
		database.execSQL(CREATE_TABLE + CREATE_STATUS_ALARM_TABLE);
		database.execSQL(CREATE_TABLE + CREATE_CALENDAR_EVENT_TABLE);
		database.execSQL(CREATE_TABLE + CREATE_MYMESSAGE_TABLE);
		database.execSQL(CREATE_TABLE + CREATE_BOOKINGINFO_TABLE);
		database.execSQL(CREATE_TABLE + CREATE_INFOMESSAGE_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// onUpgrade runs before onOpen, so foreign keys are not yet enforced here, and parents can
		// be dropped before their children. Every version change throws away all cached rows
		// rather than migrating them.
		db.execSQL(DROP_TABLE + PANEL_TABLE);
		db.execSQL(DROP_TABLE + PRECHOICE_TABLE);
		db.execSQL(DROP_TABLE + BOOKDAY_TABLE);
		db.execSQL(DROP_TABLE + BOOKDAYPASS_TABLE);
		db.execSQL(DROP_TABLE + BOOKPASS_TABLE);
		db.execSQL(DROP_TABLE + BOOKING_TABLE);
		db.execSQL(DROP_TABLE + STATUS_PC_TABLE);
		db.execSQL(DROP_TABLE + STATUS_BOOKOBJECT_TABLE);
		db.execSQL(DROP_TABLE + STATUS_MACHINE_TABLE);
		db.execSQL(DROP_TABLE + STATUS_ALARM_TABLE);
		db.execSQL(DROP_TABLE + CALENDAR_EVENT_TABLE);
		db.execSQL(DROP_TABLE + MYMESSAGE_TABLE);
		db.execSQL(DROP_TABLE + BOOKINGINFO_TABLE);
		db.execSQL(DROP_TABLE + INFOMESSAGE_TABLE);
		// Recreates the full current schema with empty tables; cached data must then be fetched
		// again.
		onCreate(db);
	}

}
