/*
 * Click handler that opens the activity's brightness dialog, whichever view was clicked.
 */
package com.zennolin.ProfileScheduler;

import android.view.View;

class ProfileActionClickListenerA implements View.OnClickListener {

	final ProfileSettingsActivity owner;

	ProfileActionClickListenerA(ProfileSettingsActivity owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(View v) {
		owner.showBrightnessDialog();
	}
}
