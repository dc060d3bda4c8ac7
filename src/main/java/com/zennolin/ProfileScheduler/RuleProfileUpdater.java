/*
 * Picks and applies the device's sound profile from stored scenarios, and keeps the shared state
 * in the "ACTIVE_PROFILE" and "RULE_PREF" SharedPreferences in step with it. updateFromRules walks
 * the scenario table and activates the first active scenario whose scheduler and rule states pass.
 * If none passes, it falls back to the stored scenario's next profile, then records the next
 * upcoming scheduled label and refreshes widgets. activateProfile writes the new active state and
 * calls updateProfileNotification, which applies the profile, logs the change, shows or cancels
 * the notification and refreshes widgets. The other methods keep things around this flow up to
 * date: alarms for location and periodic rules, derived rule flags, default profiles and a full
 * reset. Each method that touches the database opens and closes its own DbAdapter.
 */
package com.zennolin.ProfileScheduler;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class RuleProfileUpdater {
	final private static String CLASS_NAME = "SingleUpdater";
	private Context context;
	/**
	 * Static, so all instances share one logger; every constructor call reassigns it from the
	 * given context.
	 */
	private static DebugLogger eventLog;
	/**
	 * Per-instance refresh timer: only activateProfile creates one and only cancelCountDown or a
	 * later activateProfile on the same instance stops it.
	 */
	private WidgetRefreshTimer countDownTimer;
	
	public RuleProfileUpdater(Context context) {
		this.context = context;
		
		RuleProfileUpdater.eventLog =  DebugLogger.getInstance(context);
	}
	
	/**
	 * Clears stale location data first, then evaluates scenarios unless rules are off or a profile
	 * timer takes priority. Returns true when a scenario matched or the fallback next profile was
	 * activated, and false when evaluation was skipped or nothing could be activated.
	 */
	public boolean updateFromRules(String broadcast, boolean autoTrigger, boolean initialUpdate) {  
		//evaluate scenarios and activate the matching profile, directly modify SharedPreferences 
		boolean matchRule = false; 
		eventLog.writeLog("SingleUpdater" + ": check rule by " + broadcast, true);
		//check location freshness first
		checkLocationFreshness();
			
		Log.d("SingleUpdater", "check rule priority");
		SharedPreferences globPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		ProfileTimer timer = new ProfileTimer(context);
		
		SharedPreferences appState = context.getSharedPreferences("ACTIVE_PROFILE", 0);
		// Rules are skipped while a profile timer runs and timerPriorityPref is on (default true),
		// or whenever profile_mode is 2; in both cases nothing is scheduled or written and false
		// is returned.
		if ((globPrefs.getBoolean("timerPriorityPref", true) && timer.isRunning()) || appState.getInt("profile_mode", 0) == 2) {
			matchRule = false; 
		} else {
			// Read once before any activation so the flag can be written back unchanged after
			// activateProfile runs.
			boolean manualTrigger = appState.getBoolean("manual_trigger", false);
			if (!this.isRuleEnabled()) {
				matchRule = false; 	
			} else {		
				RuleManager ruleManager = new RuleManager(context);
				AlarmScheduler alarm = new AlarmScheduler(context);
				
				// Only these three broadcasts reload calendar rules before evaluation; other
				// broadcasts evaluate against the calendar rules already loaded.
				if (broadcast.equals("com.zennolin.action.CALENDAR_START_TIME") || broadcast.equals("com.zennolin.action.LAUNCH_APP") || broadcast.equals("android.intent.action.BOOT_COMPLETED")) { 
					ruleManager.reloadCalendarRules();
					ruleManager.scheduleNextCalendarEvent();
				}
				
				DbAdapter mDbHelper = new DbAdapter(context);
				// An SQLException on open is swallowed and the method carries on with the helper
				// as it is.
				try {
					mDbHelper.open();
				} catch (SQLException e) {
				}
				
				// Starts as the stored active scenario id, but the loop below overwrites it with
				// each visited row's _id.
				int scenarioId = appState.getInt("scenarioId", -1);
				
				// Rows are visited in cursor order and the loop breaks on the first match, so an
				// earlier active scenario wins over a later one that also matches.
				Cursor cursor = mDbHelper.queryTable("scenario", true);
		        if (cursor!=null) {
		        	if (cursor.moveToFirst()) {
			        	do {
			        		//check if scenario match
			        		scenarioId = cursor.getInt(cursor.getColumnIndex("_id"));
			        		String profileName = cursor.getString(cursor.getColumnIndex("profile"));
			        		String nextProfile = cursor.getString(cursor.getColumnIndex("next_profile"));
			        		String scenarioLabel = cursor.getString(cursor.getColumnIndex("scenario_label"));
			        		int status = cursor.getInt(cursor.getColumnIndex("status"));
			        		
			        		boolean scenarioActive = (status == 1) ? true:false;
			        		Log.d(CLASS_NAME, "Looping through scenario:" + scenarioLabel);
   
			        		if (scenarioActive) {
			        			int schedulerState = alarm.getSchedulerState(scenarioLabel);
			        			int ruleState = ruleManager.evaluateRules(broadcast, scenarioLabel);
			        			eventLog.writeLog("SingleUpdater" + ": scenario label=" + scenarioLabel + ", scheduler result=" + schedulerState + ", ruleResult =" + ruleState, true);
				        		// A scenario matches when neither state is 1 and the two are not
				        		// both 2. For example, scheduler 2 with rule 0 matches, scheduler
				        		// 0 with rule 0 matches, and scheduler 2 with rule 2 does not.
				        		if (schedulerState != 1 && 
		        				 		ruleState != 1 && (schedulerState != 2 || ruleState != 2)) {
				        			matchRule = true; 
				        			
				        			// Both branches just store the value read before the loop, so
				        			// activation leaves the manual flag as it was.
				        			if (manualTrigger) {
				        				this.setManualTrigger(true);
				        			} else {
				        				this.setManualTrigger(false);
				        			}
				        			
				        			Log.d(CLASS_NAME, "condition matched, activating: " + scenarioLabel);
				        			eventLog.writeLog("SingleUpdater" + ": condition matched, activating rule "  + scenarioLabel, true);	
				        			// Passes initialUpdate as true, so activateProfile may cancel
				        			// a running profile timer when timer priority is off or
				        			// profile_mode is 2.
				        			this.activateProfile(profileName, nextProfile, scenarioLabel, scenarioId, 
				        					this.buildConditionText(scenarioLabel), true, autoTrigger);
				        			break;
			    				}
			        		}
			        	}
			        	while (cursor.moveToNext());
	        		}
			        cursor.close();
		        }
		        mDbHelper.close();
		        
		        // When nothing matched, scenarioId is the last visited row's _id, or the stored
		        // value if the cursor was null or empty. The fallback below therefore runs only
		        // when that value is not -1, and activateNextProfile then reads the stored id on
		        // its own.
		        Log.d(CLASS_NAME, "scenarioId:" + scenarioId);
		        //no action taken, activate next profile
		        if (!matchRule && scenarioId!= -1 && this.activateNextProfile(autoTrigger)) {
		        	Log.d(CLASS_NAME, "activating next profile");
					matchRule = true;
					
					if (manualTrigger) {
	    				this.setManualTrigger(true);
					} else {
						this.setManualTrigger(false);
					}
					
					eventLog.writeLog("SingleUpdater" + ": condition not matched, activate next profile", true);	
	    		}
		        
		        // update next schedule event
		        ScheduleTime nextEvent = ruleManager.scheduleNextCalendarEvent();
		        ScheduleTime nextSchedule = alarm.getNextSchedule(false);
		        String label = "";
		        
		        // Picks the label of whichever start time comes first. On equal times, after() is
		        // false, so the scheduler label wins; for example, both at 09:00 gives
		        // nextSchedule.label.
		        if (nextSchedule != null && nextEvent != null) {
		        	label = nextSchedule.startTime.after(nextEvent.startTime) ? nextEvent.label : nextSchedule.label;
		        } else if (nextSchedule == null && nextEvent != null) {
		        	label = nextEvent.label;
		        } else if (nextSchedule != null) {
		        	label = nextSchedule.label;
		        }
		        
		        // Label stays "" when neither source has an upcoming entry, and that empty label
		        // is saved as is.
		        this.saveNextScheduledProfile(label); 
		        this.updateWidgets();
		        
		        // clean up
		        alarm.close();
		        ruleManager.release();
			}
		}
		return matchRule; 
	}
	
	/**
	 * Returns 2 if any active scenario has an orientation-type rule, else 1 if any has a rule of
	 * the other listed types, else 0. Only the result 2 sets the orientation_sensor preference.
	 */
	protected int resolveScenarioState() {
		boolean orientationSensor = false;
		int state = 0;
		
		DbAdapter mDbHelper = new DbAdapter(context);
		try {
			mDbHelper.open();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		Cursor cursor = mDbHelper.queryTable("scenario", true);
        if (cursor!=null) {
        	if (cursor.moveToFirst()) {
	        	do {
	        		String scenarioLabel = cursor.getString(cursor.getColumnIndex("scenario_label"));
	        		int status = cursor.getInt(cursor.getColumnIndex("status"));
	        		
	        		boolean scenarioActive = (status == 1) ? true:false;
	        		Log.d(CLASS_NAME, "Looping through scenario:" + scenarioLabel);

	        		if (scenarioActive) {
	        			int ruleState = this.getRuleOrientationType(scenarioLabel);  
						// Later scenarios can overwrite a 1 with another 1, but the search stops
						// at the first 2, so 2 is never downgraded.
						if (ruleState != 0) {
							state = ruleState;
							// orientation sensor rule found, stop searching
							if (ruleState == 2) {
	        					break;
							}
	        			}
					} 
	        	}  while (cursor.moveToNext());
        	
	        	if (state == 2) {
	        		orientationSensor = true;
	        	}
        	}
	        cursor.close();
        }
        mDbHelper.close();
        

		// This final write replaces the per-scenario writes made inside getRuleOrientationType, so
		// the stored flag reflects the combined result.
		SharedPreferences rulePrefs = context.getSharedPreferences("RULE_PREF", 0);
        SharedPreferences.Editor rulePrefEditor = rulePrefs.edit();
        rulePrefEditor.putBoolean("orientation_sensor", orientationSensor);
        rulePrefEditor.apply();
		
		return state; 
	}
	
	/**
	 * Scans every rule of one scenario. Types 1, 4, 5, 6, 7 and 12 give 1, and type 10 gives 2 and
	 * stops the scan. For example, rules of types 4 then 10 give 2, and types 3 then 4 give 1.
	 */
	private int getRuleOrientationType(String scenarioLabel) {
		int result = 0; 
		
		DbAdapter mDbHelper = new DbAdapter(context);
		try {
			mDbHelper.open();
		} catch (SQLException e) {
		}
		Cursor cursor = mDbHelper.queryByColumn("rules", "label", scenarioLabel);
        if (cursor!=null) {
        	if (cursor.moveToFirst()) {
	        	do {
	        		int rule_type = cursor.getInt(cursor.getColumnIndex("rule_type"));
	        		if (rule_type == 6 || rule_type == 7 || rule_type == 1 || rule_type == 4 
	        				|| rule_type == 12 || rule_type == 5) {
	        			result = 1;
	        		} else if (rule_type == 10) {
	        			result = 2; 
	        			break;
	        		}
	        	}
	        	while (cursor.moveToNext());
        	}
	        cursor.close();
        }
        mDbHelper.close(); 
        
        // Writes orientation_sensor for this single scenario; callers that loop over scenarios may
        // overwrite it.
        SharedPreferences rulePrefs = context.getSharedPreferences("RULE_PREF", 0);
        SharedPreferences.Editor rulePrefEditor = rulePrefs.edit();
        if (result == 2) {
        	rulePrefEditor.putBoolean("orientation_sensor", true);
    	} else {
        	rulePrefEditor.putBoolean("orientation_sensor", false);
    	}
        rulePrefEditor.apply();
        
		
		return result;
	}
	
	/**
	 * Builds display text of the scheduler time range, if any, followed by each rule's name from
	 * ruleListArray, joined by " | ". For example, a scheduler plus two rules yields "range |
	 * nameA | nameB".
	 */
	private String buildConditionText(String scnLabel) {
		String condition = "";
		String[] ruleList = context.getResources().getStringArray(R.array.ruleListArray);
		SharedPreferences globalPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		boolean is24HrMode = globalPrefs.getBoolean("twentyFourHrPref", true);
		
    	DbAdapter mDbHelper = new DbAdapter(context);
        try {
        	mDbHelper.open();
        } catch (SQLException e) {
			e.printStackTrace();
		}
        // Only the first scheduler row for the label is used for the time range.
        long count = mDbHelper.countByColumn("schedulers", "label",  scnLabel);
        if (count > 0) {
        	//retrieve scheduler condition
        	Cursor scheduler_cursor = mDbHelper.queryByColumn("schedulers", "label", scnLabel);
	        if (scheduler_cursor!=null) {
	        	if (scheduler_cursor.moveToFirst()) {
	        		String startTimeStr = scheduler_cursor.getString(scheduler_cursor.getColumnIndex("start_time"));
		        	String endTimeStr = scheduler_cursor.getString(scheduler_cursor.getColumnIndex("end_time"));

		        	condition = "" + ProfileUtils.formatTimeRange(startTimeStr, endTimeStr, is24HrMode);
		        }
        		scheduler_cursor.close();
	        }
        }
        
        // Rules are read in cursor order; the separator is added only once condition is non-empty,
        // so the text never starts with " | ".
        Cursor cursor = mDbHelper.queryByColumn("rules", "label", scnLabel);
        if (cursor!=null) {
        	if (cursor.moveToFirst()) {
	        	do {
	        		int rule_type = cursor.getInt(cursor.getColumnIndex("rule_type"));
	        		
	        		if (!condition.equals(""))
	        			condition += " | ";
	        		
	        		// calendar rule: append its date range
	        		if (rule_type == 5) {
	        			// Type 5 appends its name, a space and then its date range from
	        			// rule_condition2.
	        			condition += ruleList[rule_type] + " ";
	        			Cursor calendar_cursor = mDbHelper.queryByColumn("rules", "label", scnLabel);
	    		        if (calendar_cursor!=null) {
		    		        if (calendar_cursor.moveToFirst()) {
		    		        	long startTime = 0; 
		    		        	long endTime = 0; 
		    		        	// The start and end come from the outer rules cursor's current
		    		        	// row; calendar_cursor only gates this step and is then closed.
		    		        	String condStr = cursor.getString(cursor.getColumnIndex("rule_condition2"));
		    		        	
		    		        	if (!condStr.equals("")) {
		    		        		int indexOfComma = condStr.indexOf(",");
		    		        		// rule_condition2 must look like "start,end" in epoch
		    		        		// milliseconds with the comma past index 0. For example,
		    		        		// "1000,2000" gives start 1000 and end 2000, while ",2000" or
		    		        		// a value with no comma appends no range.
		    		        		if (indexOfComma > 0) {	
				    		        	startTime = Long.parseLong(condStr.substring(0, indexOfComma));
				    		        	endTime = Long.parseLong(condStr.substring(indexOfComma+1, condStr.length()));
				    		        	
				    		        	Calendar start = Calendar.getInstance();
					    		        Calendar end = Calendar.getInstance();
					    		        start.setTimeInMillis(startTime);
					    		        end.setTimeInMillis(endTime);
					    		        
					    		        condition += ProfileUtils.formatDateRange(start.getTime(), end.getTime(), is24HrMode); 	
		    		        		}
		    		        	}
		    		        }
	    		        	calendar_cursor.close();
	    		        }
	        		} else {
	        			// rule_type is used directly as an array index, so it must lie within
	        			// ruleListArray.
	        			condition += ruleList[rule_type];
	        		}
	        	}
	        	while (cursor.moveToNext());
        	}
        	cursor.close();
        }
        mDbHelper.close();
        Log.d(CLASS_NAME, "condition:" + condition);
		return condition;
	} 

	// save the current battery level in percent
	public void saveBatteryLevel() {
    	// Stays -1, and is stored as -1, when the battery broadcast lacks a usable level or scale.
    	double battery_level = -1;
    	// Registering a null receiver for ACTION_BATTERY_CHANGED just returns the last sticky
    	// battery intent without subscribing.
    	Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    	   
		int rawlevel = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		double scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
		 
		if (rawlevel >= 0 && scale > 0) {
			// scale is a double, so the division keeps the fraction: level 45 with scale 200 gives
			// 0.225, times 100 is 22.5, stored as 22 after the int cast.
			battery_level = rawlevel / scale;
			battery_level *= 100;
		}
		
		SharedPreferences rulePrefs = context.getSharedPreferences("RULE_PREF", 0);
        SharedPreferences.Editor rulePrefEditor = rulePrefs.edit();
        rulePrefEditor.putInt("current_battery_level", (int) battery_level);
        rulePrefEditor.apply();
	}
	
	/**
	 * Saves the profile of the scenario with this label plus its condition text as the "next"
	 * entry; an empty or unknown label stores an empty profile name.
	 */
	private void saveNextScheduledProfile(String scnLabel) {
		SharedPreferences appState = context.getSharedPreferences("ACTIVE_PROFILE", 0);
		String nextProfile = "";
		
		DbAdapter mDbHelper = new DbAdapter(context);
		try {
			mDbHelper.open();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		Cursor cursor = mDbHelper.queryByColumn("scenario", "scenario_label", scnLabel);
        if (cursor!=null) {       	
        	if (cursor.moveToFirst()) {
        		nextProfile =  cursor.getString(cursor.getColumnIndex("profile"));
        	}
        	cursor.close();
        }
        mDbHelper.close();
        
        SharedPreferences.Editor appEditor = appState.edit();
        appEditor.putString("nextScheduledProfile", nextProfile);
        appEditor.putString("nextScenarioLabel", scnLabel);
        
        String condition = this.buildConditionText(scnLabel);
        appEditor.putString("nextCondition", condition);
        appEditor.apply();
        
	}
	
	/**
	 * Activates the stored scenario's next_profile, resolving two special names first. If no name
	 * results, it resets scenarioId to -1 and returns false. Activation uses scenarioId -1, which
	 * makes activateProfile always write state.
	 */
	boolean activateNextProfile(boolean autoTrigger) {
		boolean activate = false; 
		String nextProfile = "";
		
		SharedPreferences appState = context.getSharedPreferences("ACTIVE_PROFILE", 0);
		DbAdapter mDbHelper = new DbAdapter(context);
		try {
			mDbHelper.open();
		} catch (SQLException e) {
		}
		
		int scenarioId = appState.getInt("scenarioId", -1);
		
		//get next profile
		if (scenarioId != -1) {
			Cursor cursor = mDbHelper.queryScenarioById(scenarioId);
			if (cursor!=null) {      	
				try {
		        	if (cursor.moveToFirst()) {
		        		nextProfile = cursor.getString(cursor.getColumnIndex("next_profile"));
		        	}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					cursor.close();
				}
			}
			
			// The two special entries are replaced by the last manual profile or the previous
			// profile; both fall back to the normal profile's name when nothing is stored.
			if (nextProfile.equals(context.getString(R.string.last_manual_trigger))) {
				nextProfile = appState.getString("manual_profile", context.getString(R.string.normal));
			} else if (nextProfile.equals(context.getString(R.string.previous_profile))) {
				nextProfile  = appState.getString("prevProfile", context.getString(R.string.normal));
			}
		}
		mDbHelper.close();
		
		eventLog.writeLog("SingleUpdater" + ": get next profile " + nextProfile, true);	
		if (!nextProfile.equals("")) {
			// Empty label and condition, and initialUpdate false, so a running profile timer is
			// not cancelled by this activation.
			this.activateProfile(nextProfile, "", "", -1, "", false, autoTrigger);
			activate = true;
		} else {
			// Clearing the id stops updateFromRules from retrying this fallback until a scenario
			// is activated again.
			SharedPreferences.Editor editor = appState.edit();
			editor.putInt("scenarioId", -1);
			editor.apply();
		}
		
		return activate;
	}
	
	/**
	 * Treats stored location data as valid for 15 minutes (900000 ms) after lastUpdate. Older data
	 * has its accuracy cleared and latitude, longitude and cell id set to -1. Returns true only
	 * when the data is still fresh.
	 */
	protected boolean checkLocationFreshness() {
    	//clean up outdated location if any 
		boolean fresh = false;
		SharedPreferences rulePrefs = context.getSharedPreferences("RULE_PREF", 0);
        Calendar cal = Calendar.getInstance();
        SharedPreferences.Editor rulePrefEditor = rulePrefs.edit();
        
        // Defaults to 0, so with no recorded update the data always counts as stale and is
        // cleared.
        long lastUpdate = rulePrefs.getLong("lastUpdate", 0);
        // location older than 15 minutes
		if ((cal.getTimeInMillis() - lastUpdate) > 900000L) {
			rulePrefEditor.putString("accuracy", ""); 
			rulePrefEditor.putLong("latitude", (long)-1); 
			rulePrefEditor.putLong("longitude", (long)-1); 
			rulePrefEditor.putLong("cell_id", (long)-1);
			rulePrefEditor.apply();
		} else {
			fresh = true;
		}
		
		return fresh; 
	}
	
	/**
	 * Schedules a one-shot wake-up broadcast to RuleIntentReceiver interval milliseconds from now
	 * when a location scenario (type 8) is active or cell id recording is on; otherwise it cancels
	 * it.
	 */
	protected void scheduleLocationAlarm(String broadcast, int interval) {
    	AlarmManager am=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent i=new Intent(context, RuleIntentReceiver.class);
        i.setAction(broadcast);
        // Same receiver, action and request code 0 with FLAG_UPDATE_CURRENT match the earlier
        // PendingIntent, so a new call replaces the pending alarm and cancel removes it.
        PendingIntent pi=PendingIntent.getBroadcast(context, 0,i, PendingIntent.FLAG_UPDATE_CURRENT);
        
        SharedPreferences appState = context.getSharedPreferences("ACTIVE_PROFILE", 0);
        boolean recorder = appState.getBoolean("cellid_recorder", false);

        RuleManager ruleManager = new RuleManager(context);
        
        if (ruleManager.checkScenarioActive(8) || recorder) {
        	// From KitKat on, set() may be deferred by the system, so setExact is used there to
        	// keep the requested time.
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        		am.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+interval, pi);
            } else {
            	am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+interval, pi);
            }
        	
        	Log.d("SingleUpdater", "location enabled");
        } else {
        	am.cancel(pi);
        }
        // clean up
        ruleManager.release();  
    }
	
	/**
	 * Reloads calendar rules and reschedules the next calendar event, then releases the
	 * RuleManager.
	 */
	protected void clearLocationRecords() {
	    RuleManager ruleManager = new RuleManager(context);
	    ruleManager.reloadCalendarRules();
	    ruleManager.scheduleNextCalendarEvent();
	    ruleManager.release();
	}
	
	/**
	 * Like scheduleLocationAlarm, but takes an absolute wall-clock time, targets
	 * PeriodicTimerReceiver, and depends on a periodic scenario (type 11) being active.
	 */
	protected void schedulePeriodicTimer(String broadcast, long alarmTime) {
    	AlarmManager am=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent i=new Intent(context, PeriodicTimerReceiver.class);
        i.setAction(broadcast);
        PendingIntent pi=PendingIntent.getBroadcast(context, 0,i, PendingIntent.FLAG_UPDATE_CURRENT);
        RuleManager ruleManager = new RuleManager(context);
        
        if (ruleManager.checkScenarioActive(11)) {                   		
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        		am.setExact(AlarmManager.RTC_WAKEUP, alarmTime, pi);
            } else {
            	am.set(AlarmManager.RTC_WAKEUP, alarmTime, pi);
            }
        	
        	Log.d("SingleUpdater", "Calendar enabled");
        } else {
        	am.cancel(pi);
        }
        // clean up
        ruleManager.release();  
	}
	
	/**
	 * Advances each active periodic rule past now, stores the new start, and sets one alarm at the
	 * earliest upcoming start or end across all rules. rule_condition1 and rule_condition2 are
	 * indexes into on_for_value and repeat_every_value, both read as minutes, and rule_condition3
	 * is the last start in epoch milliseconds.
	 */
	protected void updatePeriodicRules() {
		//advance the start time of all active periodic rules past the current time,
		//and schedule a timer for the earliest next start or end
	    DbAdapter mDbHelper = new DbAdapter(context);
    	try {
    		mDbHelper.open();
    	} catch (SQLException e) {
		}
		
		Cursor cursor = mDbHelper.queryRulesByType(11);
		boolean reschedule = false; 

		Calendar currCal = Calendar.getInstance();
		Calendar nexStartCal = Calendar.getInstance();
		Calendar nexEndCal = Calendar.getInstance();
		Calendar nextSchedule = Calendar.getInstance();
		
		String[] on_for_value = context.getResources().getStringArray(R.array.on_for_value);
		String[] repeat_every_value = context.getResources().getStringArray(R.array.repeat_every_value);
		
		// Starts a year ahead as the ceiling, so any real candidate is earlier than this.
		nextSchedule.add(Calendar.YEAR, 1);
		
		if (cursor!=null) {
			try {
				if (cursor.moveToFirst()) {
		        	do {
		        		// Remembers the best time from earlier rows; nextSchedule is then given
		        		// fresh clones, so this reference is not changed.
		        		Calendar earliestSchedule = nextSchedule;
		        		int status = cursor.getInt(cursor.getColumnIndex("status"));
		        		boolean ruleOn = (status == 1) ? true:false;
		        		
		        		if (ruleOn) {
		        			int rowId = cursor.getInt(cursor.getColumnIndex("_id"));
					        String condition = cursor.getString(cursor.getColumnIndex("rule_condition1"));
					        String repeatE = cursor.getString(cursor.getColumnIndex("rule_condition2"));
					        String startT = cursor.getString(cursor.getColumnIndex("rule_condition3"));
					        
					        int condition_i = Integer.parseInt(condition);
					        int repeatE_i = Integer.parseInt(repeatE);
					        
					        if (!startT.equals("")) {
					        	long startTime = Long.parseLong(startT);
					        	int repeat = Integer.parseInt(repeat_every_value[repeatE_i]);
					        	int duration = Integer.parseInt(on_for_value[condition_i]);
					        	
						        eventLog.writeLog("SingleUpdater" + ": repeat - " + String.valueOf(repeat) + ", duration - " +  String.valueOf(duration), true);
							    	         
						        nexStartCal.setTimeInMillis(startTime);
						    	nexEndCal.setTimeInMillis(startTime + (duration * 60 * 1000)); 
						    	
						    	eventLog.writeLog("SingleUpdater" + ": now - " + currCal.getTime().toString() + ", last Start - " + nexStartCal.getTime().toString(), true);	
							    	
						    	// With repeat 60, duration 30, a stored start of 10:00 and now
						    	// 11:10: the start steps to 11:00 and then to 12:00. The end goes
						    	// from 10:30 to 11:30. The repeat must be positive or these loops
						    	// never end.
						    	while (nexStartCal.before(currCal))
						    		nexStartCal.add(Calendar.MINUTE, repeat);
						    	
						    	while (nexEndCal.before(currCal))
						    		nexEndCal.add(Calendar.MINUTE, repeat);
						    	
						    	Log.d("TAG", " - Next periodic start time" + nexStartCal.getTime().toString());	
						    	
						    	// Storing the advanced start means the next run steps from here
						    	// instead of the original start.
						    	mDbHelper.updateRuleField(rowId, "rule_condition3", String.valueOf(nexStartCal.getTimeInMillis()));
						    	
						    	Log.d("TAG", " - Next periodic end time" + nexEndCal.getTime().toString());	
						    	eventLog.writeLog("SingleUpdater" + ": next start - " + nexStartCal.getTime().toString(), true);	
						    	eventLog.writeLog("SingleUpdater" + ": next end - " + nexEndCal.getTime().toString(), true);	
						    	
						    	// If the end now comes first, as in 11:30 before 12:00, the end is
						    	// the next event and an alarm is always requested.
						    	if (nexEndCal.before(nexStartCal)) {
						    		reschedule = true;
						    		nextSchedule = (Calendar) nexEndCal.clone(); 
						    	} else {
						    		nextSchedule = (Calendar) nexStartCal.clone();
						    	}
						    	
						    	// keep the earliest schedule found so far
						    	if (nextSchedule.before(earliestSchedule))
						    		reschedule = true;
						    	else
						    		nextSchedule = earliestSchedule;
					        }
		        		}
		        	} while (cursor.moveToNext());
				}
			} catch (Exception e) {
				// A parse or index error here leaves the do-while, so any later rows are skipped
				// for this run.
				e.printStackTrace();
			} finally {
				cursor.close();
			}
		}
		mDbHelper.close();
	    
	    // No alarm is requested when no active rule has a stored start.
	    if (reschedule) 
	    	this.schedulePeriodicTimer("com.zennolin.action.PERIODIC_TIMER", nextSchedule.getTimeInMillis());
	}
	
    /**
     * Clear all tables from the database
     */
    protected void resetDatabase() {
    	DbAdapter mDbHelper = new DbAdapter(context);
    	try {
    		mDbHelper.open();
    	} catch (SQLException e) {
		}
		mDbHelper.clearTable("schedulers");
		mDbHelper.clearTable("calendar");
    	mDbHelper.clearTable("rules");
    	mDbHelper.clearTable("scenario");
    	mDbHelper.clearTable("profile_whitelist");
    	mDbHelper.clearTable("whitelist");	
    	mDbHelper.clearTable("profiles");
    	mDbHelper.clearTable("profile_log");
    	
    	mDbHelper.clearTable("locations");
		mDbHelper.clearTable("cell_ids");
		
		mDbHelper.close();
		
		// Also clears the active profile name and scenario id, and flags the scheduler and rule
		// views for refresh.
		SharedPreferences appState = context.getSharedPreferences("ACTIVE_PROFILE", 0);
		SharedPreferences.Editor appEditor = appState.edit();
		appEditor.putString("name", "");
    	appEditor.putInt("scenarioId", -1);
		appEditor.putBoolean("refresh_scheduler", true); 
        appEditor.putBoolean("refresh_rule", true);
        appEditor.apply();
    }
    
    
    /**
     * Defaults to true when the user never changed enableRulePref.
     */
    protected boolean isRuleEnabled() {
    	SharedPreferences globalPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		boolean enableRule = globalPrefs.getBoolean("enableRulePref", true);
		
		return enableRule; 
    }
    
    //import default settings to database
    protected void createDefaultProfiles() {
    	// The platform's default ringtone and notification sound URIs are stored with every
    	// default profile.
    	String default_ringtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE).toString();
    	String default_notif_ringtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString();
    	
		// Passed for every setting the defaults leave as -1.
		int noChange = -1;
		
    	DbAdapter mDbHelper = new DbAdapter(context);
		try {
			mDbHelper.open();
		} catch (SQLException e) {
		}
		
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		int alarmMax = am.getStreamMaxVolume(AudioManager.STREAM_ALARM);
		int mediaMax = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		int sysMax = am.getStreamMaxVolume(AudioManager.STREAM_SYSTEM);
		int voiceMax = am.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
		int notifMax = am.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
		int ringMax = am.getStreamMaxVolume(AudioManager.STREAM_RING);
		
    	mDbHelper.insertProfile(context.getString(R.string.normal),true, 0, true, 0, 5, 5, 5, 
				8, 5, 2, 0, 0,
				default_ringtone, default_notif_ringtone, 0, noChange, noChange, 
				noChange, noChange, noChange, noChange, 2, noChange, "", noChange, "", 
				noChange, noChange,  "", noChange, true, 3, noChange, noChange, noChange, "", noChange);	
    	
    	mDbHelper.insertProfile(context.getString(R.string.meeting),true, 5, true, 5, 2, 2, 2, 
				2, 2, 2, 0, 0,
				default_ringtone, default_notif_ringtone, 0, noChange, noChange, 
				noChange, noChange, 0, noChange, 2, noChange, "", noChange, "", 
				noChange, noChange,  "", noChange, true, 3, noChange, noChange, noChange, "", noChange);	
    	
    	mDbHelper.insertProfile(context.getString(R.string.silent),true, 3, true, 3, 0, 0, 0, 
				0, 0, 1, 1, 1,
				default_ringtone, default_notif_ringtone, 0, noChange, noChange, 
				noChange, noChange, noChange, noChange, 2, noChange, "", noChange, "", 
				noChange, noChange,  "", noChange, true, 3, noChange, noChange, noChange, "", noChange);	

    	mDbHelper.insertProfile(context.getString(R.string.night),true, 8, true, 8, 3, 3, 7, 
				3, 3, 2, 0, 0,
				default_ringtone, default_notif_ringtone, 0, noChange, noChange, 
				noChange, noChange, noChange, 10, 2, 0, "", noChange, "", 
				noChange, noChange,  "", noChange, true, 3, noChange, noChange, noChange, "", noChange);	
    	
    	// The outdoor profile takes each stream's maximum volume from AudioManager at creation
    	// time, so its values depend on the device.
    	mDbHelper.insertProfile(context.getString(R.string.outdoor),true, 9, true, 9, ringMax, notifMax, alarmMax, 
				mediaMax, sysMax, 2, 0, 0,
				default_ringtone, default_notif_ringtone, 0, noChange, noChange, 
				noChange, noChange, noChange, 255, 2, noChange, "", noChange, "", 
				noChange, noChange,  "", noChange, true, voiceMax, noChange, noChange, noChange, "", noChange);	

    	
    	// Sets each profile's row_order to its row id, so the list order follows insertion order.
    	Cursor cursor = mDbHelper.queryTable("profiles", true);
    	if (cursor != null) {
    		if (cursor.moveToFirst()) {
                do {
                	String name =  cursor.getString(cursor.getColumnIndex("name"));
                	int rowid = cursor.getInt(cursor.getColumnIndex("_id"));
                	mDbHelper.updateProfileIntField(name, "row_order", rowid);	
                } while (cursor.moveToNext());
            }
    		
    		cursor.close();	
    	}
    	
    	mDbHelper.close();	
    }	
    
    /**
     * Possibly cancels or restarts timers, then writes and applies the profile. State is written
     * only when autoTrigger is set, scenarioId is -1, or scenarioId differs from the stored one
     * (default -2 when unset). For example, stored 3, new 3, autoTrigger false changes nothing and
     * shows no notification.
     */
    protected void activateProfile(String profileName, String nextProfile, String scenarioLabel, int scenarioId, String condition, boolean initialUpdate, boolean autoTrigger) {
    	Log.d("SingleUpdater", "In activate Profile condition:" + condition);
    	eventLog.writeLog("SingleUpdater" + ": Activate profile " + profileName+ " rule=" + scenarioLabel + " condition="+  condition, true);
    		   
		SharedPreferences appState = context.getSharedPreferences("ACTIVE_PROFILE", 0);
        SharedPreferences globPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        
        ProfileTimer timer = new ProfileTimer(context);
        boolean timerMode = (appState.getInt("profile_mode", 0) == 2) ? true : false;	
        
        // A running timer is cancelled on an initial update only if timer priority is off or
        // profile_mode is 2.
        if (initialUpdate && timer.isRunning() && (!globPrefs.getBoolean("timerPriorityPref", true) || timerMode)) {
        	timer.cancelTimer();
        	this.cancelCountDown();
        }
        
    	if (timer.isRunning()) {
	    	long remaining = timer.remainingMillis();
	    	Log.d("DEBUG", "Remaining Time:" + String.valueOf(remaining));
			// A running refresh timer is stopped and a new one built for the remaining time.
			if (countDownTimer != null) 
	        	countDownTimer.cancel();
	        // Ticks every 60000 ms, refreshing widgets, until the profile timer's remaining time
	        // runs out.
	        countDownTimer = new WidgetRefreshTimer(remaining, 60000);
	        countDownTimer.start();
    	} 
        
    	//activate/deactive profiles
		if (autoTrigger ||  appState.getInt("scenarioId", -2) != scenarioId || scenarioId==-1) {
			//update notification only if new profile activated
			String currentProfile = appState.getString("name", "");
			SharedPreferences.Editor appEditor = appState.edit();
			
			// The refresh flags tell the scheduler and rule screens to reload; condition and
			// nextProfile are stored for display.
			appEditor.putInt("scenarioId", scenarioId);
			appEditor.putString("scenarioLabel", scenarioLabel);
			appEditor.putBoolean("refresh_scheduler", true); 
	        appEditor.putBoolean("refresh_rule", true);
			appEditor.putString("name", profileName);
			appEditor.putString("nextProfile", nextProfile);
			
			// prevProfile is rewritten only when the new profile differs from the current one, so
			// activating the same profile twice does not lose the earlier previous profile.
			if (!profileName.equals(currentProfile))
				appEditor.putString("prevProfile", currentProfile);
			
		    appEditor.putString("condition", condition);
	        appEditor.apply();
	        
			// info is "" for an empty label and " (label)" otherwise, for example " (Work)".
			String info = (scenarioLabel.equals("") ? scenarioLabel : " (" + scenarioLabel + ")");
	        updateProfileNotification(profileName, info);
	        //update rule and scheduler fragment
	        MainActivity.needsFragmentRefresh = true;
	        // update main activity 
	        Intent profileIntent = new Intent("com.zennolin.action.ACTIVATE_PROFILE");
			// Local broadcast, so only receivers inside this app process see the activation.
			LocalBroadcastManager.getInstance(context).sendBroadcast(profileIntent);
		} 
    }
    
    /**
     * Only when the named profile exists does this apply it, log it and show or cancel the
     * notification; in every case it ends by refreshing widgets. Exceptions during these steps are
     * printed and the cursor still closes.
     */
    protected void updateProfileNotification(String profileName, String info) {
        int status = 1;
        int barIcon = FeatureFlags.listIcons[0];
        
        Log.d("DEBUG", "update profile list");
		DbAdapter mDbHelper = new DbAdapter(context);
        try {
        	mDbHelper.open();
        } catch (SQLException e) {
		}
        Cursor cursor = mDbHelper.queryProfileByName(profileName);
        if (cursor!=null) {
        	try {
		        if (cursor.moveToFirst()) {
		        	status = cursor.getInt(cursor.getColumnIndex("status"));
		        	int iconId = cursor.getInt(cursor.getColumnIndex("icon"));
		        	// The modulo keeps a stored icon id inside listIcons; with 10 icons, id 12
		        	// selects icon 2.
		        	iconId = iconId % FeatureFlags.listIcons.length; 
		        	barIcon = FeatureFlags.listIcons[iconId];
		        	
		        	Log.d("DEBUG", "info:" + profileName + " " + info);
		        	
		        	ProfileApplier pApplier = new ProfileApplier(context);
			        pApplier.loadProfile(profileName);
			        pApplier.applyProfile();
			        pApplier.close();
			        
			        //log when profile was activated
			        String logDisplay  = " - " + profileName + info;
			        logProfileChange(logDisplay);
			        
			        ProfileNotification notification = new ProfileNotification(this.context, profileName, info, barIcon);
			        SharedPreferences globPrefs = PreferenceManager.getDefaultSharedPreferences(this.context);
			        boolean barActive = globPrefs.getBoolean("statusbarIconPref", true);
			        
			        // The notification shows only when statusbarIconPref is on and the profile's
			        // status is non-zero; otherwise any existing one is cancelled.
			        if (barActive && status != 0) {
						notification.show();
					} else {
						notification.cancel();
					}		        	
		        }
        	} catch (Exception e) {
        		e.printStackTrace();
        	} finally {
		        cursor.close();
        	}
        	
        }
        
        mDbHelper.close();
        
        this.updateWidgets();
    }
    
 // change status to manual status 
    protected void setManualTrigger(boolean manTrig) {
    	// Stores whether the current profile counts as manually triggered.
    	SharedPreferences appState = context.getSharedPreferences("ACTIVE_PROFILE", 0);
    	SharedPreferences.Editor appEditor = appState.edit();
    	appEditor.putBoolean("manual_trigger", manTrig);
    	appEditor.apply();
    }
    
    /**
     * Stops this instance's widget refresh timer; does nothing before one was created.
     */
    public void cancelCountDown() {
    	if (countDownTimer != null)
    		countDownTimer.cancel();
    }
    
    /**
     * Count-down used only for its ticks: each tick refreshes the widgets, and onFinish does
     * nothing.
     */
    private class WidgetRefreshTimer extends CountDownTimer {
    	public WidgetRefreshTimer(long startTime, long interval) {
		    super(startTime, interval);
		}

		@Override
		public void onFinish() {
		}

		@Override
		public void onTick(long millisUntilFinished) {
			updateWidgets();
		}
    }
    
    /**
     * Sends an explicit update broadcast to each of the two widget providers so both redraw from
     * current state.
     */
    public void updateWidgets() {
    	// update both widgets
        Intent timerIntent = new Intent(context, MyWidgetProvider.class);
        timerIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        context.sendBroadcast(timerIntent);
        
        Intent smallWidgetIntent = new Intent(context, MySmallWidgetProvider.class);
        smallWidgetIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        context.sendBroadcast(smallWidgetIntent);
        
    }
    
    /**
     * Adds a timestamped entry for a profile change and trims the log afterwards.
     */
    protected void logProfileChange(String newProfile) {
    	DbAdapter mDbHelper = new DbAdapter(context);
        try {
        	mDbHelper.open();
        } catch (SQLException e) {
		}
        
        Calendar currCal = Calendar.getInstance();
        String dateFormat = "dd MMM HH:mm";
    	// Uses the default locale, for example "05 Mar 14:30"; the year is not kept.
    	SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);
        String date = formatter.format(currCal.getTime());
        
	    // After inserting, oldest entries are deleted one at a time until at most 50 remain; 51
	    // rows means one deletion.
	    mDbHelper.insertLog(date, newProfile); 
	    
	    // keep at most 50 log entries
	    while (mDbHelper.countRows("profile_log") > 50) {
	    	mDbHelper.deleteOldestLog();
	    }
        
        mDbHelper.close();
    }
    
    /**
     * Sets containCellId and containMapLoc from all location rules (type 8); both stay false when
     * there are none.
     */
    protected void updateLocationType () {
    	Log.d("SingleUpdater", "update location type");
    	boolean containCellId = false; 
		boolean containMapLoc = false; 
		
		DbAdapter mDbHelper = new DbAdapter(context);
		try {
			mDbHelper.open();
		} catch (SQLException e) {
		}
		Cursor cursor = mDbHelper.queryRulesByType(8);
        if (cursor!=null) {
        	try {
	        	if (cursor.moveToFirst()) {
		        	do {
		        		String cond1 = cursor.getString(cursor.getColumnIndex("rule_condition1"));
		        		if (cond1.startsWith("location_store:")) {
		        			// 15 is the length of "location_store:", so the substring is the
		        			// stored location's name.
		        			Cursor stored = mDbHelper.queryLocationByName(cond1.substring(15));
		        			// A stored location of type 1000 is treated as a map coordinate; any
		        			// other type, or a name not found, counts as a cell id.
		        			cond1 = (stored.moveToFirst() && stored.getInt(stored.getColumnIndex("location_type")) == 1000) ? "location_coordinate" : "cell_id";
		        			stored.close();
		        		}
		        		// A stored location counts by its stored type (1000: map). Other conditions
		        		// containing a dot or "location_coordinate" count as map locations; the
		        		// rest count as cell ids.
		        		if (cond1.contains(".") || cond1.contains("location_coordinate")) {
		        			// contain location
		        			containMapLoc = true;
		        			Log.d("SingleUpdater", "contains map location");
		        		} else {
		        			// contain cell id
		        			containCellId = true;
		        			Log.d("SingleUpdater", "contains cell id");
		        		}
		        	} while (cursor.moveToNext());
	        	}
        	} catch (Exception e) {
        		e.printStackTrace();
        	} finally {
		        cursor.close();
        	}
        }
        mDbHelper.close();
        
        // Both flags are written together, so a rule set of only cell ids clears containMapLoc.
        SharedPreferences rulePrefs = context.getSharedPreferences("RULE_PREF", 0);
        SharedPreferences.Editor rulePrefEditor = rulePrefs.edit();
        rulePrefEditor.putBoolean("containCellId", containCellId);
        rulePrefEditor.putBoolean("containMapLoc", containMapLoc);
        rulePrefEditor.apply();
    }
    
}
