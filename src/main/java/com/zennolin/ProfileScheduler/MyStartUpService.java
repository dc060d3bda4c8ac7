package com.zennolin.ProfileScheduler;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Handles broadcasts forwarded by MyStartupIntentReceiver on a worker thread. It re-establishes
 * the service, alarms, rules and active profile.
 */
public class MyStartUpService extends IntentService {
	
	private static DebugLogger logger;
	private static String logTag = "MyStartUpService";


	public MyStartUpService() {
		super("MyStartUpService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		boolean hasTelephony = ProfileUtils.hasTelephony(this);
		SharedPreferences activeProfilePrefs = getSharedPreferences("ACTIVE_PROFILE",0);

		// Falls back to the normal profile when none is stored.
		String activeProfile = activeProfilePrefs.getString("name", getString(R.string.normal));

		ProfileTimer timer = new ProfileTimer(this);
		
		
		//retrieve a DebugLogger instance for logging the debug messages
		logger = DebugLogger.getInstance(this);
		logger.writeLog(logTag + ": onReceive", true);
		boolean bootCompleted = false;

		String action = intent.getAction();
		//this event occurs at the completion of the boot process 
		if(action.equals("android.intent.action.BOOT_COMPLETED")) {
				
			logger.writeLog(logTag + ": ACTION_BOOT_COMPLETED", true);
			if(timer.isRunning()) {
				// An expired timer is not restored after boot.
				if(timer.remainingMillis() > 0) {			
					timer.restoreTimer(); //reset the timer 
				}
			}
			bootCompleted = true;

		}
		
		
		
		RuleProfileUpdater pu = new RuleProfileUpdater(getApplicationContext());

		pu.updateWidgets();
		
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		//Checks if the user wants to enable bg services 
		if(prefs.getBoolean("enableBgServicePref", false) || pu.resolveScenarioState() != 0) {
      		//Starts the PSService
			startService(new Intent(this, PSService.class));

      		SharedPreferences.Editor prefEditor = prefs.edit();
			prefEditor.putBoolean("enableBgServicePref", true);
			prefEditor.apply(); 
		}
		
		// MainActivity restores rule states before scheduling alarms. Here the order is reversed.
		pu.clearLocationRecords();
		pu.updatePeriodicRules();
		AlarmScheduler alarm = new AlarmScheduler(this);
		alarm.getNextSchedule(false);
		alarm.close();
		pu.saveBatteryLevel();
		pu.updateLocationType();
		
		pu.scheduleLocationAlarm("com.zennolin.action.LOCATION_UPDATE",
				   5000);	
		
		//if no rule handled the action, reactivate the active profile 
		if(!pu.updateFromRules(action, true, false)) {
			pu.activateProfile(activeProfile, "", "", -1, activeProfilePrefs.getString("condition", ""),
      		   false, bootCompleted);
		}
	}
	
	

}
