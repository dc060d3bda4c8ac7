/*
 * Click handler that opens the end time picker on the scheduler settings screen.
 */
package com.zennolin.ProfileScheduler;

import android.view.View;

class SettingsSecondButtonListener implements View.OnClickListener {

	final SchedulerSettingsActivity activity;

	SettingsSecondButtonListener(SchedulerSettingsActivity act) {
		activity = act;
	}

	@Override
	public void onClick(View v) {
		activity.showEndTimePicker();
	}
}
