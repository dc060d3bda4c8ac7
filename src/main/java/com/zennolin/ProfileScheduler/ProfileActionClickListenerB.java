/*
 * Click handler that opens the activity's timeout dialog, whichever view was clicked.
 */
package com.zennolin.ProfileScheduler;

import android.view.View;

class ProfileActionClickListenerB implements View.OnClickListener {

	final ProfileSettingsActivity owner;

	ProfileActionClickListenerB(ProfileSettingsActivity owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(View v) {
		owner.showTimeoutDialog();
	}
}
