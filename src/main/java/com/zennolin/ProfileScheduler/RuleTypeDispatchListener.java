/*
 * On click, logs the activity's rule type and opens the editor matching it: types 4 through 8 and
 * 10 through 12 each reach one dialog, picker or map.
 */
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
		Log.d("DEBUG", "ruletype:" + activity.mRuleType);

		// This if stands apart from the chain below, which is still checked afterwards against
		// whatever mRuleType then holds.
		if (activity.mRuleType == -1)
		{
			activity.showRuleTypeDialog();
		}

		if (activity.mRuleType == 4)
		{
			activity.showBatteryDialog();
		}
		else if (activity.mRuleType == 5)
		{
			activity.openCalendarPicker();
		}
		else if (activity.mRuleType == 7)
		{
			activity.showWifiDialog();
		}
		else if (activity.mRuleType == 6)
		{
			activity.showBluetoothDialog();
		}
		else if (activity.mRuleType == 8)
		{
			// Type 8 depends on the shared static flag: while set, a dialog opens first; otherwise
			// the map opens directly.
			if (FeatureFlags.isFirstRun)
			{
				activity.showLocationDialog();
			}
			else
			{
				activity.openLocationMap();
			}
		}
		else if (activity.mRuleType == 10)
		{
			activity.showOrientationDialog();
		}
		else if (activity.mRuleType == 11)
		{
			activity.showPeriodicTimerDialog();
		}
		else if (activity.mRuleType == 12)
		{
			activity.showScreenDialog();
		}
	}
}
