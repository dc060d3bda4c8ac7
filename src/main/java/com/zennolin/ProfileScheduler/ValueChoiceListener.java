/*
 * Stores the picked string in mCondition1 and refreshes the condition text with type 6, regardless
 * of mRuleType.
 */
package com.zennolin.ProfileScheduler;

import android.content.DialogInterface;

class ValueChoiceListener implements DialogInterface.OnClickListener
{
	final RuleSettingsActivity activity;
	final String[] items;

	ValueChoiceListener(RuleSettingsActivity activity, String[] items)
	{
		this.activity = activity;
		this.items = items;
	}

	public void onClick(DialogInterface dialog, int which)
	{
		// which must index into items; the dialog is not dismissed here.
		activity.mCondition1 = items[which];
		activity.updateConditionText(6);
	}
}
