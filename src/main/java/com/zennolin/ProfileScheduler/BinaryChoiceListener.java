/*
 * Turns a two-row dialog pick into "1" or "0" in the activity's mCondition1, then refreshes the
 * condition text for the current rule type.
 */
package com.zennolin.ProfileScheduler;

import android.content.DialogInterface;

class BinaryChoiceListener implements DialogInterface.OnClickListener
{
	final RuleSettingsActivity activity;

	BinaryChoiceListener(RuleSettingsActivity activity)
	{
		this.activity = activity;
	}

	public void onClick(DialogInterface dialog, int which)
	{
		// Row 0 stores "1"; any other row stores "0".
		if (which == 0)
		{
			activity.mCondition1 = "1";
			activity.updateConditionText(activity.mRuleType);
		}
		else
		{
			activity.mCondition1 = "0";
			activity.updateConditionText(activity.mRuleType);
		}
	}
}
