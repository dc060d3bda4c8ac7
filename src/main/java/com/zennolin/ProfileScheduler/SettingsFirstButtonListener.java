/*
 * Click handler that opens the start time picker on the scheduler settings screen.
 */
package com.zennolin.ProfileScheduler;

import android.view.View;

class SettingsFirstButtonListener implements View.OnClickListener {

	final SchedulerSettingsActivity activity;

	SettingsFirstButtonListener(SchedulerSettingsActivity act) {
		activity = act;
	}

	@Override
	public void onClick(View v) {
		activity.showStartTimePicker();
	}
}
