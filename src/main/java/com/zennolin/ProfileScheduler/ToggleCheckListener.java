/*
 * View click handler that toggles the clicked row's checkbox through RowUtils and stores the
 * returned boolean in the activity's iconStatus.
 */
package com.zennolin.ProfileScheduler;

import android.view.View;

class ToggleCheckListener implements View.OnClickListener
{
    final ProfileSettingsActivity activity;

    ToggleCheckListener(ProfileSettingsActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.iconStatus = RowUtils.toggleCheckBox(v);
    }
}
