/*
 * Dismisses the dialog without running its cancel listener when the button is clicked; the
 * activity reference is kept but unused.
 */
package com.zennolin.ProfileScheduler;

import android.content.DialogInterface;

class DismissListener implements DialogInterface.OnClickListener
{
	final RuleSettingsActivity activity;

	DismissListener(RuleSettingsActivity activity)
	{
		this.activity = activity;
	}

	public void onClick(DialogInterface dialog, int id)
	{
		dialog.dismiss();
	}
}
