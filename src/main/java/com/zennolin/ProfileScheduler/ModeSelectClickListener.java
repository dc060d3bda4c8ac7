/*
 * Handles a choice in the timer mode list: it stores the chosen index on the host, closes the
 * list, then opens the custom duration dialog or the end time picker, or starts the timer with a
 * preset.
 */
package com.zennolin.ProfileScheduler;

import android.content.DialogInterface;

class ModeSelectClickListener implements DialogInterface.OnClickListener {
    final ProfileListFragment host;

    ModeSelectClickListener(ProfileListFragment profileListFragment) {
        host = profileListFragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int item) {
        // For example, with three preset durations, items 0 to 2 start the timer, item 3 opens the
        // custom dialog and item 4 the end time picker.
        host.selectedTimerIndex = item;
        dialog.dismiss();
        // The two entries after the preset durations open the custom and end-time pickers
        if (item == FeatureFlags.timerDurations.length)
            host.showCustomTimerDialog();
        else if (item == FeatureFlags.timerDurations.length + 1)
            host.showEndTimePicker();
        else
            host.startTimer();
    }
}
