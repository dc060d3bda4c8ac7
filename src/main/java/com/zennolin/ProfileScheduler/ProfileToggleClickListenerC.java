/*
 * Cycles the profile's GPS state on each tap, storing what RowUtils.cycleState returns for the
 * clicked view.
 */
package com.zennolin.ProfileScheduler;

import android.view.View;

class ProfileToggleClickListenerC implements View.OnClickListener {

	final ProfileSettingsActivity owner;

	ProfileToggleClickListenerC(ProfileSettingsActivity owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(View view) {

		owner.gps = RowUtils.cycleState(owner.getApplicationContext(), view,
				owner.gps);

	}
}
