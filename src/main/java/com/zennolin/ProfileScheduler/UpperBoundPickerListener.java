/*
 * Keeps the upper picker strictly above the lower picker by reverting any change that reaches or
 * falls below it.
 */
package com.zennolin.ProfileScheduler;

import android.widget.NumberPicker;

class UpperBoundPickerListener implements NumberPicker.OnValueChangeListener
{
	final RuleSettingsActivity activity;

	UpperBoundPickerListener(RuleSettingsActivity activity)
	{
		this.activity = activity;
	}

	public void onValueChange(NumberPicker picker, int oldVal, int newVal)
	{
		// E.g. with the lower at 20, moving to 20 snaps back.
		if (newVal <= activity.pickerMin.getValue())
		{
			picker.setValue(oldVal);
		}
	}
}
