/*
 * Click handler that opens the activity's application picker with argument 5, whichever view was
 * clicked.
 */
package com.zennolin.ProfileScheduler;

import android.view.View;

class FiveMinuteClickListener implements View.OnClickListener {

	final ProfileSettingsActivity owner;

	FiveMinuteClickListener(ProfileSettingsActivity owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(View view) {
		owner.startApplicationPicker(5);
	}
}
