/*
 * Cycles the profile's haptic state on each tap, storing what RowUtils.cycleState returns for the
 * clicked view.
 */
package com.zennolin.ProfileScheduler;

import android.view.View;

class ProfileToggleClickListenerG implements View.OnClickListener {

	final ProfileSettingsActivity owner;

	ProfileToggleClickListenerG(ProfileSettingsActivity owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(View view) {

		owner.haptic = RowUtils.cycleState(owner.getApplicationContext(), view,
				owner.haptic);

	}
}
