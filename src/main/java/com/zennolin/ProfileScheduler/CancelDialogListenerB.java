/*
 * Dialog button handler for a ProfileSettingsActivity dialog; a press cancels the dialog and
 * leaves the activity's fields alone.
 */
package com.zennolin.ProfileScheduler;

import android.content.DialogInterface;

class CancelDialogListenerB implements DialogInterface.OnClickListener {
	final ProfileSettingsActivity owner;

	CancelDialogListenerB(ProfileSettingsActivity owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int i) {
		dialogInterface.cancel();
	}
}
