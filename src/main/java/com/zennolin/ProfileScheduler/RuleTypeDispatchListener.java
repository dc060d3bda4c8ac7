package com.zennolin.ProfileScheduler;

import android.util.Log;
import android.view.View;

class RuleTypeDispatchListener implements View.OnClickListener
{
	final RuleSettingsActivity activity;

	RuleTypeDispatchListener(RuleSettingsActivity activity)
	{
		this.activity = activity;
	}

	public void onClick(View v)
	{
		Log.d("DEBUG", "ruletype:" + activity.ruleType);

		// This is not part of the else chain below. Since -1 matches none of those codes, only the
		// type dialog opens.
		if (activity.ruleType == -1)
		{
			activity.showRuleTypeDialog();
		}

		if (activity.ruleType == 4)
		{
			activity.showBatteryDialog();
		}
		else if (activity.ruleType == 5)
		{
			activity.openCalendarPicker();
		}
		else if (activity.ruleType == 7)
		{
			activity.showWifiDialog();
		}
		else if (activity.ruleType == 6)
		{
			activity.showBluetoothDialog();
		}
		else if (activity.ruleType == 8)
		{
			// Type 8 shows the location dialog while FeatureFlags.isFirstRun is set, and otherwise
			// goes straight to the map.
			if (FeatureFlags.isFirstRun)
			{
				activity.showLocationDialog();
			}
			else
			{
				activity.openLocationMap();
			}
		}
		else if (activity.ruleType == 10)
		{
			activity.showOrientationDialog();
		}
		else if (activity.ruleType == 11)
		{
			activity.showPeriodicTimerDialog();
		}
		else if (activity.ruleType == 12)
		{
			activity.showScreenDialog();
		}
	}
}
