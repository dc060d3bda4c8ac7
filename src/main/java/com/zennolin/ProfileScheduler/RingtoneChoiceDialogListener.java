/*
 * Handles a tap on a timeout list entry. It stages the entry's text and its position on the
 * activity until RingtoneConfirmDialogListener commits them.
 */
package com.zennolin.ProfileScheduler;

import android.content.DialogInterface;

class RingtoneChoiceDialogListener implements DialogInterface.OnClickListener {
	final ProfileSettingsActivity owner;

	RingtoneChoiceDialogListener(ProfileSettingsActivity owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int position) {
		owner.timeoutLabel = owner.timeoutEntries[position].toString();
		owner.displayBrightness2 = position;
	}
}
