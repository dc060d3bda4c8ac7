package com.zennolin.ProfileScheduler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

/**
 * Alarm Receiver for scenario start and end alarms
 * updates scenarios and re-evaluates the rules
 *
 */
public class AlarmReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) { 
		
				try{
					DbAdapter database = new DbAdapter(context);
					database.open();
					
					Bundle bundle = intent.getExtras();					
					if (bundle != null) {
						
						int scenarioId = bundle.getInt("identifier");
						boolean repeat = bundle.getBoolean("repeat");
						boolean startAlarm = bundle.getBoolean("startAlarm");
						//this is only a one time alarm
						if (!repeat && !startAlarm){
							Log.d("AlarmReceiver", "no repeat, end time");
							database.updateScenarioStatus(scenarioId, false);
						} 
						
						SharedPreferences prefs = context.getSharedPreferences("ACTIVE_PROFILE", Context.MODE_PRIVATE);
						boolean shouldStopTime = prefs.getBoolean("cancel_scheduler", false);
						
						SharedPreferences.Editor editor = prefs.edit();
						
						//handle the edge case in which the user has ended the scheduler then we need to immediately reenable
						if (startAlarm && shouldStopTime){
							editor.putBoolean("cancel_scheduler", false);
						}

						editor.apply();
					}
					
					// Rules are re-evaluated even when the intent carries no extras; any exception
					// is only printed, so it does not escape the receiver.
					RuleProfileUpdater updater = new RuleProfileUpdater(context);
					updater.setManualTrigger(false);
					updater.updateFromRules("com.zennolin.action.RULE_STATUS_CHANGED", true, false);
					
					if (database != null){
						database.close();
					}
				} catch (Exception e){
					e.printStackTrace();
				}
	}

}
