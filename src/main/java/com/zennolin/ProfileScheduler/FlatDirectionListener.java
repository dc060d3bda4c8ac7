/*
 * Maps a two-row dialog pick to "flat_up" or "flat_down" in mCondition1 and refreshes the
 * condition text for the current rule type.
 */
package com.zennolin.ProfileScheduler;

import android.content.DialogInterface;

class FlatDirectionListener implements DialogInterface.OnClickListener
{
	final RuleSettingsActivity activity;

	FlatDirectionListener(RuleSettingsActivity activity)
	{
		this.activity = activity;
	}

	public void onClick(DialogInterface dialog, int which)
	{
		// Any row other than 0 gives "flat_down".
		if (which == 0)
		{
			activity.mCondition1 = "flat_up";
			activity.updateConditionText(activity.mRuleType);
		}
		else
		{
			activity.mCondition1 = "flat_down";
			activity.updateConditionText(activity.mRuleType);
		}
	}
}
