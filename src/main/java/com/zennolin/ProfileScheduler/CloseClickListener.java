package com.zennolin.ProfileScheduler;

import android.content.DialogInterface;

/**
 * Class: CloseClickListener
 * Description: Dismiss the dialog and finish the activity.
 */

class CloseClickListener implements DialogInterface.OnClickListener
{
    final ProfileDialogActivity activity;
    CloseClickListener(ProfileDialogActivity a)
    {
        activity = a;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Any button closes the dialog and ends the host activity.
        dialog.dismiss();
        activity.finish();
    }
}
