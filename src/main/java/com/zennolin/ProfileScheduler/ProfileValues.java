/*
 * Collects app-wide constants and small static helpers: preference and shared-preference key
 * strings, intent extra names, timing and limit numbers, drawable-resource tables indexed by the
 * ICON_ codes, and functions for time formatting, zero padding, great-circle distance, calendar
 * provider detection, drawable-to-bitmap conversion and an API-level check. No setup is needed,
 * and each helper works only from its arguments or the platform. The only shared mutable state is
 * the four public static boolean flags. get12HourFormat(String) parses its input and delegates to
 * get12HourFormat(int,int), which uses pad for the minutes. getCalendarUriBase returns one of the
 * two CALENDAR_URI constants or null.
 */
package com.zennolin.ProfileScheduler;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;

/**
 * Every member is static, so callers reach it as ProfileValues.X without an instance.
 */
public class ProfileValues 
{
	/**
	 * Three distinct int codes, 0 to 2, so they can be compared or switched on.
	 */
	public static final int QUICKACTION_PROFILE = 0;
	public static final int QUICKACTION_TIMER = 1;
	public static final int QUICKACTION_APP = 2;
	
	//shared preferences
	public static final String PREFERENCE_RESTORE_USERDATA = "restorePref";
	/**
	 * These strings are the keys under which values are stored. Changing one leaves any value
	 * already saved under the old string unreadable through the new key.
	 */
	protected static final String SHAREDPREF_BATTERY_STATUS = "batteryStatus";
	public static final String PREFERENCE_WHITELIST = "whitelistPref";
	public static final String PREFERENCE_HELP = "helpPref";
	public static final String PREFERENCE_LOG = "logPref";
	public static final String PREFERENCE_TAP_CLOSE = "tapClosePref";
	public static final String PREFERENCE_SHARE = "sharePref";
	public static final String PREFERENCE_DONATE = "donatePref";
	public static final String PREFERENCE_BUY = "buyPref";
	public static final String PREFERENCE_QUICKTIP = "quickTipPref";
	public static final String PREFERENCE_HOUR = "twentyFourHrPref";
	public static final String PREFERENCE_RESTORE_PROFILE = "restoreProfilePref";
	public static final String PREFERENCE_STATUSBAR_ICON = "statusbarIconPref";
	public static final String PREFERENCE_THEME_COLOR = "themeColorPref";
	public static final String PREFERENCE_WIDGET_BG = "widgetBgPref";
	public static final String PREFERENCE_WIDGET_POPUP = "widgetPopupPref";
	
	public static final String PREFERENCE_TIMER_PRIORITY = "timerPriorityPref";
	public static final String PREFERENCE_ROTATE = "orientationPref";
	
	public static final String PREFERENCE_BACKUP_USERDATA = "backupPref";
	
	protected static final String SHAREDPREF_RETRY_COUNTER = "retryCounter";
	protected static final String SHAREDPREF_LAST_UPDATE = "lastUpdate";
	protected static final String SHAREDPREF_LATITUDE = "latitude";
	protected static final String SHAREDPREF_LONGITUDE = "longitude";
	protected static final String SHAREDPREF_ACCURACY = "accuracy";
	protected static final String SHAREDPREF_FLOAT_ACCURACY = "f_accuracy";
	public static final int LOCATION_BY_APP = 0;
	public static final int LOCATION_GPS_ONLY = 1;
	public static final int LOCATION_NETWORK_ONLY = 2;
	
	public static final String PREFERENCE_LOCATION_PROVIDER = "locationProviderPref";
	
