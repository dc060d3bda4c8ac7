package com.zennolin.ProfileScheduler;

import android.content.DialogInterface;

class TimeChoiceListener implements DialogInterface.OnClickListener
{
	final RuleSettingsActivity activity;

	TimeChoiceListener(RuleSettingsActivity activity)
	{
		this.activity = activity;
	}

	/**
	 * Rows 0 and 1 store marker strings. Row 2 and above open the device list and leave mCondition1
	 * unchanged.
	 */
	public void onClick(DialogInterface dialog, int option)
	{
		if (option == 0)
		{
			activity.mCondition1 = "*_ON_*";
			activity.updateConditionText(6);
		}
		else if (option == 1)
		{
			activity.mCondition1 = "*_ANY_*";
			activity.updateConditionText(6);
		}
		else
		{
			activity.showBondedDevicesDialog();
		}
	}
}
