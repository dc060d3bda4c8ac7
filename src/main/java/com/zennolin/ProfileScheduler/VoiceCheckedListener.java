/*
 * Switches the voice volume row between its default level and a user-set level by writing to the
 * volume settings activity's voice fields.
 */
package com.zennolin.ProfileScheduler;

import android.widget.CompoundButton;

class VoiceCheckedListener implements CompoundButton.OnCheckedChangeListener {
	final VolumeSettingsActivity activity;

	VoiceCheckedListener(VolumeSettingsActivity activity) {
		this.activity = activity;
	}

	public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
		if (isChecked) {
			// -1 marks the level as "use default"; the slider is reset to voiceDefault while
			// locked.
			activity.voiceLevel = -1;
			activity.voiceValue.setText(activity.voiceDefault + "/" + activity.voiceMax);
			activity.voiceSeek.setEnabled(false);
			activity.voiceSeek.setProgress(activity.voiceDefault);
		} else {
			activity.voiceLevel = activity.voiceSeek.getProgress();
			activity.voiceValue.setText(activity.voiceLevel + "/" + activity.voiceMax);
			activity.voiceSeek.setEnabled(true);
		}
	}
}
