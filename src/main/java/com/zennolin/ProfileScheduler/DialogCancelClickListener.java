/*
 * Dialog button handler for a ProfileFragment dialog; pressing it cancels the dialog and leaves
 * all profile settings unchanged.
 */
package com.zennolin.ProfileScheduler;

import android.content.DialogInterface;

class DialogCancelClickListener implements DialogInterface.OnClickListener {
	final ProfilePreferences.ProfileFragment owner;

	DialogCancelClickListener(ProfilePreferences.ProfileFragment owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int id) {
		dialog.cancel();
	}
}
