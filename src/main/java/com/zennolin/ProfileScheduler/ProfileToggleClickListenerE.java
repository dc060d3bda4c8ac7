/*
 * Cycles the profile's auto-rotate state on each tap, storing the value RowUtils.cycleState
 * returns for the clicked view.
 */
package com.zennolin.ProfileScheduler;

import android.view.View;

class ProfileToggleClickListenerE implements View.OnClickListener {

	final ProfileSettingsActivity owner;

	ProfileToggleClickListenerE(ProfileSettingsActivity owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(View view) {

		owner.autoRotate = RowUtils.cycleState(owner.getApplicationContext(), view,
				owner.autoRotate);

	}
}
