/*
 * Dialog button handler for a ProfileFragment dialog that does nothing on press, so every setting
 * stays unchanged.
 */
package com.zennolin.ProfileScheduler;

import android.content.DialogInterface;

class NoOpClickListener2 implements DialogInterface.OnClickListener {

	final ProfilePreferences.ProfileFragment owner;

	NoOpClickListener2(ProfilePreferences.ProfileFragment owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int id) {
	}
}
