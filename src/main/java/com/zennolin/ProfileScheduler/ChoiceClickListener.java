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
        activity.selectedIndex = which;
        dialog.dismiss();
        // Indices below timerDurations.length pick a preset; length opens the duration picker,
        // length + 1 the end-time picker.
        if (which == FeatureFlags.timerDurations.length)
		{
            activity.showCustomTimerDialog();
        } else if (which == FeatureFlags.timerDurations.length + 1)
		{
            activity.showEndTimePicker();
        } else
		{
            activity.activateWithDuration();
        }
	}
}
