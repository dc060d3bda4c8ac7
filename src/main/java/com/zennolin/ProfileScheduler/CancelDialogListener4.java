/*
 * Dialog button handler that cancels the dialog on any button press; the stored settings activity
 * is not consulted when handling the click.
 */
package com.zennolin.ProfileScheduler;

import android.content.DialogInterface;

class CancelDialogListener4 implements DialogInterface.OnClickListener
{
    final ProfileSettingsActivity activity;

    CancelDialogListener4(ProfileSettingsActivity activity)
    {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int which)
    {
        dialog.cancel();
    }
}
