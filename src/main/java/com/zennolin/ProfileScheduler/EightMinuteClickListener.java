/*
 * Click handler that opens the activity's application picker with argument 8, whichever view was
 * clicked.
 */
package com.zennolin.ProfileScheduler;

import android.view.View;

class EightMinuteClickListener implements View.OnClickListener {

	final ProfileSettingsActivity owner;

	EightMinuteClickListener(ProfileSettingsActivity owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(View view) {
		owner.startApplicationPicker(8);
	}
}
