/*
 * Cycles the profile's audible state on each tap, storing what RowUtils.cycleState returns for the
 * clicked view.
 */
package com.zennolin.ProfileScheduler;

import android.view.View;

class ProfileToggleClickListenerF implements View.OnClickListener {

	final ProfileSettingsActivity owner;

	ProfileToggleClickListenerF(ProfileSettingsActivity owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(View view) {

		owner.audible = RowUtils.cycleState(owner.getApplicationContext(), view,
				owner.audible);

	}
}
