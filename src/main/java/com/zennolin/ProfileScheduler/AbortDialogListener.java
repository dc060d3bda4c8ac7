/*
 * Dialog button handler for a ProfileFragment dialog: any press cancels that dialog and changes no
 * settings.
 */
package com.zennolin.ProfileScheduler;

import android.content.DialogInterface;

class AbortDialogListener implements DialogInterface.OnClickListener {

	final ProfilePreferences.ProfileFragment owner;

	AbortDialogListener(ProfilePreferences.ProfileFragment owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int id) {
		dialog.cancel();
	}
}
