/*
 * Cycles the profile's wifi state when its row is tapped, storing the value that
 * RowUtils.cycleState returns.
 */
package com.zennolin.ProfileScheduler;

import android.view.View;

class DayOneToggleClickListener implements View.OnClickListener {

	final ProfileSettingsActivity owner;

	DayOneToggleClickListener(ProfileSettingsActivity owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(View view) {
		// With airplane at 1 and wifi at 0 or -1, the cycle starts from -1 rather than from the
		// current value.
		if ((owner.airplane == 1)
				&& (owner.wifi == 0 || owner.wifi == -1)) {
			owner.wifi = RowUtils.cycleState(owner.getApplicationContext(),
					view, -1);
		} else {
			owner.wifi = RowUtils.cycleState(owner.getApplicationContext(),
					view, owner.wifi);
		}
	}
}
