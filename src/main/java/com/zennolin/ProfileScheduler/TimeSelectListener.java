package com.zennolin.ProfileScheduler;

import android.content.DialogInterface;

class TimeSelectListener implements DialogInterface.OnClickListener
{
	final RuleSettingsActivity activity;

	TimeSelectListener(RuleSettingsActivity activity)
	{
		this.activity = activity;
	}

	/**
	 * Rows 0 and 1 store marker strings and refresh with 7. Other rows open the network list and
	 * leave mCondition1 unchanged.
	 */
	public void onClick(DialogInterface dialog, int option)
	{
		if (option == 0)
		{
			activity.mCondition1 = "*_ON_*";
			activity.updateConditionText(7);
		}
		else if (option == 1)
		{
			activity.mCondition1 = "*_ANY_*";
			activity.updateConditionText(7);
		}
		else
		{
			activity.showWifiNetworksDialog();
		}
	}
}
