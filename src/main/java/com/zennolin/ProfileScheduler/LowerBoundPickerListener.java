/*
 * Keeps the lower picker strictly below the activity's upper picker by reverting any change that
 * reaches or passes it.
 */
package com.zennolin.ProfileScheduler;

import android.widget.NumberPicker;

class LowerBoundPickerListener implements NumberPicker.OnValueChangeListener
{
	final RuleSettingsActivity activity;

	LowerBoundPickerListener(RuleSettingsActivity activity)
	{
		this.activity = activity;
	}

	public void onValueChange(NumberPicker picker, int oldVal, int newVal)
	{
		// E.g. with the upper at 50, moving to 50 snaps back.
		if (newVal >= activity.pickerMax.getValue())
		{
			picker.setValue(oldVal);
		}
	}
}
