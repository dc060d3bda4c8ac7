/*
 * On the periodic timer broadcast, has RuleProfileUpdater refresh the periodic rules and then
 * re-evaluate rules under the PERIODIC_TIMER action, in that order; any exception is only printed.
 */
package com.zennolin.ProfileScheduler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PeriodicTimerReceiver extends BroadcastReceiver {

	private static String TAG = "PeriodicTimerReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		try {

			RuleProfileUpdater ruleProfileUpdater = new RuleProfileUpdater(context);

			ruleProfileUpdater.updatePeriodicRules();

			ruleProfileUpdater.updateFromRules("com.zennolin.action.PERIODIC_TIMER",
					true,
					false);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
