package com.zennolin.ProfileScheduler;

import android.content.DialogInterface;

class CancelDialogListenerC implements DialogInterface.OnClickListener {
	final ProfileSettingsActivity owner;
	final int brightness;

	CancelDialogListenerC(ProfileSettingsActivity owner, int brightness) {
		this.owner = owner;
		this.brightness = brightness;
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int i) {
		// The check boxes change owner.brightness as they are tapped, so the value the dialog
		// opened with is put back.
		owner.brightness = brightness;
		// cancel() also runs the dialog's cancel listener, if any, then dismisses it.
		dialogInterface.cancel();
	}
}
