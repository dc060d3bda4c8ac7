/*
 * Stores the chosen string in mCondition1 and refreshes the condition text.
 */
package com.zennolin.ProfileScheduler;

import android.content.DialogInterface;

class RuleChoiceListener implements DialogInterface.OnClickListener
{
	final RuleSettingsActivity activity;
	final String[] choices;

	RuleChoiceListener(RuleSettingsActivity activity, String[] choices)
	{
		this.activity = activity;
		this.choices = choices;
	}

	public void onClick(DialogInterface dialog, int which)
	{
		// which must be a valid index into choices, or this throws ArrayIndexOutOfBoundsException.
		activity.mCondition1 = choices[which];
		// Always refreshes with 7, not activity.mRuleType.
		activity.updateConditionText(7);
	}
}
