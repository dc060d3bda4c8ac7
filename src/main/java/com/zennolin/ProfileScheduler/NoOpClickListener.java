/*
 * Dialog button handler that ignores the click; it keeps the host fragment but takes no action on
 * the dialog.
 */
package com.zennolin.ProfileScheduler;

import android.content.DialogInterface;

class NoOpClickListener implements DialogInterface.OnClickListener {
    final ProfileListFragment host;

    NoOpClickListener(ProfileListFragment profileListFragment) {
        host = profileListFragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
