/*
 * Dialog button handler for a ProfileFragment dialog whose only effect on press is to cancel that
 * dialog, nothing more.
 */
package com.zennolin.ProfileScheduler;

import android.content.DialogInterface;

class CancelOnClickListener implements DialogInterface.OnClickListener {

	final ProfilePreferences.ProfileFragment owner;

	CancelOnClickListener(ProfilePreferences.ProfileFragment owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int id) {
		dialog.cancel();
	}
}
