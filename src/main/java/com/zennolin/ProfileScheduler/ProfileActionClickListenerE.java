/*
 * Click handler that opens the activity's color picker dialog, whichever view was clicked.
 */
package com.zennolin.ProfileScheduler;

import android.view.View;

class ProfileActionClickListenerE implements View.OnClickListener {

	final ProfileSettingsActivity owner;

	ProfileActionClickListenerE(ProfileSettingsActivity owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(View v) {
		owner.showColorPicker();
	}
}
