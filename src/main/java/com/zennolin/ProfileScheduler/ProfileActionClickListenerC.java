/*
 * Click handler that opens the activity's icon dialog, whichever view was clicked.
 */
package com.zennolin.ProfileScheduler;

import android.view.View;

class ProfileActionClickListenerC implements View.OnClickListener {

	final ProfileSettingsActivity owner;

	ProfileActionClickListenerC(ProfileSettingsActivity owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(View v) {
		owner.showIconDialog();
	}
}
