package com.zennolin.ProfileScheduler;

import android.content.DialogInterface;

/**
 * Class: FinishClickListener2
 * Description: Dismiss the dialog and finish the activity.
 */

class FinishClickListener2 implements DialogInterface.OnClickListener {

    final ProfileDialogActivity activity;

    FinishClickListener2(ProfileDialogActivity a)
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