	protected static final String SHAREDPREF_EULA = "eula";
	/**
	 * The stored key is the bare string "name", not something derived from the constant's name, so
	 * use the constant rather than the literal.
	 */
	protected static final String SHAREDPREF_ACTIVE_PROFILE = "name";
	protected static final String SHAREDPREF_NEXT_PROFILE = "nextProfile";
	protected static final String SHAREDPREF_PREVIOUS_PROFILE = "prevProfile";
	protected static final String SHAREDPREF_MANUAL_PROFILE = "manual_profile";
	protected static final String SHAREDPREF_MANUAL_TRIGGER = "manual_trigger";
	protected static final String SHAREDPREF_PRIORITY = "priority";
	protected static final String SHAREDPREF_NEXT_START_TIME = "nextStartTime";
	protected static final String SHAREDPREF_NEXT_END_TIME = "nextEndTime";
	protected static final String SHAREDPREF_NOW_START_TIME = "nowStartTime";
	protected static final String SHAREDPREF_NOW_END_TIME = "nowEndTime";
	public static final String CALENDAR_START_TIME = "CALENDAR_START_TIME";
	protected static final String SHAREDPREF_REFRESH_SCHEDULER = "refresh_scheduler";
	protected static final String SHAREDPREF_REFRESH_RULE = "refresh_rule";
	protected static final String SHAREDPREF_TIMER_END_TIME = "timerEndTime";
	protected static final String SHAREDPREF_TIMER_NEXT_PROFILE = "timerNextProfile";
	protected static final String SHAREDPREF_NEXT_SCHEDULED_PROFILE = "nextScheduledProfile";
	protected static final String SHAREDPREF_TIMER_COUNTDOWN_PROFILE = "timerCountdownProfile";
	protected static final String SHAREDPREF_RULE_ID = "ruleId";
	protected static final String SHAREDPREF_SCHEDULER_ID = "schedulerId";
	protected static final String SHAREDPREF_RULE_INFO = "ruleInfo";
	protected static final String SHAREDPREF_NETWORK_ENABLED = "networkEnable";
	protected static final String SHAREDPREF_GPS_ENABLED = "gpsEnable";
	protected static final String SHAREDPREF_DOCK_STATUS = "dockStatus";
	protected static final String SHAREDPREF_LOCATION_STATUS = "locationStatus";
	protected static final String SHAREDPREF_WIDGET_BG_COLOR = "widget_bg_color";
	protected static final String SHAREDPREF_CONTAIN_MAPLOC = "containMapLoc";
	protected static final String SHAREDPREF_CONTAIN_CELLID = "containCellId";
	protected static final String SHAREDPREF_APP_ICON = "appIconAdded";
	protected static final String SHAREDPREF_CELLID = "cell_id";
	protected static final String SHAREDPREF_LOCK_PROFILE = "lock_profile";
	
	public static final int TIMER_MAX = 11;
	/**
	 * The values are in seconds, e.g. 900 / 60 = 15 minutes and 10800 / 60 = 180 minutes.
	 */
	public static final int[] mCountdown = { 900, 1800, 3600, 7200, 10800 }; //15min 30min 60min 120min 180min
	
	public static final int LOG_ROW_MAX = 30;
	
	public static final int WHITELIST_MAX = 50;
	public static final int WHITELIST_LIMIT = 3;
	
	public static final int RULELIST_LIMIT = 3;
	
	public static final int CELLID_MAX = 15;
	public static final int CELLID_LIMIT = 3;
	
	public static final int RETRY_LIMIT = 3;
	
	/**
	 * These codes are indexes into mListIcons, mStatusIcons and mShortcutIcons, e.g. ICON_HOME = 7
	 * selects the home drawable in each table. Renumbering one code means reordering all three
	 * tables to match.
	 */
	public static final int ICON_NORMAL=0;
    public static final int ICON_VOL_LOUD=1;
    public static final int ICON_VOL_LOW=2;
    public static final int ICON_VOL_MUTE=3;
    public static final int ICON_VOL_VIBRATE=4;
    
    public static final int ICON_MEETING=5;
    public static final int ICON_SLEEPING=6;
    public static final int ICON_HOME=7;
    public static final int ICON_MOON=8;
    public static final int ICON_SUN=9;
    public static final int ICON_BRIEFCASE=10; 
    public static final int ICON_AEROPLANE=11;
    public static final int ICON_STEERING=12;
    
    public static final int ICON_ALIAS=13;
    public static final int ICON_PLACES=14;
    public static final int ICON_HEADSET=15;
    public static final int ICON_BUILDING=16;
    
    
    public static final int ICON_BATTERY=17;
    public static final int ICON_POWER=18;
    
