/*
 * Cycles the profile's autosync state on each tap, storing the value RowUtils.cycleState returns
 * for the clicked view.
 */
package com.zennolin.ProfileScheduler;

import android.view.View;

class ProfileToggleClickListenerD implements View.OnClickListener {

	final ProfileSettingsActivity owner;

	ProfileToggleClickListenerD(ProfileSettingsActivity owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(View view) {

		owner.autosync = RowUtils.cycleState(owner.getApplicationContext(), view,
				owner.autosync);

	}
}
