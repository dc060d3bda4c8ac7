/*
 * The No button records selected as false, dismisses the dialog and then calls the activity's
 * finishWithResult.
 */
package com.zennolin.ProfileScheduler;

import android.content.DialogInterface;

class WhitelistNoListener implements DialogInterface.OnClickListener {
	final WhitelistSettingsActivity activity;

	WhitelistNoListener(WhitelistSettingsActivity activity) {
		this.activity = activity;
	}

	public void onClick(DialogInterface dialogInterface, int i) {
		activity.selected = false;
		dialogInterface.dismiss();
		activity.finishWithResult();
	}
}
