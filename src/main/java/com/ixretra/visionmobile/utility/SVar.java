/*
 * Holds app-wide constants: version strings sent in the API version check, integer codes for
 * forced-logout reasons and login states, SharedPreferences key names, the reminder-time table,
 * swipe thresholds, a bitmap path and packed ARGB colours. Every member is static.
 */
package com.ixretra.visionmobile.utility;

import android.graphics.Color;

/**
 * Static variables, general variables needed in many classes
 * all definitions will only be one single instance
 */
public class SVar {



	/**
	 * APP_VERSION, API_MIN and API_MAX are all sent together in ServerApiVersionCheck's request.
	 */
	public static final String APP_VERSION = "1.0";
	//needed in:
	//ApiRequests::ApiVersion
	public static final String API_MIN = "1.0";
	public static final String API_MAX = "1.0";

	/**
	 * The forced-logout codes 0 to 4 are distinct, so they can be compared with == or used in a
	 * switch.
	 */
	public final static int FORCED_LOGOUT_NONE = 0;
	public final static int FORCED_LOGOUT_LOGOUT = 1;
	public final static int FORCED_LOGOUT_USER_OR_PASSWORD = 2;
	public final static int FORCED_LOGOUT_OTHER = 3;
	public final static int FORCED_LOGOUT_RESET = 4;

	/**
	 * The login-state codes 0 to 3 are also distinct, and they are a separate set from the
	 * forced-logout codes even where the numbers overlap.
	 */
	public final static int LOGIN_STATE_NORMAL = 0;
	public final static int LOGIN_STATE_NORMAL_AUTO = 1;
	public final static int LOGIN_STATE_ENTER_LOGIN = 2;
	public final static int LOGIN_STATE_ENTER_ALL = 3;

	/**
	 * SharedPreferences key, in this case name of the shared preferences
	 */
	public static final String PREF_SHARED = "_sharedPref";

	/**
	 * SharedPreferences key for the post address
	 */
	public static final String PREF_POST_ADRESS = "_postAdress";

	/**
	 * These PREF_ strings are keys, not values. Renaming one makes data already stored under the
	 * old key unreadable.
	 */
	public static final String PREF_WEB_TERMINAL_ADDRESS = "_webTerminalAddress";

	/**
	 * SharedPreferences key, and selected prestored pre choice
	 */
	public static final String PREF_SELECTED_PRECHOICE = "_selectedPreChoice";

	/**
	 * name of default user
	 */
	public static final String PREF_USER_NAME = "_userName";

	public static final String PREF_SYSTEM_NAME = "_systemName";

	/**
	 * password of default user
	 */
	public static final String PREF_USER_PASS = "_userPass";
	
	public static final String PREF_USER_GUID = "_userGuid";
	
	/**
	 * Keys for per-user configuration flags and the validity value.
	 */
	public static final String PREF_USER_CONFIG_SHOWMACHINESTATUS = "_isShowMachineStatus";
	public static final String PREF_USER_CONFIG_SHOWBOOKED = "_isShowBooked";
	public static final String PREF_USER_CONFIG_LOADBALANCE = "_isLoadBalance";
	public static final String PREF_USER_CONFIG_ALLOWBOOK = "_isAllowedToBook";
	public static final String PREF_USER_CONFIG_VALIDTO = "_validTo";

    /**
     * Keys for user-chosen settings.
     */
    public static final String PREF_USER_SETTING_REMINDER_TIME = "_reminderTime";
    public static final String PREF_USER_SETTING_STARTVIEW = "_startView";
    public static final String PREF_USER_SETTING_DOWNLOAD_PICS = "_downloadPics";
	public static final String PREF_USER_SETTING_ADDBOOKINGS = "_addBookings";

	/**
	 * Seven fixed entries in ascending order from 0 to 1440. Code that indexes this table needs an
	 * index from 0 to 6.
	 */
	public static final int[] ReminderTime = {0,15,30,60,120,360,1440};

    /**
     * Thresholds for detecting a swipe, one for the X axis and one for the Y axis.
     */
    public static final float SWIPE_MIN_X = 80;
	public static final float SWIPE_MAX_Y = 50;

	public static final String BITMAP_PATH = "/VisionMobile";
	
	/**
	 * Each colour is packed by Color.argb with alpha first; 255 means fully opaque.
	 */
	public final static int white = Color.argb(255,255,255,255);
	public final static int grey = Color.argb(255,148,149,153);
	public final static int blue = Color.argb(255,0,85,150);
	/**
	 * Alpha 130 and 200 make the same blue partly transparent, with the edge variant more opaque.
	 */
	public final static int blueTransp = Color.argb(130,0,85,150);
	public final static int blueTranspEdge = Color.argb(200,0,85,150);
	public final static int black = Color.argb(255, 35, 31, 32);
	
	/**
	 * The colours come in pairs: a fill colour and a darker "Edge" colour for its outline.
	 */
	public final static int redFire = Color.argb(255,179,7,56);
	public final static int redFireEdge = Color.argb(255,121,5,38);
	public final static int greenWind = Color.argb(255,141,198,63);
	public final static int greenWindEdge = Color.argb(255,90,125,41);
	public final static int yellowWind = Color.argb(255,221,210,59);
	public final static int yellowWindEdge = Color.argb(255,169,161,48);
	public final static int greyEarth = Color.argb(255,204,207,194);
	public final static int greyEarthEdge = Color.argb(255,133,135,127);
	
	public final static int greyEdge = Color.argb(255,77,77,80);
	public final static int passClicked = Color.argb(255,240,240,240);
	
	
	
	/**
	 * The class holds only statics, so there is nothing to set up here.
	 */
	public SVar() {
	}
	
	
}
