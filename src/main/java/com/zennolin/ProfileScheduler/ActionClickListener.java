package com.zennolin.ProfileScheduler;

import android.content.DialogInterface;

/**
 * Class: ActionClickListener
 * Description: Start the timer and dismiss the dialog when the button is pressed
 */

class ActionClickListener implements DialogInterface.OnClickListener
{
    final ProfileDialogActivity activity;

    ActionClickListener(ProfileDialogActivity a)
    {
        activity = a;
    }

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
        // Starts the timer, then closes the dialog; the pressed button is ignored.
        activity.activateWithDuration();
        dialog.dismiss();
    }
}