    /**
     * Thirteen entries in a different order from mListIcons, so an index does not pick the same
     * icon in both: index 0 is the mute icon here but the normal icon in mListIcons.
     */
    public static final int[] old_Array = { 
    	R.drawable.ic_list_vol_mute,
    	R.drawable.ic_list_sun,
    	R.drawable.ic_list_vol_loud,
    	R.drawable.ic_list_vol_low,
    	R.drawable.ic_list_vol_normal,
    	R.drawable.ic_list_home,
    	R.drawable.ic_list_moon,
    	R.drawable.ic_list_briefcase,
    	R.drawable.ic_list_meeting,
    	R.drawable.ic_list_steering,
    	R.drawable.ic_list_aeroplane,
    	R.drawable.ic_launcher,
    	R.drawable.ic_list_sleeping
	};
    
	/**
	 * Durations in milliseconds, e.g. 600000 ms / 1000 = 600 s = 10 minutes.
	 */
	public static final int TEN_MINUTES = 600000;
	public static final int FIVE_MINUTES = 300000;
	public static final int TEN_SECONDS = 10000;
	public static final int FIVE_SECONDS = 5000;

	public static final float NETWORK_ACCURACY_THRESHOLD = 1200;
	public static final float NETWORK_ACCURACY_MIN_THRESHOLD = 150;
	public static final float GPS_ACCURACY_THRESHOLD = 100;
	
	
	
    
    /**
     * Twenty entries: positions 0 to 18 match the ICON_ codes, and position 19 holds the refresh
     * icon, which has no ICON_ constant. mStatusIcons and mShortcutIcons follow the same order, so
     * one index gives the matching list, status bar and shortcut forms of an icon.
     */
    public static final int[] mListIcons={ 
    	R.drawable.ic_list_vol_normal,
    	R.drawable.ic_list_vol_loud,
        R.drawable.ic_list_vol_low,
        R.drawable.ic_list_vol_mute,
        R.drawable.ic_list_vol_vibrate, //always the last "normal" icon
        
        R.drawable.ic_list_meeting,
        R.drawable.ic_list_sleeping,
        R.drawable.ic_list_home,
        R.drawable.ic_list_moon,
        R.drawable.ic_list_sun,
        R.drawable.ic_list_briefcase,
        R.drawable.ic_list_aeroplane,
        R.drawable.ic_list_steering,
        
        R.drawable.ic_list_z_alias,
        R.drawable.ic_list_z_places,
        R.drawable.ic_list_z_headset,
        R.drawable.ic_list_z_building,
        R.drawable.ic_list_z_battery, 
        R.drawable.ic_list_z_power,
        R.drawable.ic_list_z_refresh 
	};
    
    
    /**
     * Same order and length as mListIcons, so an ICON_ code read from a profile indexes this table
     * directly.
     */
    public static final int[] mStatusIcons={ 
    	R.drawable.stat_vol_normal,
    	R.drawable.stat_vol_loud,
        R.drawable.stat_vol_low,
        R.drawable.stat_vol_mute,
        R.drawable.stat_vol_vibrate, //always the last "normal" icon
        
        R.drawable.stat_meeting,
        R.drawable.stat_sleeping,
        R.drawable.stat_home,
        R.drawable.stat_moon,
        R.drawable.stat_sun,
        R.drawable.stat_briefcase,
        R.drawable.stat_aeroplane,
        R.drawable.stat_steering,
        
        R.drawable.stat_alias,
        R.drawable.stat_places,
        R.drawable.stat_headset,
        R.drawable.stat_building,
        R.drawable.stat_battery,
        R.drawable.stat_power,
        R.drawable.stat_refresh 
	};
    
