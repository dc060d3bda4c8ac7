package com.zennolin.ProfileScheduler;

import android.content.DialogInterface;

/**
 * Class: ChoiceClickListener
 * Description: Store the chosen item and continue with the matching timer step
 */

class ChoiceClickListener implements DialogInterface.OnClickListener
{
    final ProfileDialogActivity activity;

    ChoiceClickListener(ProfileDialogActivity a)
    {
        activity = a;
    }

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
        activity.selectedChoice = which;
        dialog.dismiss();
        // Indices below timerDurations.length pick a preset; length opens the end-time picker,
        // length + 1 the duration picker.
        if (which == FeatureFlags.timerDurations.length)
		{
            activity.showEndTimePicker();
        } else if (which == FeatureFlags.timerDurations.length + 1)
		{
            activity.showDurationPicker();
        } else
		{
            activity.startTimer();
        }
	}
}
