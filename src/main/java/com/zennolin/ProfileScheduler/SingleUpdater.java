/*
 * Process-wide singleton that decides which sound profile should be active and applies it.
 * checkRulePriority walks rule types in the priority order stored in "RULE_PREF" and asks the
 * scheduler and rule managers whether each one applies; if none does, it asks the current
 * scheduler or rule for its next profile. activateProfile records the choice in the
 * "ACTIVE_PROFILE" preferences, and updateProfileList applies the profile's settings, logs it,
 * updates the status-bar notification and redraws both home-screen widgets. The class also gathers
 * location inputs into "RULE_PREF" (network or GPS fixes through one reused listener, and cell IDs
 * through telephony), arms or cancels the location and calendar check alarms, and can clear or
 * seed the profile database. MyTimer keeps mRemainingTime and the widget current while a profile
 * timer runs.
 */
package com.zennolin.ProfileScheduler;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;
import android.widget.RemoteViews;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class SingleUpdater {
  	/**
  	 * Last fix in microdegrees (degrees × 1E6, truncated to int); -1 until GeoUpdateHandler
  	 * receives a fix.
  	 */
  	public int mLat = -1;
  	public int mLng = -1;
  	/**
  	 * Accuracy of the last fix in metres as reported by Location; -1 until the first fix.
  	 */
  	public float mAccuracy = -1;
  	/**
  	 * Countdown text in "H:MM" form, shown on the widget while a profile timer runs; when empty,
  	 * updateWidget computes it from the timer.
  	 */
  	public String mRemainingTime;
  	/**
  	 * Both provider flags are reset to false at the start of every getUserLocation call and only
  	 * set to true when map-location rules exist.
  	 */
  	public boolean bGpsEnabled = false;
  	public boolean bNetworkEnabled = false;
	
	/**
	 * Holds the one shared instance; close() sets it to null so the next getSingleUpdater call
	 * builds a new one.
	 */
	private static SingleUpdater ref;  // private static member
	/**
	 * Context passed to the first getSingleUpdater call; later callers' contexts are ignored while
	 * this instance lives.
	 */
	private Context mContext;
  	private LocationManager locationManager;
  	/**
  	 * At most one countdown is kept here; activateProfile cancels the old one before it starts a
  	 * replacement.
  	 */
  	private MyTimer mTimer;
  	/**
  	 * Created on first use and reused, so removeUpdates on a later call can find the earlier
  	 * registration.
  	 */
  	private GeoUpdateHandler mGeoHandler;
    /**
     * Filters and receiver are built once, on the first registerReceiver call, and reused after
     * that.
     */
    private IntentFilter batteryFilter;
    private IntentFilter headsetFilter;
    private IntentFilter wifiFilter;
    private IntentFilter BTConnectFilter;
    private IntentFilter BTDisconnectFilter;
  	private RuleIntentReceiver receiver;
  	
	private SingleUpdater(Context context){
		// private constructor
		mContext = context;
		mRemainingTime = "";
	}
	
	/**
	 * The first call creates the instance bound to its context, and every later call returns that
	 * same object until close() runs.
	 */
	public static SingleUpdater getSingleUpdater(Context context){ 
        if( ref == null) { 
        	// it's ok, we can call this constructor
            ref = new SingleUpdater(context); 
        } 
        return ref ; 
    }
	
    /**
     * Cloning always throws, so a copy of the singleton cannot be made this way.
     */
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }
    
    /**
     * Returns true when some check activated a profile. A running timer with priority, or a locked
     * profile, stops evaluation before any managers are created.
     */
    public boolean checkRulePriority(boolean bReactivate, boolean bToast)
    {
    	boolean bActivated = false;
    	
    	// Clears cached coordinates and the cell ID when they are more than 15 minutes old. The
    	// boolean it returns is not used here.
    	updateLocation();
    	  		
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
	    boolean bTimerPropertyPriorityPref = prefs.getBoolean("timerPriorityPref", true);
    	ProfileTimer myProfileTimer = new ProfileTimer(mContext);
	  	   
		SharedPreferences activeProfilePref = mContext.getSharedPreferences("ACTIVE_PROFILE", 0);
	    
		// timerPriorityPref defaults to true, so when the preference is unset a running
		// ProfileTimer blocks every rule and scheduler check.
		if ((bTimerPropertyPriorityPref && myProfileTimer.isRunning()) || 
				(activeProfilePref.getBoolean("lock_profile", false)))
			return false;
		       
		SharedPreferences rulePref = mContext.getSharedPreferences("RULE_PREF", 0);
		// The length of this resource array sets how many priority slots are examined.
		String[] rule_array = mContext.getResources().getStringArray(R.array.ruleListArray);
		
		// Both ids are read before the loop, so the fallback below uses the scheduler or rule that
		// was active when this call began.
		int schedulerId = activeProfilePref.getInt("schedulerId", -1);
		int ruleId = activeProfilePref.getInt("ruleId", -1);
		boolean bManualTrigger = activeProfilePref.getBoolean("manual_trigger", false);
		
		RuleManager rm = new RuleManager(mContext);
		SchedulerManager sm = new SchedulerManager(mContext);
		
		int len = rule_array.length;
		for (int i=0; i<len; i++)
		{
			// Slot i holds the rule type stored under "priority"+i and defaults to i. With no
			// saved ordering, slot 3 checks type 3. Type 9 means the scheduler.
			int ruleType = rulePref.getInt("priority" + String.valueOf(i), i);
			// While a manual trigger is pending, type 9 skips the scheduler branch and falls
			// through to checkRuleList like any other type.
			if ((ruleType == 9) && !bManualTrigger) // scheduler type
			{
				if (checkSchedulerList(sm, bReactivate, bToast))
				{
					// The first slot that activates a profile wins; lower-priority slots are not
					// checked, and the pending manual trigger is cleared.
					bActivated = true;
					setManualTrigger(false);
					break;	
				}
			} 
			else			
			if (checkRuleList(rm, ruleType, bReactivate))
			{
				bActivated = true;
				setManualTrigger(false);
				break;
			}
		}

		// The fallback runs only when no slot matched. An active scheduler takes precedence over
		// an active rule, and with neither (-1 for both) nothing further happens.
		if (!bActivated)
		{
			if (schedulerId != -1)
			{		
				if (sm.activateNextProfile(bReactivate))
				{
					bActivated = true;
					setManualTrigger(false);
				}
			} else
			if (ruleId != -1)
			{
				if (new RuleProfileUpdater(mContext).activateNextProfile(bReactivate))
				{
					bActivated = true;
					setManualTrigger(false);
				}
			}
		}

		// Both managers are released on every path that got past the early return.
		sm.close();
	  	rm.release();
	  	
    	return bActivated;
    }
    
    /**
     * Returns true when the last stored update is under 15 minutes old (900000 ms = 15 × 60 ×
     * 1000). Otherwise it clears accuracy, latitude, longitude and cell_id and returns false.
     * lastUpdate itself is not changed, so every call keeps clearing until getUserLocation or
     * GeoUpdateHandler stamps a fresh time. A never-set lastUpdate defaults to 0, which always
     * counts as stale.
     */
    public boolean updateLocation()
    {
    	boolean result = false;
      	SharedPreferences rulePref = mContext.getSharedPreferences("RULE_PREF", 0);
    	Calendar now = Calendar.getInstance();
  		SharedPreferences.Editor editor = rulePref.edit();

	    long lastUpdate = rulePref.getLong("lastUpdate", 0);
	    
	    if (now.getTimeInMillis() - lastUpdate > 900000){  // cache value for 15 minutes
		   	editor.putString("accuracy", "");
		   	editor.putLong("latitude", -1);
		   	editor.putLong("longitude", -1);
		   	editor.putLong("cell_id", -1);
		   	editor.commit();
	    }else{
	    	result = true;
	    }
	    
	    return result;
    }

    /**
     * One RuleIntentReceiver instance is registered for five actions: battery changes, headset
     * plugging, Wi-Fi supplicant connection changes, and Bluetooth ACL connect and disconnect.
     */
    public void registerReceiver()
    {
	    if (batteryFilter == null)
	    	batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
	    if (headsetFilter == null)
	    	headsetFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
	    if (wifiFilter == null)
	    	wifiFilter = new IntentFilter(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
		
	    if (BTConnectFilter == null)
	    	BTConnectFilter = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
	    
	    if (BTDisconnectFilter == null)
	    	BTDisconnectFilter = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);

  		if (receiver == null)
  			receiver = new RuleIntentReceiver();
  		// Registration goes through the application context, so it is tied to the application
  		// rather than to whatever component context was stored.
  		mContext.getApplicationContext().registerReceiver(receiver, headsetFilter);
  		mContext.getApplicationContext().registerReceiver(receiver, batteryFilter);
  		mContext.getApplicationContext().registerReceiver(receiver, wifiFilter);
  		mContext.getApplicationContext().registerReceiver(receiver, BTConnectFilter);
  		mContext.getApplicationContext().registerReceiver(receiver, BTDisconnectFilter);
    }
    
	/**
	 * Schedules a one-shot broadcast to RuleIntentReceiver with the given action, duration
	 * milliseconds from now, while rule type 7 is active; otherwise it cancels that broadcast.
	 * Because the request code (0), target class and action are the same each time, the
	 * PendingIntent matches the earlier one. set therefore replaces any pending alarm, and cancel
	 * removes it. For example, a duration of 300000 fires five minutes later.
	 */
	public void registerLocationCheckIntent(String action, int duration)
	{
        AlarmManager am = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);			
		Intent locationIntent = new Intent(mContext, RuleIntentReceiver.class);
		locationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		locationIntent.setAction(action);
		PendingIntent locationSender = PendingIntent.getBroadcast(mContext,
				0, locationIntent, PendingIntent.FLAG_UPDATE_CURRENT);	
		
		RuleManager rm = new RuleManager(mContext);
		
		// Type 7 is the rule type whose conditions updateLocationType inspects for location data.
		if (rm.checkScenarioActive(7)) {	
	        am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + duration, locationSender);
		} else {
        	am.cancel(locationSender);	  		
		}
	  	rm.release();
	}
	
	/**
	 * Asks RuleManager to reload calendar rules, then releases it.
	 */
	public void getCalendarUpdate()
	{
        RuleManager rm = new RuleManager(mContext);
    	rm.reloadCalendarRules();	
    	rm.release();
	}
	
	/**
	 * Works like registerLocationCheckIntent but is gated on rule type 4. A different action
	 * string keeps this alarm's PendingIntent separate from the location one.
	 */
	public void registerCalendarCheckIntent(String action, int duration)
	{
		AlarmManager am = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);			
		Intent calendarScheduledIntent = new Intent(mContext, RuleIntentReceiver.class);
		calendarScheduledIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		calendarScheduledIntent.setAction(action);
		PendingIntent calendarSender = PendingIntent.getBroadcast(mContext,
				0, calendarScheduledIntent, PendingIntent.FLAG_UPDATE_CURRENT);	
		
		RuleManager rm = new RuleManager(mContext);
		
		if (rm.checkScenarioActive(4)) {	
	        am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + duration, calendarSender);
		} else {
        	am.cancel(calendarSender);	  		
		}
	  	rm.release();
  	}

	/**
	 * Returns false without touching the widget when the scheduler is disabled. When it is
	 * enabled, the next profile is always scheduled and the widget redrawn, whether or not a
	 * profile was activated.
	 */
	public boolean checkSchedulerList(SchedulerManager sm, boolean bReactivate, boolean bToast)
	{
		boolean status = false;
		
		if (sm.isEnabled())
		{
  			// The && short-circuits, so activateScheduledProfile runs only when a scheduler entry
  			// covers the current time.
  			if (sm.getSchedulerWithinRange() && sm.activateScheduledProfile(bReactivate))
					status = true;
  				
  			sm.scheduleNextProfile(bToast);
  			updateWidget();
 		}
		
		return status;
	}

	/**
	 * The global rule switch is checked first; when it is off, checkRule is not called and the
	 * result is false.
	 */
	public boolean checkRuleList(RuleManager rm, int ruleType,  boolean bReactivate)
	{
		boolean status = false;
		
		if (new RuleProfileUpdater(mContext).isRuleEnabled() && rm.checkRule(ruleType, true, bReactivate))
		{
			status = true;
		}
		
  		return status;
	}
	
	/**
	 * Empties seven tables and resets the active-profile record. An SQLException from open is
	 * ignored and the clears still run.
	 */
	public void restoreSettings()
	{
	    DbAdapter db = new DbAdapter(mContext);
		
		try { 
			db.open();	 
		} catch (SQLException e) {
		};
		
		db.clearTable("schedulers");
		db.clearTable("calendar");
		db.clearTable("rules");
		db.clearTable("profile_whitelist");
		db.clearTable("whitelist");
		db.clearTable("profiles");
		db.clearTable("profile_log");

		db.close();

		SharedPreferences activeProfilePref = mContext.getSharedPreferences("ACTIVE_PROFILE", 0);
		SharedPreferences.Editor editor = activeProfilePref.edit();
		// Clears the active name and ids to the -1 sentinel and sets both refresh flags, the same
		// flags activateProfile sets after a change.
		editor.putString("name", "");
		editor.putInt("schedulerId", -1);
		editor.putInt("ruleId", -1);
		editor.putBoolean("refresh_scheduler", true);
		editor.putBoolean("refresh_rule", true);
		editor.commit();
	}
	
	/**
	 * Inserts five built-in profiles that use the device's default ringtone and notification
	 * sounds.
	 */
	public void populateDefaultProfileList()
	{	
		String ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE).toString();
		String notifUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString();

		DbAdapter db = new DbAdapter(mContext);
		
		try { 
			db.open();	 
		} catch (SQLException e) 
		{
		};
		
		db.insertProfile(mContext.getString(R.string.normal), true, 0, true, 0, 5, 5, 5, 8, 5,
				1, 1, 1, ringtoneUri, notifUri, 0, -1, -1, -1, -1, -1, -1, 2, -1, "", -1, "",
				-1, -1, "", -1, true, 3, -1, -1, -1, "", -1);
		
		db.insertProfile(mContext.getString(R.string.meeting), true, 5, true, 5, 2, 2, 2, 2, 2,
				1, 1, 1, ringtoneUri, notifUri, 0, -1, -1, -1, -1, 0, -1, 2, -1, "Meeting", -1, "",
				-1, -1, "", -1, true, 3, -1, -1, -1, "", -1);	
		
		db.insertProfile(mContext.getString(R.string.silent), true, 3, true, 3, 0, 0, 0, 0, 0,
				1, 1, 1, ringtoneUri, notifUri, 0, -1, -1, -1, -1, -1, -1, 2, -1, "", -1, "",
				-1, -1, "", -1, true, 3, -1, -1, -1, "", -1);	
		
		db.insertProfile(mContext.getString(R.string.night), true, 8, true, 8, 3, 3, 7, 3, 3,
				0, 0, 0, ringtoneUri, notifUri, 0, -1, -1, -1, -1, -1, 10, 2, 0, "", -1, "",
				-1, -1, "", -1, true, 3, -1, -1, -1, "", -1);	
		
		db.insertProfile(mContext.getString(R.string.outdoor), true, 9, true, 9, 7, 7, 7, 15, 7,
				1, 1, 1, ringtoneUri, notifUri, 0, -1, -1, -1, -1, -1, 255, 2, -1, "", -1, "",
				-1, -1, "", -1, true, 4, -1, -1, -1, "", -1);
				
		// Sets row_order to _id for each row the query returns, so the list order follows
		// insertion order.
		Cursor c = db.queryTable("profiles", true);
	
		if (c != null){
			if(c.moveToFirst()){
				do {
					String profile = c.getString(c.getColumnIndex("name"));
					int order = c.getInt(c.getColumnIndex("_id"));
					db.updateProfileIntField(profile, "row_order", order);	
				} while (c.moveToNext());
			}
			c.close();
		}
		db.close();
	}

  	/**
  	 * The timer handling runs before the early-return check below, so a duplicate activation can
  	 * still cancel or restart the countdown. Nothing is applied to the device here; that happens
  	 * in updateProfileList.
  	 */
  	public void activateProfile(String profileName, int schedulerId, int ruleId, 
  			String startTime, String endTime, String ruleInfo, boolean bCancelTimer, boolean bReActivate)
  	{
		SharedPreferences activeProfilePref = mContext.getSharedPreferences("ACTIVE_PROFILE", 0);
  		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
  		ProfileTimer myProfileTimer = new ProfileTimer(mContext);
  		boolean bLockProfile = activeProfilePref.getBoolean("lock_profile", false);
  		
   	   	if (bCancelTimer)
  		{
	  	   	// The running timer is cancelled only when the caller asks for it and either the timer
	  	   	// lacks priority (preference false) or the profile is locked.
	  	   	if (myProfileTimer.isRunning() && ((prefs.getBoolean("timerPriorityPref", true) == false) || bLockProfile))
  		  	{
  		     	myProfileTimer.cancelTimer();
  		     	if (mTimer != null)
  		     		mTimer.cancel();
  		   	}
  		}
  		
  		// A timer that is still running gets a fresh MyTimer that ticks every 30000 ms for the
  		// remaining time. The old one is cancelled first, so ticks are never doubled.
  		if (myProfileTimer.isRunning())
  		{
  			long remainingTime = myProfileTimer.remainingMillis();
  			int updateInterval = 30000;
    	  	Log.d("DEBUG", "Remaining Time:" +  String.valueOf(remainingTime));
    		if (mTimer != null)
    			mTimer.cancel();
   			mTimer = this.new MyTimer(remainingTime, updateInterval);

  			mTimer.start();
  		}
   	   	
  		// Unless reactivation is forced, a request for the rule or scheduler that is already
  		// active returns here. For example, stored ruleId 5 with an incoming ruleId 5 writes
  		// nothing. The -1 sentinel never counts as a match, and the -2 default cannot match a
  		// caller's -1.
  		if (!bReActivate)
  		{
	  		int oldRuleId = activeProfilePref.getInt("ruleId", -2);
	  		int oldSchedulerId = activeProfilePref.getInt("schedulerId", -2);
	  		
	  		if ((oldRuleId == ruleId && ruleId != -1) ||
	  			(oldSchedulerId == schedulerId && schedulerId != -1))
	  			return;
  		}

  		// The previous name must be read before the editor overwrites "name".
  		String prevProfile = activeProfilePref.getString("name", "");
	  		
		SharedPreferences.Editor editor = activeProfilePref.edit();
		editor.putInt("schedulerId", schedulerId);
		editor.putInt("ruleId", ruleId);
		editor.putBoolean("refresh_scheduler", true);
		editor.putBoolean("refresh_rule", true);
		editor.putString("name", profileName);
		editor.putString("prevProfile", prevProfile);
		editor.putString("ruleInfo", ruleInfo);
		editor.putString("nowStartTime", startTime);
		editor.putString("nowEndTime", endTime);
		editor.commit();

	    boolean b24HourFormat = prefs.getBoolean("twentyFourHrPref", true);
		
	    // Conversion happens after the commit, so the stored times stay in 24-hour form.
	    // updateWidget converts them again from the stored values.
	    if (!b24HourFormat)
		{
	    	startTime = ProfileValues.get12HourFormat(startTime);
	    	endTime = ProfileValues.get12HourFormat(endTime);
		}
	    
	    String info = "";
  		
  		// A time range takes precedence over rule text; for example, times 08:00 and 17:00 give "
  		// (08:00 - 17:00)". startTime and ruleInfo must not be null.
  		if (!startTime.equals(""))	
  			info = " (" + startTime + " - " + endTime + ")";
  	  	else if (!ruleInfo.equals(""))
  	  	{
  	  		info = " (" + ruleInfo + ")";
  	  	}
  		
  		updateProfileList(profileName, info);
   	}
     	
  	/**
  	 * Applies the named profile only when the lookup returns a row. Any exception while reading or
  	 * applying it is swallowed, the cursor is closed in finally, and the widget is redrawn in
  	 * every case.
  	 */
  	private void updateProfileList(String activeProfileName, String info)
  	{
  	   	// The icon at index 0 is used unless a matching row supplies another one.
  	   	int statusBarIcon = ProfileValues.mStatusIcons[0];
   		boolean bStatusBar;   		
		Log.d("DEBUG", "update profile list");
		DbAdapter dba = new DbAdapter(mContext);
		
		try { 
			dba.open();	 
		} catch (SQLException e) {
		};
		
		Cursor c = dba.queryProfileByName(activeProfileName);

		if (c != null){
			try{
				if(c.moveToFirst()){
					do {
						// If several rows match the name, the status and icon of the last row are
						// used.
						if (c.getInt(c.getColumnIndex("status")) == 0)
							bStatusBar = false;
						else
							bStatusBar = true;

						// The statusbar_icon column is an index into ProfileValues.mStatusIcons.
						statusBarIcon = ProfileValues.mStatusIcons[c.getInt(c.getColumnIndex("statusbar_icon"))];
						
					} while (c.moveToNext());
		
					ProfileManager myPM = new ProfileManager(mContext);
					myPM.readProfileSettings(activeProfileName);
					myPM.setProfileSettings();
					myPM.close();
	
					logDB(" - " + activeProfileName + info);
					
					ProfileStatusBar myStatusBar = 
							new ProfileStatusBar(mContext, activeProfileName, info, statusBarIcon);
	
				    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
				    boolean bstatusbarIconPref = prefs.getBoolean("statusbarIconPref", true);
					
					// The notification is shown only when the global preference (default true) is
					// on and the profile's status column is non-zero; otherwise any existing one
					// is cancelled.
					if (bstatusbarIconPref && bStatusBar)
						myStatusBar.notifyManager();
					else
						myStatusBar.cancel();

				}
			} catch (Exception e) {} finally{
				c.close();
			}
		}
		dba.close();
		
		updateWidget();
  	}
  	 
  	public void setManualTrigger(boolean bManualTrigger)
  	{
		SharedPreferences activeProfilePref = mContext.getSharedPreferences("ACTIVE_PROFILE", 0);
		SharedPreferences.Editor editor = activeProfilePref.edit();
		editor.putBoolean("manual_trigger", bManualTrigger);
		editor.commit();
  	}
  	 
	/**
	 * Builds the "now" and "next" lines from the stored active-profile state and pushes them to
	 * every instance of both widget providers.
	 */
	public void updateWidget()
	{
		boolean bTimerActive = false;
	     String nowProfileText;
	     String nextProfileText;
	     String tempNextProfile;
	     String remainingHour;
	     String remainingMin;
	     String info = "";
	     
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(mContext);
       	
		SharedPreferences activeProfilePref = mContext.getSharedPreferences("ACTIVE_PROFILE", 0);
		String activeProfileName = activeProfilePref.getString("name", "");
		String startTime = activeProfilePref.getString("nowStartTime", "");
		String endTime = activeProfilePref.getString("nowEndTime", "");
		String ruleInfo = activeProfilePref.getString("ruleInfo", "");
		String nextProfileName = activeProfilePref.getString("nextProfile", "");
		String nextScheduledProfileName = activeProfilePref.getString("nextScheduledProfile", "");
		String nextStartTime = activeProfilePref.getString("nextStartTime", "");
		String nextEndTime = activeProfilePref.getString("nextEndTime", "");
  		int schedulerId = activeProfilePref.getInt("schedulerId", -1);

    	String prefName = "TIMER_PREFERENCE";
		SharedPreferences timerPref = mContext.getSharedPreferences(prefName, 0);

		ProfileTimer myProfileTimer = new ProfileTimer(mContext);

  		// While a timer runs, the countdown profile and its follow-up from TIMER_PREFERENCE
  		// replace the stored names. The current time range moves into the next slot, and the
  		// remaining time takes the place of the range.
  		if (myProfileTimer.isRunning())
  		{
  			activeProfileName = timerPref.getString("timerCountdownProfile", activeProfileName);
  	    	nextProfileName = timerPref.getString("timerNextProfile", nextProfileName);

  			nextStartTime = startTime;
  	    	nextEndTime = endTime;
  			startTime = "";
  	    	endTime = "";

  	    	// Minutes are rounded up: 5,430,000 ms gives 5,430,000/3,600,000 = 1 hour and (90 %
  	    	// 60) + 1 = 31 minutes, so "1:31".
  	    	if (mRemainingTime.equals(""))
  	    	{
  	    		// if mRemainingTime is empty, force an update
	  	    	long remainingTime = myProfileTimer.remainingMillis();
		    	remainingHour = String.valueOf(remainingTime/3600000);	  	    	
		      	remainingMin = String.valueOf(((remainingTime/60000) % 60) + 1);
		      	mRemainingTime = remainingHour + ":" + ProfileValues.padLeftZero(remainingMin, 2);
  	    	}
  	    	ruleInfo = mRemainingTime;
  	    	bTimerActive = true;
  		}
  	     		
       	int profileIcon = 0;
       	int profileColor = ProfileValues.colorArray[0];
       	int nextProfileColor = ProfileValues.colorArray[1];
  		
        tempNextProfile = nextProfileName;
        
        // With no active scheduler, the next-profile colour comes from the next scheduled profile,
        // matching the text chosen further down.
        if (schedulerId == -1)
        	tempNextProfile = nextScheduledProfileName;

  		DbAdapter dba = new DbAdapter(mContext);
		
  		try { 
			dba.open();	 
  		} 
  		catch (SQLException e) {
  		};

  		Cursor c = dba.queryProfileByName(activeProfileName);
  		Cursor cNextProfile;
  		
  		try{
  			if (c != null){
  				if(c.moveToFirst()){
  					profileIcon = c.getInt(c.getColumnIndex("icon"));
  					// The colour is picked by _id modulo the palette length; with five colours,
  					// _id 7 would use index 2.
  					profileColor = ProfileValues.colorArray[c.getInt(c.getColumnIndex("_id")) % ProfileValues.colorArray.length];
    				// The next profile is looked up only when the active profile was found, so
    				// otherwise nextProfileColor keeps its default.
    				if (!tempNextProfile.equals(""))
    				{
    					cNextProfile = dba.queryProfileByName(tempNextProfile);
      					try{
      						if (cNextProfile != null){
      		      				if(cNextProfile.moveToFirst()){
      		      					nextProfileColor = ProfileValues.colorArray[cNextProfile.getInt(cNextProfile.getColumnIndex("_id")) % ProfileValues.colorArray.length];
      		      				}
      		      			}
      					} catch (Exception e) {} finally{
      							cNextProfile.close();
      					}
    				}
    				
  				}
  			}
  		} catch (Exception e) {
  			e.printStackTrace();
  		} finally {
 			c.close();
  		}
  		
  		dba.close();
  		
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
	    boolean b24HourFormat = prefs.getBoolean("twentyFourHrPref", true);
		
	    if (!b24HourFormat)
		{
	    	startTime = ProfileValues.get12HourFormat(startTime);
	    	endTime = ProfileValues.get12HourFormat(endTime);
	    	nextStartTime = ProfileValues.get12HourFormat(nextStartTime);
	    	nextEndTime = ProfileValues.get12HourFormat(nextEndTime);
		}
	    
  		if (!startTime.equals(""))	
  			info = " (" + startTime + " - " + endTime + ")";
  	  	else if (!ruleInfo.equals(""))
  	  	{
  	  		info = " (" + ruleInfo + ")";
  	  	}
    	
  		nowProfileText = mContext.getString(R.string.widget_now) +  " " + activeProfileName + " " + info;
  		
        // -1 is passed as the widget id, and the views are applied through ComponentName to every
        // placed instance of each provider.
        RemoteViews remoteViews = MyWidgetProvider.buildRemoteViews(mContext, -1);
        ComponentName standardWidget = new ComponentName(mContext, MyWidgetProvider.class);
  		
        RemoteViews smallRemoteViews = MySmallWidgetProvider.createWidgetViews(mContext, -1);
        ComponentName smallWidget = new ComponentName(mContext, MySmallWidgetProvider.class);
        
        remoteViews.setTextViewText(R.id.text_now_profile, nowProfileText);
        remoteViews.setImageViewResource(R.id.profile_icon, ProfileValues.mListIcons[profileIcon]);
        remoteViews.setImageViewResource(R.id.now_profile_color, profileColor);
        
        smallRemoteViews.setTextViewText(R.id.text_now_profile, activeProfileName);
        smallRemoteViews.setImageViewResource(R.id.profile_icon, ProfileValues.mListIcons[profileIcon]);
        smallRemoteViews.setImageViewResource(R.id.now_profile_color, profileColor);
        
  		// A running timer takes precedence. Otherwise, with the scheduler preference on, a missing
  		// scheduler shows the next scheduled profile and its range (or the "no scheduler" text),
  		// and an active scheduler shows nextProfile.
  		if (bTimerActive)
  		{
  	  		nextProfileText = mContext.getString(R.string.widget_next) + " " + nextProfileName;
  		}
  		else if (prefs.getBoolean("enableSchedulerPref", true))
        {
  			Log.d("DEBUG", "Next:" + nextProfileName);
  	  		if (schedulerId == -1)
  	  		{
   	  	  		if (!nextStartTime.equals(""))	
 	  		  		nextProfileText = mContext.getString(R.string.widget_next) + " " + nextScheduledProfileName + " " + " (" + nextStartTime + " - " + nextEndTime + ")";
  	  	  		else
 	  		  		nextProfileText = mContext.getString(R.string.widget_next) + " " + "(" + mContext.getString(R.string.no_scheduler) + ")";
  	  		}
  	  		else
	  			nextProfileText = mContext.getString(R.string.widget_next) + " " + nextProfileName;
        }
  		else // scheduler disable
  		{
  			nextProfileText = mContext.getString(R.string.widget_next) + " (" + mContext.getString(R.string.scheduler_disable) + ")";  	  		
  		}
  		
    	// Only the standard widget gets a next line; the small widget shows only the current name,
    	// icon and colour.
    	remoteViews.setTextViewText(R.id.text_next_profile, nextProfileText);
        remoteViews.setImageViewResource(R.id.next_profile_color, nextProfileColor);

  	    appWidgetManager.updateAppWidget(standardWidget, remoteViews);  	    
  	    appWidgetManager.updateAppWidget(smallWidget, smallRemoteViews);
	}
	
	/**
	 * Returns true when a location listener was registered or a cell ID was read. It returns false
	 * at once when no type-7 rule is active.
	 */
	public boolean getUserLocation(){
		 long cellID = -1;
		 boolean status = false;
		 boolean bCellId = false;
		 
		 bGpsEnabled = false;
		 bNetworkEnabled = false;
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		// "1" excludes the network provider and "2" excludes GPS; the default "0" allows both.
		String locationPref = prefs.getString("locationProviderPref", String.valueOf(0));
		
		
		Log.d("DEBUG","getUserLocation");
      	RuleManager rm = new RuleManager(mContext);
		
		if (rm.checkScenarioActive(7) == false)
		{
		  	rm.release();
		  	return false;
	  	}
		else
		  	rm.release();

	  	Log.d("DEBUG","checking...");
		// Providers are checked only when some rule uses a map location, as recorded by
		// updateLocationType.
		if (mapLocationExist())
		{
	  	  	Log.d("DEBUG","map location exist");
			
			if (locationManager == null)
			    locationManager = (LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE);
			
			try{
				bNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) && 
						!locationPref.equals(String.valueOf(1));
			}
			catch (Exception ex)
			{
				
			}

			try{
				bGpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && 
						!locationPref.equals(String.valueOf(2));
			}
			catch (Exception ex)
			{
				
			}
		}
		
		// Both flags can be true only when mapLocationExist ran, so locationManager has already
		// been obtained by this point.
		if (bGpsEnabled || bNetworkEnabled)
		{
			// The network provider is preferred over GPS. A single GeoUpdateHandler is reused and
			// registered again on each call; it unregisters itself after its first fix.
			if (mGeoHandler == null)
				mGeoHandler = new GeoUpdateHandler();
			else
				locationManager.removeUpdates(mGeoHandler);
			// Updates arrive at most every 60000 ms with no minimum distance. The handler removes
			// itself after the first fix.
			if (bNetworkEnabled)
				locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 60000, 0, mGeoHandler);
			else
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 60000, 0, mGeoHandler);
			status = true;
		}
		
		bCellId = cellIDExist();
		
		if (bCellId)
		{
	  	  	Log.d("DEBUG","cell id exist");
			
			try{
				TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);		    
	
			    CellLocation genericLocation = tm.getCellLocation();
		    	// Cell locations of any other type leave cellID at -1 and status unchanged, as
		    	// does an exception from the telephony call.
		    	if (genericLocation instanceof GsmCellLocation)
		    	{ 
			    	GsmCellLocation location = (GsmCellLocation) tm.getCellLocation();	
		    	    cellID = location.getCid();
		    	    status = true;
		    	}
				else if (genericLocation instanceof CdmaCellLocation)
				{
					CdmaCellLocation location = (CdmaCellLocation) tm.getCellLocation();
					cellID = location.getBaseStationId();
		    	    status = true;
				}	
			} catch (Exception e) {
				
			} 
		}
	  	SharedPreferences rulePref = mContext.getSharedPreferences("RULE_PREF", 0);
	
		SharedPreferences.Editor editor = rulePref.edit();
		editor.putBoolean("gpsEnable", bGpsEnabled);
		editor.putBoolean("networkEnable", bNetworkEnabled);
	    // cell_id is written on every call, so -1 is stored whenever no cell ID was read.
	    editor.putLong("cell_id", cellID);
	    if (!bGpsEnabled && !bNetworkEnabled)
	    	editor.putString("accuracy", "");

	    // Stamping lastUpdate here makes updateLocation treat the cell data as fresh for the next
	    // 15 minutes.
	    if (cellID != -1 && bCellId)
	    {    
	    	Calendar now = Calendar.getInstance();
		    editor.putInt("retryCounter", 0);
		    editor.putLong("lastUpdate", now.getTimeInMillis());
		}
	    editor.commit();
		
		return status;
  }
  
  	/**
  	 * Only the static reference is dropped; registered receivers, the running MyTimer and the
  	 * location listener of this instance are not touched.
  	 */
  	public void close(){
  		ref = null;
  	}
  	
	/**
	 * Each entry is timestamped in "dd MMM HH:mm" form using the default locale. An SQLException
	 * from open is ignored.
	 */
	protected void logDB(String log){
		
		DbAdapter dba = new DbAdapter(mContext);
		
		try { 
			dba.open();	 
		} catch (SQLException e) {
		};
	
		Calendar now = Calendar.getInstance();
	    SimpleDateFormat date_format = new SimpleDateFormat("dd MMM HH:mm");		  
		Date resultdate = new Date(now.getTimeInMillis());
	
		dba.insertLog(date_format.format(resultdate), log);
	    
		// The log is trimmed to at most 30 rows, removing one row per deleteOldestLog call.
		while (dba.countRows("profile_log") > 30){
			dba.deleteOldestLog();
		}
	
		dba.close();
	}	

	/**
	 * Returns the flag written by updateLocationType; it is false until that method has run.
	 */
	protected boolean mapLocationExist()
	{
		SharedPreferences rulePref = mContext.getSharedPreferences("RULE_PREF", 0);
		return rulePref.getBoolean("containMapLoc", false);
	}

	protected boolean cellIDExist()
	{
		SharedPreferences rulePref = mContext.getSharedPreferences("RULE_PREF", 0);
		return rulePref.getBoolean("containCellId", false);
	}

	/**
	 * Sets containMapLoc when any type-7 condition contains a dot or "location_coordinate", and
	 * containCellId when any other condition exists. Both flags can be true at once. An exception,
	 * for example from a null condition, ends the scan, and only the flags found up to that point
	 * are stored.
	 */
	protected void updateLocationType()
	{
		Log.d("DEBUG", "update location type");
		boolean bMapLoc = false;
		boolean bCellId = false;
		
		DbAdapter dba = new DbAdapter(mContext);

		try { 
			dba.open(); 
		} catch (SQLException e) {
		};

		Cursor c = dba.queryRulesByType(7);

		if (c != null){
			try{
				if(c.moveToFirst()){
					do {   
						String condition = c.getString(c.getColumnIndex("rule_condition1"));
						if (condition.contains(".") || condition.contains("location_coordinate")){
							bMapLoc = true;
							Log.d("DEBUG", "contains map location");
						}
						else{
							bCellId = true;
							Log.d("DEBUG", "contains cell id");
						}
					} while (c.moveToNext());
		 
				}
			} catch (Exception e) {
			} finally{
				c.close();
			}
		}
		
  		dba.close();
  		
  		SharedPreferences rulePref = mContext.getSharedPreferences("RULE_PREF", 0);
  		
		SharedPreferences.Editor editor = rulePref.edit();
		editor.putBoolean("containCellId", bCellId);
		editor.putBoolean("containMapLoc", bMapLoc);
		editor.commit();
	}
	
    /**
     * Countdown timer that refreshes the widget with the remaining time.
     */	  
    public class MyTimer extends CountDownTimer {

      	/**
      	 * Counts down millisInFuture and calls onTick every countDownInterval ms; activateProfile
      	 * uses a 30000 ms interval.
      	 */
      	public MyTimer(long millisInFuture ,
      				   long countDownInterval)
      	{
      	   super(millisInFuture, countDownInterval);
       	}

      	/**
      	 * Nothing happens at the end, so mRemainingTime keeps its last value until updateWidget or
      	 * another tick changes it.
      	 */
      	@Override
      	public void onFinish()
      	{
      	}

      	/**
      	 * Uses the same rounding-up formula as updateWidget, writes the result into the outer
      	 * instance, and redraws the widget.
      	 */
      	@Override
      	public void onTick(long timeLeft)
      	{
	    	String remainingHour = String.valueOf(timeLeft/3600000);	  	    	
	      	String remainingMin = String.valueOf(((timeLeft/60000) % 60) + 1);
	      	mRemainingTime = remainingHour + ":" + ProfileValues.padLeftZero(remainingMin, 2);
  	    	Log.d("DEBUG", "update on tick");
	      	updateWidget();
      	}
   }

  	  
	/**
	 * Stores each fix in memory and in "RULE_PREF", sets refresh_rule in "ACTIVE_PROFILE", and
	 * then unregisters. Any exception is swallowed.
	 */
	public class GeoUpdateHandler implements LocationListener {
		
		@Override
	  	public void onLocationChanged(Location location){
	  
		try{
			SharedPreferences rulePref = mContext.getSharedPreferences("RULE_PREF", 0);
			
			Calendar now = Calendar.getInstance();
			// Coordinates are stored as microdegrees; a latitude of 12.345678 becomes 12345678.
			mLat = (int) (location.getLatitude() * 1E6);
	        mLng = (int) (location.getLongitude() * 1E6);
	      	mAccuracy = location.getAccuracy();

	  		SharedPreferences.Editor editor = rulePref.edit();
	  		String sAccuracy = "";
	  		  
	  	  	// An accuracy of 0 or less is stored as an empty string, while f_accuracy still gets
	  	  	// the raw value. An accuracy of 12.34 becomes "12.3".
	  	  	if (mAccuracy > 0){
	  			  DecimalFormat df = new DecimalFormat("0.0");
	  			  sAccuracy = df.format(mAccuracy);
	  		}
	  		Log.d("DEBUG", "on change mLat:" + String.valueOf(mLat));
	  		Log.d("DEBUG", "on change mLong:" + String.valueOf(mLng));
	  	  	editor.putString("accuracy", sAccuracy);
	  		editor.putFloat("f_accuracy", mAccuracy);
	  		editor.putLong("latitude", mLat);
	  		editor.putLong("longitude", mLng);
		    editor.putInt("retryCounter", 0);
		    // Resetting the retry counter and stamping lastUpdate lets updateLocation keep this
		    // fix for 15 minutes.
		    editor.putLong("lastUpdate", now.getTimeInMillis());
	  		editor.commit();
	  		
	  		Log.d("DEBUG", "accuracy latest:" + sAccuracy);
	
	  		SharedPreferences activeProfilePref = mContext.getSharedPreferences("ACTIVE_PROFILE", 0);
	  		editor = activeProfilePref.edit();
	  		editor.putBoolean("refresh_rule", true);
	  		editor.commit();
	  		
	      	if (locationManager != null)
	      		locationManager.removeUpdates(this);
		} catch (Exception e) {
	
		}
	
	  }
	  
	  /**
	   * Provider changes are ignored here; provider availability is checked again on each
	   * getUserLocation call.
	   */
	  @Override
	  public void onProviderDisabled(String provider){	  
	  }
	  
	  @Override
	  public void onProviderEnabled(String provider){
	  }
	
	  @Override
	  public void onStatusChanged(String provider, int status, Bundle extras){  
	  }
	}	
}