    /**
     * Same order and length as mListIcons and mStatusIcons, so adding an icon means appending it
     * at the same position in all three tables.
     */
    public static final int[] mShortcutIcons={ 
    	R.drawable.shortcut_vol_normal,
    	R.drawable.shortcut_vol_loud,
        R.drawable.shortcut_vol_low,
        R.drawable.shortcut_vol_mute,
        R.drawable.shortcut_vol_vibrate, //always the last "normal" icon
        
        R.drawable.shortcut_meeting,
        R.drawable.shortcut_sleeping,
        R.drawable.shortcut_home,
        R.drawable.shortcut_moon,
        R.drawable.shortcut_sun,
        R.drawable.shortcut_briefcase,
        R.drawable.shortcut_aeroplane,
        R.drawable.shortcut_steering,
        
        R.drawable.shortcut_z_alias,
        R.drawable.shortcut_z_places,
        R.drawable.shortcut_z_headset,
        R.drawable.shortcut_z_building,
        R.drawable.shortcut_z_battery,
        R.drawable.shortcut_z_power, 
        R.drawable.shortcut_z_refresh 
	};
    
    
    
    /**
     * Twelve colour drawables, with odd numbers in descending order followed by even numbers in
     * ascending order (11, 9 … 1, then 0, 2 … 10).
     */
    public static final int[] colorArray = new int[]{						
				
    	    R.drawable.color11,
			R.drawable.color9,
    	    R.drawable.color7,
    		R.drawable.color5,
    		R.drawable.color3,
    		R.drawable.color1,
    		R.drawable.color0,
    		R.drawable.color2,
    		R.drawable.color4,
    		R.drawable.color6,
    		R.drawable.color8,
    		R.drawable.color10
								
		};
    
    
    /**
     * Nine string resources. Adding a tip only requires appending its resource id here.
     */
    public static final int[] tipsArray = new int[]{						
			
			R.string.long_click,
			R.string.cancel_timer,
			R.string.black_list,
			R.string.location_frequency,
			R.string.location_provider,
			R.string.location_distance,
			R.string.calendar_frequency,
			R.string.keyword_any_event,
			R.string.avoid_pop_up
								
		};
    
    /**
     * Ten drawables, one per rule type.
     */
    public static final int[] ruleTypeIconArray = new int[]{						
    	    R.drawable.list_headset,
			R.drawable.list_power,  
			R.drawable.list_cardock,
			R.drawable.list_battery,
			R.drawable.list_calendar,
			R.drawable.list_bluetooth,  
			R.drawable.list_wifi,
			R.drawable.list_places,
			R.drawable.list_deskdock,
			R.drawable.list_clock
								
		};
                                       
    /**
     * Ten preference key names, one per rule type.
     */
    public static final String[] ruleTypePriorityArray = new String[]{						
    	"headsetPriority",
		"chargerPriority",  
		"cardockPriority",
		"batteryPriority",
		"calendarPriority",
		"bluetoothPriority",  
		"wifiPriority",
		"locationPriority",
		"schedulerPriority",
		"deskdockPriority"
    };
    
	public static final String PREFERENCE_ENABLE_RULE = "enableRulePref";
	public static final String PREFERENCE_ENABLE_SCHEDULER = "enableSchedulerPref";
	public static final String PREFERENCE_ENABLE_WHITELIST = "enableWhitelistPref";
	public static final String PREFERENCE_PROFILE_PRIORITY = "profilePriorityPref";
	
	
	protected static final String EXTRA_PROFILE_NAME = "profileName";
	protected static final String EXTRA_PRIORITY_ORDER = "priorityOrder";
	
	protected static final String EXTRA_ITEM_TYPE = "itemType";
	protected static final String EXTRA_IS_NEW = "isNew";
	protected static final String EXTRA_TIME = "time";
	
	protected static final String EXTRA_RINGER_MODE = "org.openintents.audio.extra_ringer_mode";
	protected static final String EXTRA_STREAM_TYPE = "org.openintents.audio.extra_stream_type";
	protected static final int EXTRA_VALUE_UNKNOWN = -9999;
	protected static final String EXTRA_VOLUME_INDEX = "org.openintents.audio.extra_volume_index";
	protected static final String ACTION_AUDIO_VOLUME_UPDATE = "org.openintents.audio.action_volume_update";
	
	protected static final String EXTRA_CHECKBOX= "checkbox";
	protected static final String EXTRA_PROFILE= "profile";
	protected static final String EXTRA_INITIAL_COLOR= "initial_color";
	protected static final String EXTRA_SETTING_TYPE = "setting_type";
	protected static final String EXTRA_CURRENT_NOTIF_VOL = "current_notif";
	protected static final String EXTRA_CURRENT_RING_VOL = "current_ringer";
	
