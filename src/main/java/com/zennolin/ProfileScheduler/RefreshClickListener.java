/*
 * View click handler that opens the settings activity's whitelist selector on each click, whatever
 * view was clicked.
 */
package com.zennolin.ProfileScheduler;

import android.view.View;

class RefreshClickListener implements View.OnClickListener
{
    final ProfileSettingsActivity activity;

    RefreshClickListener(ProfileSettingsActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.openWhitelistSelector();
    }
}
