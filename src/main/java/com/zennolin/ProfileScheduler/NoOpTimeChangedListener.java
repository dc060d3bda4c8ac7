package com.zennolin.ProfileScheduler;

import android.widget.TimePicker;

/**
 * Class: NoOpTimeChangedListener
 * Description: Do nothing when picked value is changed.
 */

class NoOpTimeChangedListener implements TimePicker.OnTimeChangedListener
{
    final ProfileDialogActivity activity;

    NoOpTimeChangedListener(ProfileDialogActivity a)
    {
        activity = a;
    }

    /**
     * Ignores every change; the activity reference is kept but never read.
     */
    @Override
	public void onTimeChanged(TimePicker view, int hourOfDay, int minute)
	{
        // do nothing
    }
}
