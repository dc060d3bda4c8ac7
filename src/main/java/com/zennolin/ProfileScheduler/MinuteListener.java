package com.zennolin.ProfileScheduler;

import android.view.View;
import android.widget.AdapterView;

class MinuteListener implements AdapterView.OnItemSelectedListener
{
	final RuleSettingsActivity activity;

	MinuteListener(RuleSettingsActivity activity)
	{
		this.activity = activity;
	}

	/**
	 * InputConfirmListener reads this index into mCondition4 when the dialog is confirmed.
	 */
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
	{
		activity.mEventStatusIndex = pos;
	}

	public void onNothingSelected(AdapterView<?> parent)
	{
	}
}
