/*
 * Click handler that opens the activity's name dialog, whichever view was clicked.
 */
package com.zennolin.ProfileScheduler;

import android.view.View;

class ProfileSettingsQClickListener implements View.OnClickListener {

	final ProfileSettingsActivity owner;

	ProfileSettingsQClickListener(ProfileSettingsActivity owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(View v) {
		owner.showNameDialog();
	}
}
