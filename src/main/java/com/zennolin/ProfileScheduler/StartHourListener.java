/*
 * Records the spinner position in the activity's mOnForIndex, which DurationRangeListener reads as
 * an index into its start values.
 */
package com.zennolin.ProfileScheduler;

import android.view.View;
import android.widget.AdapterView;

class StartHourListener implements AdapterView.OnItemSelectedListener
{
	final RuleSettingsActivity activity;

	StartHourListener(RuleSettingsActivity activity)
	{
		this.activity = activity;
	}

	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
	{
		activity.mOnForIndex = pos;
	}

	/**
	 * An empty selection keeps the last index.
	 */
	public void onNothingSelected(AdapterView<?> parent)
	{
	}
}
