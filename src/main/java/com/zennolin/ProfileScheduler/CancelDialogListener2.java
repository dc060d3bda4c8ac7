/*
 * Dialog button handler for the profile list fragment that calls cancel on its dialog, ignoring
 * which button index was passed.
 */
package com.zennolin.ProfileScheduler;

import android.content.DialogInterface;

class CancelDialogListener2 implements DialogInterface.OnClickListener {
    final ProfileListFragment host;

    CancelDialogListener2(ProfileListFragment profileListFragment) {
        host = profileListFragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
