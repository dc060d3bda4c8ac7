/*
 * Turns a press on a dialog button into the main activity's request for the write-settings
 * permission, whichever button or dialog it was.
 */
package com.zennolin.ProfileScheduler;

import android.content.DialogInterface;

class WriteSettingsDialogListener implements DialogInterface.OnClickListener {

    final MainActivity activity;

    WriteSettingsDialogListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.requestWriteSettingsPermission();
    }
}
