/*
 * Cycles the profile's mobile network state when its row is tapped, storing the value that
 * RowUtils.cycleState returns.
 */
package com.zennolin.ProfileScheduler;

import android.view.View;

class DayThreeToggleClickListener implements View.OnClickListener {

	final ProfileSettingsActivity owner;

	DayThreeToggleClickListener(ProfileSettingsActivity owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(View view) {

		// With airplane at 1 and mobile network at 0 or -1, the cycle starts from 1 rather than
		// from the current value.
		if ((owner.airplane == 1)
				&& (owner.mobileNetwork == 0 || owner.mobileNetwork == -1)) {

			owner.mobileNetwork = RowUtils.cycleState(owner.getApplicationContext(), view,
					1);

		} else {

			owner.mobileNetwork = RowUtils.cycleState(owner.getApplicationContext(), view,
					owner.mobileNetwork);

		}
	}
}
