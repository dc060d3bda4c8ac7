/*
 * Switches the ringtone volume row between its default level and a user-set level by writing to
 * the volume settings activity's ringtone fields.
 */
package com.zennolin.ProfileScheduler;

import android.widget.CompoundButton;

class RingtoneCheckedListener implements CompoundButton.OnCheckedChangeListener {
	final VolumeSettingsActivity activity;

	RingtoneCheckedListener(VolumeSettingsActivity activity) {
		this.activity = activity;
	}

	public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
		if (isChecked) {
			// -1 marks the level as "use default"; the reset to ringtoneDefault below also reaches
			// the slider's change listener when the value changes.
			activity.ringtoneLevel = -1;
			activity.ringtoneValue.setText(activity.ringtoneDefault + "/" + activity.ringtoneMax);
			activity.ringtoneSeek.setEnabled(false);
			activity.ringtoneSeek.setProgress(activity.ringtoneDefault);
		} else {
			activity.ringtoneLevel = activity.ringtoneSeek.getProgress();
			activity.ringtoneValue.setText(activity.ringtoneLevel + "/" + activity.ringtoneMax);
			activity.ringtoneSeek.setEnabled(true);
		}
	}
}
