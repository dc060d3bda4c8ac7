/*
 * Switches the alarm volume row between its default level and a user-set level by writing to the
 * volume settings activity's alarm fields.
 */
package com.zennolin.ProfileScheduler;

import android.widget.CompoundButton;

class AlarmCheckedListener implements CompoundButton.OnCheckedChangeListener {
	final VolumeSettingsActivity activity;

	AlarmCheckedListener(VolumeSettingsActivity activity) {
		this.activity = activity;
	}

	public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
		if (isChecked) {
			// -1 marks the level as "use default"; the slider is then reset to alarmDefault while
			// disabled, so unchecking later reads that value unless it was changed meanwhile.
			activity.alarmLevel = -1;
			activity.alarmValue.setText(activity.alarmDefault + "/" + activity.alarmMax);
			activity.alarmSeek.setEnabled(false);
			activity.alarmSeek.setProgress(activity.alarmDefault);
		} else {
			activity.alarmLevel = activity.alarmSeek.getProgress();
			activity.alarmValue.setText(activity.alarmLevel + "/" + activity.alarmMax);
			activity.alarmSeek.setEnabled(true);
		}
	}
}
