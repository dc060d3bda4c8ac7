/*
 * Dialog button handler for a ProfileFragment dialog whose press just cancels the dialog and
 * alters no stored setting.
 */
package com.zennolin.ProfileScheduler;

import android.content.DialogInterface;

class DismissCancelListener implements DialogInterface.OnClickListener {

	final ProfilePreferences.ProfileFragment owner;

	DismissCancelListener(ProfilePreferences.ProfileFragment owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int id) {
		dialog.cancel();
	}
}
