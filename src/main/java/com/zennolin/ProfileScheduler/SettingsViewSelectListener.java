/*
 * Click handler that copies the clicked row's checked state into the activity's notLogic flag.
 */
package com.zennolin.ProfileScheduler;

import android.view.View;

class SettingsViewSelectListener implements View.OnClickListener {

	final SchedulerSettingsActivity activity;

	SettingsViewSelectListener(SchedulerSettingsActivity act) {
		activity = act;
	}

	@Override
	public void onClick(View v) {
		activity.notLogic = RowUtils.isChecked(v);
	}
}
