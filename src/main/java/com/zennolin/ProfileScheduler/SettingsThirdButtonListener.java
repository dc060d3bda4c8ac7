/*
 * Click handler that opens the repeat-day dialog on the scheduler settings screen.
 */
package com.zennolin.ProfileScheduler;

import android.view.View;

class SettingsThirdButtonListener implements View.OnClickListener {

	final SchedulerSettingsActivity activity;

	SettingsThirdButtonListener(SchedulerSettingsActivity act) {
		activity = act;
	}

	@Override
	public void onClick(View v) {
		activity.showRepeatDialog();
	}
}
