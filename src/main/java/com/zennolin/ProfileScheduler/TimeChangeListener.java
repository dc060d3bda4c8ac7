package com.zennolin.ProfileScheduler;

import android.widget.TimePicker;

class TimeChangeListener implements TimePicker.OnTimeChangedListener {
    final ProfileListFragment host;

    TimeChangeListener(ProfileListFragment profileListFragment) {
        host = profileListFragment;
    }

    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
        // Passes every picker change, with its arguments, to ProfileListFragment.updateDuration for
        // the host.
        host.updateDuration(view, hourOfDay, minute);
    }
}
