/*
 * Dialog button handler for a ProfileFragment dialog that only cancels the dialog, leaving every
 * setting as it was.
 */
package com.zennolin.ProfileScheduler;

import android.content.DialogInterface;

class CancelButtonListener implements DialogInterface.OnClickListener {


	final ProfilePreferences.ProfileFragment owner;

	CancelButtonListener(ProfilePreferences.ProfileFragment owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int id) {
		dialog.cancel();

	}
}
