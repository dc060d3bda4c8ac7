/*
 * Dialog button handler that cancels its dialog whatever button index arrives, so any cancel
 * listener set on that dialog also runs.
 */
package com.zennolin.ProfileScheduler;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener {
    final ProfileListFragment host;

    CancelClickListener(ProfileListFragment profileListFragment) {
        host= profileListFragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
