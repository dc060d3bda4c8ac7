/*
 * On confirmation copies the typed text into mCondition1, the checkbox into mCondition3 and
 * mEventStatusIndex into mCondition4, then refreshes the condition text.
 */
package com.zennolin.ProfileScheduler;

import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;

class InputConfirmListener implements DialogInterface.OnClickListener
{
	final RuleSettingsActivity activity;
	final EditText input;
	final CheckBox checkbox;

	InputConfirmListener(RuleSettingsActivity activity, EditText input, CheckBox checkbox)
	{
		this.activity = activity;
		this.input = input;
		this.checkbox = checkbox;
	}

	public void onClick(DialogInterface dialog, int id)
	{
		// Stored as typed with no trimming, so an empty field gives an empty mCondition1.
		String value = input.getText().toString();
		activity.mCondition1 = value;

		// The checkbox state becomes "1" or "0" in mCondition3.
		boolean anyWifiStatus = checkbox.isChecked();
		if (anyWifiStatus == true)
		{
			activity.mCondition3 = "1";
		}
		else
		{
			activity.mCondition3 = "0";
		}

		// MinuteListener sets this index; e.g. position 2 is stored as "2".
		activity.mCondition4 = String.valueOf(activity.mEventStatusIndex);

		activity.updateConditionText(activity.mRuleType);
	}
}
