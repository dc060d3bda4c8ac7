/*
 * Dialog button handler with an empty onClick; it holds the host fragment and touches neither the
 * dialog nor the button index.
 */
package com.zennolin.ProfileScheduler;

import android.content.DialogInterface;

class PlaceholderClickListener implements DialogInterface.OnClickListener {
    final ProfileListFragment host;

    PlaceholderClickListener(ProfileListFragment profileListFragment) {
        host = profileListFragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
