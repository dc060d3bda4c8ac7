package com.zennolin.ProfileScheduler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

/**
 * Runs when the countdown timer ends. It clears the timer, resets the profile mode, and lets rules
 * reactivate a profile before falling back to timerNextProfile.
 */
public class TimerReceiver extends BroadcastReceiver {

	private static String logTag = "TimerReceiver";
	private DebugLogger logger;
    
    // Intent received when the timer end time has been reached
	
    @Override
    public void onReceive(Context context, Intent intent){
    	// Every failure, including missing extras, is caught and only printed.
    	try{
	    	// Get the name of the profile to activate
	        Bundle extras = intent.getExtras();
	        String newProfileName = extras.getString("timerNextProfile");
	        
	    	// Change stored values
	        SharedPreferences timerPrefs = 
        		context.getSharedPreferences("TIMER_PREFERENCE", 0);
	        
	        logger = DebugLogger.getInstance(context);
			
			logger.writeLog(logTag + ": Countdown timer ended", true);
        	
            SharedPreferences.Editor timerEditor = timerPrefs.edit();
	        // A zero end time clears the stored timer.
	        timerEditor.putLong("timerEndTime", 0);
	        timerEditor.apply();
	        
	        RuleProfileUpdater updater = new RuleProfileUpdater(context);
	        
	        SharedPreferences sharedPref = 
	        		context.getSharedPreferences("ACTIVE_PROFILE", 0);
			SharedPreferences.Editor editor = sharedPref.edit();
			
			// Reset the active profile mode
			editor.putInt("profile_mode", 0);
			// The mode must be reset before updateFromRules runs, so the rules see mode 0.
			editor.apply();
			
	        // Let the rules reactivate their profiles first
	        if(!updater.updateFromRules("com.zennolin.action.RULE_STATUS_CHANGED", 
	        		true, 
	        		false) )
	        	// Activate the new profile since no rule has reactivated their profile
	        	updater.activateProfile(
    				newProfileName, 
    				"", 
    				"", 
    				-1, 
    				"", 
    				true, 
    				true);
    	} catch (Exception e){
    		e.printStackTrace();
    	}
    }
}
