/*
 * Dialog button handler that cancels the clicked dialog, whichever button was pressed; it holds
 * the settings activity but acts only on the dialog.
 */
package com.zennolin.ProfileScheduler;

import android.content.DialogInterface;

class CancelAlertListener implements DialogInterface.OnClickListener
{
    final ProfileSettingsActivity activity;

    CancelAlertListener(ProfileSettingsActivity activity)
    {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
