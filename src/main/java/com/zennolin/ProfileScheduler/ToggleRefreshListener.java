/*
 * View click handler that toggles the clicked checkbox through RowUtils, stores the result in
 * enableWhitelist, and opens the whitelist selector only when that result is true.
 */
package com.zennolin.ProfileScheduler;

import android.view.View;

class ToggleRefreshListener implements View.OnClickListener
{
    final ProfileSettingsActivity activity;

    ToggleRefreshListener(ProfileSettingsActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.enableWhitelist = RowUtils.toggleCheckBox(v);
        if (activity.enableWhitelist) {
            activity.openWhitelistSelector();
        }
    }
}
