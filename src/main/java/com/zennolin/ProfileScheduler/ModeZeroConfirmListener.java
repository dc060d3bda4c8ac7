package com.zennolin.ProfileScheduler;

import android.content.DialogInterface;

class ModeZeroConfirmListener implements DialogInterface.OnClickListener {

	final ProfilePreferences.ProfileFragment owner;

	ModeZeroConfirmListener(ProfilePreferences.ProfileFragment owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int item) {
		// The static mode is set before backupOrRestore runs, so backupOrRestore sees mode 0.
		ProfilePreferences.storageMode = 0;
		owner.backupOrRestore();
	}
}
