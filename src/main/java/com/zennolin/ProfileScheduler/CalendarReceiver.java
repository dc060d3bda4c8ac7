package com.zennolin.ProfileScheduler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver for calendar start time events
 * re-evaluates the rules
 *
 */
public class CalendarReceiver extends BroadcastReceiver {
	
	private static String TAG = "CalendarReceiver";
	
	@Override
	public void onReceive(Context context, Intent intent) { 
				
				try{
					//don't care about the intent just update
					RuleProfileUpdater updater = new RuleProfileUpdater(context);
					// Rules are re-evaluated for any intent received; exceptions are only printed,
					// so they do not escape the receiver.
					updater.updateFromRules("com.zennolin.action.CALENDAR_START_TIME", true, false);
				} catch (Exception e){
					e.printStackTrace();
				}
	}

}
