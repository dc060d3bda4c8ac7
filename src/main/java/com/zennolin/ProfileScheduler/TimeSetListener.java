package com.zennolin.ProfileScheduler;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

/**
 * Class: TimeSetListener
 * Description: Format chosen time for later storage and send to be stored by timer.
 */

class TimeSetListener implements TimePickerDialog.OnTimeSetListener
{
    final ProfileDialogActivity activity;

    TimeSetListener(ProfileDialogActivity a)
    {
        activity = a;
    }

    @Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute)
	{
        // Stored as twoDigits(hour) + ":" + twoDigits(minute); outside 24-hour format,
        // formatTime's result replaces it before the timer starts.
        activity.endTimeText = ProfileUtils.twoDigits(hourOfDay) + ":"
                + ProfileUtils.twoDigits(minute);
        if (!activity.use24Hour)
		{
            activity.endTimeText = ProfileUtils.formatTime(
                    hourOfDay, minute);
        }
        activity.activateWithDuration();
    }
}
