/*
 * Dialog button handler that clears the host's scheduled end time to an empty string, restarts the
 * host timer and then dismisses the dialog.
 */
package com.zennolin.ProfileScheduler;

import android.content.DialogInterface;

class ClearTimeClickListener implements DialogInterface.OnClickListener {
    final ProfileListFragment host;

    ClearTimeClickListener(ProfileListFragment profileListFragment) {
        host = profileListFragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        host.scheduledTime = "";
        host.startTimer();
        dialog.dismiss();
    }
}
