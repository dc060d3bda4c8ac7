/*
 * On confirmation, compares the two values picked through StartHourListener and EndHourListener
 * and stores their indexes in mCondition1 and mCondition2 only when start does not exceed end.
 */
package com.zennolin.ProfileScheduler;

import android.content.DialogInterface;
import android.widget.Toast;

class DurationRangeListener implements DialogInterface.OnClickListener
{
	final RuleSettingsActivity activity;
	final String[] startValues;
	final String[] endValues;

	DurationRangeListener(RuleSettingsActivity activity, String[] startValues, String[] endValues)
	{
		this.activity = activity;
		this.startValues = startValues;
		this.endValues = endValues;
	}

	public void onClick(DialogInterface dialog, int which)
	{
		// Both entries must parse as integers; e.g. startValues[2]="3" against endValues[1]="2"
		// shows the toast and leaves the conditions unchanged.
		if (Integer.parseInt(startValues[activity.mOnForIndex]) > Integer.parseInt(endValues[activity.mRepeatEveryIndex]))
		{
			Toast.makeText(activity, R.string.duration_repeat_msg, Toast.LENGTH_LONG).show();
		}
		else
		{
			// The indexes are stored, not the parsed values.
			activity.mCondition1 = String.valueOf(activity.mOnForIndex);
			activity.mCondition2 = String.valueOf(activity.mRepeatEveryIndex);
			activity.updateConditionText(activity.mRuleType);
		}
	}
}
