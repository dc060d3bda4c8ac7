/*
 * Cancels the dialog when the button is clicked, which also runs any cancel listener set on it;
 * the activity is kept but unused.
 */
package com.zennolin.ProfileScheduler;

import android.content.DialogInterface;

class CancelDialogListener5 implements DialogInterface.OnClickListener
{
	final RuleSettingsActivity activity;

	CancelDialogListener5(RuleSettingsActivity activity)
	{
		this.activity = activity;
	}

	public void onClick(DialogInterface dialog, int id)
	{
		dialog.cancel();
	}
}
