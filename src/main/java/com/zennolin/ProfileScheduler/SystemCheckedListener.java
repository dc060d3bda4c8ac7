/*
 * Switches the system volume row between its default level and a user-set level by writing to the
 * volume settings activity's system fields.
 */
package com.zennolin.ProfileScheduler;

import android.widget.CompoundButton;

class SystemCheckedListener implements CompoundButton.OnCheckedChangeListener {
	final VolumeSettingsActivity activity;

	SystemCheckedListener(VolumeSettingsActivity activity) {
		this.activity = activity;
	}

	public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
		if (isChecked) {
			// -1 marks the level as "use default"; the slider is reset to systemDefault while
			// locked.
			activity.systemLevel = -1;
			activity.systemValue.setText(activity.systemDefault + "/" + activity.systemMax);
			activity.systemSeek.setEnabled(false);
			activity.systemSeek.setProgress(activity.systemDefault);
		} else {
			activity.systemLevel = activity.systemSeek.getProgress();
			activity.systemValue.setText(activity.systemLevel + "/" + activity.systemMax);
			activity.systemSeek.setEnabled(true);
		}
	}
}
