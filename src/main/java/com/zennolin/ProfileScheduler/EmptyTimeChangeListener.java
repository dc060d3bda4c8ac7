package com.zennolin.ProfileScheduler;

import android.widget.TimePicker;

class EmptyTimeChangeListener implements TimePicker.OnTimeChangedListener {
    final ProfileListFragment host;

    EmptyTimeChangeListener(ProfileListFragment profileListFragment) {
        host = profileListFragment;
    }

    /**
     * Takes no action on any time change, whatever hour or minute arrives.
     */
    @Override
    public void onTimeChanged(TimePicker timePicker, int hourOfDay, int minute) {
    }
}
