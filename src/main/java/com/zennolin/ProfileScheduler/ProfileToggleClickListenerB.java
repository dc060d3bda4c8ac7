/*
 * Cycles the airplane state. When the result is 1, it also runs the wifi, bluetooth and mobile
 * data rows through RowUtils.cycleState, each starting from 1.
 */
package com.zennolin.ProfileScheduler;

import android.view.View;

class ProfileToggleClickListenerB implements View.OnClickListener {

	final ProfileSettingsActivity owner;

	ProfileToggleClickListenerB(ProfileSettingsActivity owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(View view) {

		owner.airplane = RowUtils.cycleState(owner.getApplicationContext(),
				view, owner.airplane);

		if (owner.airplane == 1) {

			// Wifi and bluetooth are cycled only when they are at 1 or -1, so a 0 is left alone;
			// mobile data is cycled whatever its value.
			if ((owner.wifi == 1)
					|| (owner.wifi == -1)) {
				owner.wifi = RowUtils.cycleState(
						owner.getApplicationContext(), owner.wifiPref,
						1);
			}

			if ((owner.bluetooth == 1)
					|| (owner.bluetooth == -1)) {
				owner.bluetooth = RowUtils.cycleState(
						owner.getApplicationContext(), owner.bluetoothPref,
						1);
			}

			owner.mobileNetwork = RowUtils.cycleState(owner.getApplicationContext(), owner.mobileDataPref, 1);
		}
	}
}
