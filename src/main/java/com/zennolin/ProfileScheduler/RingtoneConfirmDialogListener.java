/*
 * Commits the staged timeout choice on confirm: the timeout row shows the staged label, then the
 * dialog closes. If no entry was tapped, whatever values were staged last are used.
 */
package com.zennolin.ProfileScheduler;

import android.content.DialogInterface;

class RingtoneConfirmDialogListener implements DialogInterface.OnClickListener {
	final ProfileSettingsActivity owner;

	RingtoneConfirmDialogListener(ProfileSettingsActivity owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int item) {
		RowUtils.setSummary(owner.timeoutPref, owner.timeoutLabel);
		// Commits the position that RingtoneChoiceDialogListener staged in displayBrightness2.
		owner.screenTimeout = owner.displayBrightness2;
		dialogInterface.dismiss();
	}
}
