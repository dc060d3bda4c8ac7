/*
 * Cycles the profile's speaker state on each tap, storing what RowUtils.cycleState returns for the
 * clicked view.
 */
package com.zennolin.ProfileScheduler;

import android.view.View;

class ProfileToggleClickListenerA implements View.OnClickListener {

	final ProfileSettingsActivity owner;

	ProfileToggleClickListenerA(ProfileSettingsActivity owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(View view) {

		owner.speaker = RowUtils.cycleState(owner.getApplicationContext(), view,
				owner.speaker);

	}
}
