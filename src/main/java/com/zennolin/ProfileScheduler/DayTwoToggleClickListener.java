/*
 * Cycles the profile's bluetooth state when its row is tapped, storing the value that
 * RowUtils.cycleState returns.
 */
package com.zennolin.ProfileScheduler;

import android.view.View;

class DayTwoToggleClickListener implements View.OnClickListener {

	final ProfileSettingsActivity owner;

	DayTwoToggleClickListener(ProfileSettingsActivity owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(View view) {

		// With airplane at 1 and bluetooth at 0 or -1, the cycle starts from -1 instead of the
		// current value.
		if ((owner.airplane == 1)
				&& (owner.bluetooth == 0 || owner.bluetooth == -1)) {

			owner.bluetooth = RowUtils.cycleState(owner.getApplicationContext(),
					view, -1);

		} else {

			owner.bluetooth = RowUtils.cycleState(owner.getApplicationContext(),
					view, owner.bluetooth);

		}
	}
}
