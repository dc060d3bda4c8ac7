/*
 * Dialog button handler for a ProfileFragment dialog; a press cancels the dialog and changes
 * nothing else at all.
 */
package com.zennolin.ProfileScheduler;

import android.content.DialogInterface;

class CancelDialogListener3 implements DialogInterface.OnClickListener {

	final ProfilePreferences.ProfileFragment owner;

	CancelDialogListener3(ProfilePreferences.ProfileFragment owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int id) {
		dialog.cancel();
	}
}
