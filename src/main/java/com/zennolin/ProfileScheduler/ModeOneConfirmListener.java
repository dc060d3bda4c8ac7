package com.zennolin.ProfileScheduler;

import android.content.DialogInterface;

class ModeOneConfirmListener implements DialogInterface.OnClickListener {

	final ProfilePreferences.ProfileFragment owner;

	ModeOneConfirmListener(ProfilePreferences.ProfileFragment owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int item) {
		// The static mode is set before backupOrRestore runs, so backupOrRestore sees mode 1.
		ProfilePreferences.storageMode = 1;
		owner.backupOrRestore();
	}
}
