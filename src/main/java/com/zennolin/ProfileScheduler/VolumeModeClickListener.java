/*
 * Cycles the ringer mode on click: RowUtils.nextRingerMode takes the current mode and the clicked
 * view and returns the next mode, after which the activity refreshes its volume rows.
 */
package com.zennolin.ProfileScheduler;

import android.view.View;

class VolumeModeClickListener implements View.OnClickListener {
	final VolumeSettingsActivity activity;

	VolumeModeClickListener(VolumeSettingsActivity activity) {
		this.activity = activity;
	}

	public void onClick(View view) {
		activity.ringerMode = RowUtils.nextRingerMode(activity.getApplicationContext(), view, activity.ringerMode);
		activity.refreshVolumes();
	}
}
