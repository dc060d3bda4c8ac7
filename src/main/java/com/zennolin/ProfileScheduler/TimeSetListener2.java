/*
 * Stores the time picked in a time picker dialog on the host as its scheduled time, then starts
 * the host timer.
 */
package com.zennolin.ProfileScheduler;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

class TimeSetListener2 implements TimePickerDialog.OnTimeSetListener {
    final ProfileListFragment host;

    TimeSetListener2(ProfileListFragment profileListFragment) {
        host = profileListFragment;
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // The hour:minute string is replaced by formatTime's result when the host does not use a
        // 24-hour view, so startTimer sees the format matching that setting.
        host.scheduledTime = ProfileUtils.twoDigits(hourOfDay) + ":"
                + ProfileUtils.twoDigits(minute);
        if (!host.use24HourView)
            host.scheduledTime = ProfileUtils.formatTime(hourOfDay,
                    minute);
        host.startTimer();
    }
}
