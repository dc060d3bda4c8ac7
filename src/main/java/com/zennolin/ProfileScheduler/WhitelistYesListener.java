/*
 * The Yes button records selected as true and calls finishWithResult, without dismissing the
 * dialog first as the No handler does.
 */
package com.zennolin.ProfileScheduler;

import android.content.DialogInterface;

class WhitelistYesListener implements DialogInterface.OnClickListener {
	final WhitelistSettingsActivity activity;

	WhitelistYesListener(WhitelistSettingsActivity activity) {
		this.activity = activity;
	}

	public void onClick(DialogInterface dialogInterface, int i) {
		activity.selected = true;
		activity.finishWithResult();
	}
}
