/*
 * A handler for a dialog's neutral button. Its onClick has an empty body, so pressing the button
 * stores nothing.
 */
package com.zennolin.ProfileScheduler;

import android.content.DialogInterface;

class DialogNeutralListener implements DialogInterface.OnClickListener {

    final ProfilePreferences.ProfileFragment fragment;
    
    /**
     * Built from a fragment, like the sibling dialog listeners.
     */
    DialogNeutralListener(ProfilePreferences.ProfileFragment fragment) {
        this.fragment = fragment;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Close dialog but do nothing
    }
    
}