	protected static final String EXTRA_SELECT_TYPE = "select_type";
	protected static final String EXTRA_CONNECTED_BLUETOOTH = "connectedBTDevice";
	protected static final String EXTRA_DISCONNECTED_BLUETOOTH = "disconnectedBTDevice";
	protected static final String EXTRA_ALARM = "ALARM";
	protected static final String EXTRA_SYSTEM = "SYSTEM";
	protected static final String EXTRA_MEDIA = "MEDIA";
	protected static final String EXTRA_NOTIFICATION = "NOTIFICATION";
	protected static final String EXTRA_VOICE = "VOICE";
	protected static final String EXTRA_RINGTONE = "RINGTONE";
	protected static final String EXTRA_PACKAGE_NAME = "packageName";
	protected static final String EXTRA_PACKAGE_ICON = "packageIcon";
	protected static final String EXTRA_APP_NAME = "appName";
	
	protected static final String EXTRA_CONDITION_ANY = "*_ANY_*";
	protected static final String EXTRA_CONDITION_EMPTY = "*_EMPTY_*";
	
	protected static final String EXTRA_CONDITION_ON = "*_ON_*";
	protected static final String EXTRA_TITLE = "title";
	protected static final String EXTRA_REPEAT = "repeat";
	protected static final String EXTRA_START_ALARM = "startAlarm";
	
	
	protected static final String EXTRA_CONTACT = "contact";
	protected static final String EXTRA_PROFILE_NAME_UPDATE = "profileNameUpdate";
	protected static final String EXTRA_CONTACT_URI = "contact_uri";
	protected static final String EXTRA_IDENTIFIER = "identifier";
	protected static final String EXTRA_STATUS_ICON = "status_icon";
	protected static final String EXTRA_PROFILE_ICON = "profile_icon";
	protected static final String EXTRA_RULE_CONDITION1 = "rule_condition1";
	protected static final String EXTRA_RULE_LABEL = "rule_label";
	protected static final String EXTRA_SCHEDULER_LABEL = "scheduler_label";
	protected static final String EXTRA_RULE_TYPE = "rule_type";
	protected static final String EXTRA_BRIGHTNESS = "brightness";
	
	protected static final String EXTRA_COLOR = "color";
	protected static final String EXTRA_TARGET_RECT = "target_rect";
	protected static final String EXTRA_PROFILE_COLOR = "profile_color";
	protected static final String EXTRA_CELL_ID = "cell_id";
	protected static final String EXTRA_LOCATION_COORDINATE = "location_coordinate";
    protected static final String EXTRA_RULE_ID = "rule_id";
    protected static final String EXTRA_SCHEDULER_ID = "scheduler_id";
    protected static final String EXTRA_PROFILE_WHITELIST = "profile_whitelist";
    protected static final String EXTRA_LAUNCH_INTENT = "launch_intent";
    protected static final String EXTRA_NO_CALENDAR = "NO_CALENDAR";
	
	public static final String LOCATION_UPDATE = "LOCATION_UPDATE";
	public static final String LOCATION_CHECK = "LOCATION_CHECK";
	public static final String CALENDAR_CHECK = "CALENDAR_CHECK";
	/**
	 * getCalendarUriBase returns one of these two base URIs, with no trailing path, for callers to
	 * extend.
	 */
	public static final String CALENDAR_URI_PRE_2_2 = "content://calendar";
	public static final String CALENDAR_URI_2_2 = "content://com.android.calendar";
	
	/**
	 * Unlike the constants around them, these are writable by any class and start as false each
	 * time a new process loads this class.
	 */
	public static boolean mProVersion = false;
	public static boolean mNDoo = false;
	public static boolean mRefreshScheduler = false;
	public static boolean mRefreshRule = false;
	
	public static final String[] INNERACTIVE_FAV_COUNTRY = {
		"AT",
		"ZA",
		"CH",
		"TH",
		"NG",
		"IT",
		"UY",
		"DE",
		"DZ",
	};
	
