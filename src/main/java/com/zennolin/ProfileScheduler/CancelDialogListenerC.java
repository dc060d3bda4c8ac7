package com.zennolin.ProfileScheduler;

import android.content.DialogInterface;

class CancelDialogListenerC implements DialogInterface.OnClickListener {
	final ProfileSettingsActivity owner;

	CancelDialogListenerC(ProfileSettingsActivity owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int i) {
		// cancel() also runs the dialog's cancel listener, if any, then dismisses it.
		dialogInterface.cancel();
	}
}
