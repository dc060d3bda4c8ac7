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
		// Keeps the raw numbers separately from the formatted condition.
		activity.batteryMinValue = String.valueOf(activity.batteryMinPicker.getValue());
		activity.batteryMaxValue = String.valueOf(activity.batteryMaxPicker.getValue());

		// Example: min 20 and max 80 give "20% - 80%".
		activity.condition1 = activity.batteryMinValue + "% - " + activity.batteryMaxValue + "%";

		// Always refreshes with 4, whatever ruleType is.
		activity.updateConditionText(4);
		dialog.dismiss();
	}
}