	protected static final String NOTIFICATIONS_USE_RING_VOLUME = "notifications_use_ring_volume";
	
	public static final String PS_URL = "https://app-site.example/home";
	public static final String PS_AndroidMarket_URL = "https://market.android.com/details?id=com.zennolin.ProfileScheduler&feature=search_result";
	public static final String PSPLUS_AndroidMarket_URL = "https://market.android.com/details?id=com.zennolin.ProfileSchedulerPlus&feature=search_result";
	
	public static final String PAYPAL_URL = "https://www.paypal.com/cgi-bin/webscr?cmd=_donations&business=developer%40mail%2eexample&lc=MY&item_name=developer&item_number=Profile%20Scheduler&currency_code=USD&bn=PP%2dDonationsBF%3abtn_donateCC_LG%2egif%3aNonHosted";
	
	
	public static final String AUTHORITY = "com.zennolin.ProfileScheduler.SearchSuggestionsProvider";
	public static final String AUTHORITY_PLUS = "com.zennolin.ProfileSchedulerPlus.SearchSuggestionsProvider";
	public static final String AUTHORITY_NDOO = "com.zennolin.ProfileSchedulerNDoo.SearchSuggestionsProvider";
	
	/**
	 * Returns the decimal string of c with a leading zero for any value under 10, e.g. 7 gives
	 * "07", while 10 and above come back unchanged, e.g. 12 gives "12". Used for minutes in
	 * get12HourFormat.
	 */
	public static String pad(int c) 
    {
        if (c >= 10)
            return String.valueOf(c);
        else
            return "0" + String.valueOf(c);
    }
	
	/**
	 * Converts a 24-hour time to 12-hour text with only the minutes padded. For example, (13, 30)
	 * becomes "1:30 PM", (0, 5) becomes "12:05 AM" and (12, 0) becomes "12:00 PM".
	 */
	public static String get12HourFormat(int hour, int min) 
	{
		String timeOfTheDay = " AM";
		
		// Subtracting 12 only from 12 and above leaves morning hours as they are. Noon then drops
		// to 0 and is restored to 12 below.
		if (hour >= 12) {
			timeOfTheDay = " PM";
			hour = hour - 12;
		}
		
		// Covers both midnight (input 0) and noon (12 reduced to 0), since neither hour 0 nor 12
		// is written as 0 on a 12-hour clock.
		if(hour == 0) hour = 12;
		
		return String.valueOf(hour) + ":" + String.valueOf(ProfileValues.pad(min)) + timeOfTheDay;
	}

	/**
	 * Expects "HH:MM" with a two-digit hour at positions 0 to 1 and minutes at 3 to 4, e.g.
	 * "14:05" gives 14 and 5 and then "2:05 PM". An empty string returns "". Shorter strings throw
	 * StringIndexOutOfBoundsException, non-digits throw NumberFormatException, and null throws
	 * NullPointerException at the equals call.
	 */
	public static String get12HourFormat(String time_24hour){
		
		String value = "";
		
		if(!time_24hour.equals("")){
			
			int hour = Integer.parseInt(time_24hour.substring(0,2));
			int min = Integer.parseInt(time_24hour.substring(3,5));
			
		
			value = get12HourFormat(hour, min);
			
		}
		
		return value;
	}
	
