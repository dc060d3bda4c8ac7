/*
 * Records the spinner position in the activity's mRepeatEveryIndex, which DurationRangeListener
 * reads as an index into its end values.
 */
package com.zennolin.ProfileScheduler;

import android.view.View;
import android.widget.AdapterView;

class EndHourListener implements AdapterView.OnItemSelectedListener
{
	final RuleSettingsActivity activity;

	EndHourListener(RuleSettingsActivity activity)
	{
		this.activity = activity;
	}

	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
	{
		activity.mRepeatEveryIndex = pos;
	}

	/**
	 * An empty selection keeps the last index.
	 */
	public void onNothingSelected(AdapterView<?> parent)
	{
	}
}
