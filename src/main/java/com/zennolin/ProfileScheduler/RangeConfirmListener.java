/*
 * Copies both picker values into the activity's battery fields, formats them as a range in
 * mCondition1, refreshes the condition text and dismisses the dialog.
 */
package com.zennolin.ProfileScheduler;

import android.content.DialogInterface;

class RangeConfirmListener implements DialogInterface.OnClickListener
{
	final RuleSettingsActivity activity;

	RangeConfirmListener(RuleSettingsActivity activity)
	{
		this.activity = activity;
	}

	public void onClick(DialogInterface dialog, int whichButton)
	{
		activity.mBatteryMinValue = String.valueOf(activity.pickerMin.getValue());
		activity.mBatteryMaxValue = String.valueOf(activity.pickerMax.getValue());

		// E.g. 20 and 80 give "20% - 80%".
		activity.mCondition1 = activity.mBatteryMinValue + "% - " + activity.mBatteryMaxValue + "%";

		// Always refreshes with 4, whatever mRuleType is.
		activity.updateConditionText(4);
		dialog.dismiss();
	}
}
