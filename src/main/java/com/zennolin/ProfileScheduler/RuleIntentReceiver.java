package com.zennolin.ProfileScheduler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

//Forwards the received broadcast, with its action and extras, to RuleService 
public class RuleIntentReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent ruleServiceIntent = new Intent(context, RuleService.class);
		ruleServiceIntent.putExtras(intent);
		// RuleService branches on the action, which putExtras does not copy.
		ruleServiceIntent.setAction(intent.getAction());

		context.startService(ruleServiceIntent);
	}

}
