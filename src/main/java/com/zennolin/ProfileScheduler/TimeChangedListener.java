package com.zennolin.ProfileScheduler;

import android.widget.TimePicker;

/**
 * Class: TimeChangedListener
 * Description: Forward time picker changes to the dialog activity.
 */

class TimeChangedListener implements TimePicker.OnTimeChangedListener {
    final ProfileDialogActivity activity;

    TimeChangedListener(ProfileDialogActivity a) {
        activity = a;
    }

    @Override
    public void onTimeChanged(TimePicker picker, int hour, int minute) {
        activity.setTimerDuration(picker, hour, minute);
    }
}