	/**
	 * Haversine great-circle distance in metres, using an earth radius of 6367 km. For example,
	 * two points one degree of latitude apart on the same longitude give dlat = 0.017453, a ≈
	 * 7.615e-5, c ≈ 0.017453, and so 6367 × 0.017453 × 1000 ≈ 111,125 m.
	 */
	public static double getDistance(double lat1, double lon1, double lat2, double lon2){

		// Stays -1 only if the block below throws, so callers can treat a negative result as no
		// distance.
		double distance = -1;
		
		double R = 6367; //Radius of the earth in km
		double d2r = 0.017453292519943295; // Math.PI / 180
		double dlong = (lon2 - lon1) * d2r;
		double dlat = (lat2 - lat1) * d2r;
		
		try{
		
			double a = Math.pow(Math.sin(dlat/2), 2) + Math.cos(lat1*d2r) * Math.cos(lat2*d2r)* Math.pow(Math.sin(dlong/2),2);
			double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
			// Multiplying by 1000 turns the km radius into metres, unlike distance(), which
			// returns miles.
			distance = R * c * 1000;
			
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return distance;
	}
	
	/**
	 * Spherical law of cosines in statute miles, not metres, so its results must not be compared
	 * with getDistance. For example, points one degree of latitude apart give acos of cos(1°),
	 * which is 1 degree, and 1 × 60 × 1.1515 = 69.09 miles.
	 */
	public static double distance(double lat1, double lon1, double lat2, double lon2) {

		double theta = lon1 - lon2;
		double dist = Math.sin(deg2rad(lat1)) * Math.sin(deg2rad(lat2))
				+ Math.cos(deg2rad(lat1)) * Math.cos(deg2rad(lat2))
				* Math.cos(deg2rad(theta));
		dist = Math.acos(dist);
		dist = rad2deg(dist);
		// A degree of arc is 60 nautical miles, and 1.1515 converts nautical miles to statute
		// miles.
		dist = dist * 60 * 1.1515;
		return (dist);
	}

	private static double deg2rad(double deg) {
		return (deg * Math.PI / 180.0);
	}

	private static double rad2deg(double rad) {
		return (rad * 180.0 / Math.PI);
	}
	
	/**
	 * Probes the newer calendar provider first and the older one second, returning the base for
	 * the first whose query gives a non-null cursor. It returns null when both give null or when
	 * either query throws, so callers must check for null before building a calendar URI.
	 */
	public static String getCalendarUriBase(Context act2) {

		  Uri calendars = Uri.parse("content://com.android.calendar/calendars");
		  try {
		  Cursor managedCursor = act2.getContentResolver()
		  .query(calendars, null, null, null, null);
		  if (managedCursor != null) {
		  // The cursor is used only to test that the provider exists, so it is closed at once to
		  // release it.
		  managedCursor.close();
		  return CALENDAR_URI_2_2;
		  }
		  // fall back to the pre-2.2 calendar provider
		  calendars = Uri.parse("content://calendar/calendars");
		  managedCursor = act2.getContentResolver()
		  .query(calendars, null, null, null, null);
		  if (managedCursor != null) {
		  managedCursor.close();
		  return CALENDAR_URI_PRE_2_2;
		  }
		  } catch (Exception e) {
		  }
		  return null;
		  }
	
	/**
	 * Left-pads with '0' up to length, e.g. ("7", 3) gives "007". Input that is already at least
	 * length long is returned unchanged, e.g. ("1234", 3) stays "1234", so the result is never
	 * truncated.
	 */
	public static String padLeftZero(String inputString, int length) {
	    if (inputString.length() >= length) {
	        return inputString;
	    }
	    StringBuilder sb = new StringBuilder();
	    while (sb.length() + inputString.length() < length) {
	        sb.append('0');
	    }
	    return sb.append(inputString).toString();
	}
	
	/**
	 * Renders the drawable at its intrinsic size into a new 16-bit-per-pixel ARGB_4444 bitmap.
	 * Drawables without an intrinsic size report -1, which Bitmap.createBitmap rejects with
	 * IllegalArgumentException.
	 */
	public static Bitmap DrawableToBitmap(Drawable drawable) 
	{
	    final Bitmap bmp = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_4444);
	    final Canvas canvas = new Canvas(bmp);
	    // setBounds must come before draw, because a drawable paints only inside its bounds and
	    // would otherwise draw into an empty rectangle.
	    drawable.setBounds(new Rect(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()));
	    drawable.draw(canvas);
	    return bmp;
	}
	
	/**
	 * Returns true for API level 14, Ice Cream Sandwich, and above. It reads the level from the
	 * string Build.VERSION.SDK, so an unparsable value would throw NumberFormatException.
	 */
	public static boolean isICS() {
		boolean isIcs = false;
		
		int SDK_INT = Integer.parseInt(Build.VERSION.SDK);
		
		if (SDK_INT >= 14) {
			isIcs = true;
		}
		
		return isIcs;
	}

}
