/*
 * Switches the media volume row between its default level and a user-set level by writing to the
 * volume settings activity's media fields.
 */
package com.zennolin.ProfileScheduler;

import android.widget.CompoundButton;

class MediaCheckedListener implements CompoundButton.OnCheckedChangeListener {
	final VolumeSettingsActivity activity;

	MediaCheckedListener(VolumeSettingsActivity activity) {
		this.activity = activity;
	}

	public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
		if (isChecked) {
			// -1 marks the level as "use default"; the slider is reset to mediaDefault while
			// locked.
			activity.mediaLevel = -1;
			activity.mediaValue.setText(activity.mediaDefault + "/" + activity.mediaMax);
			activity.mediaSeek.setEnabled(false);
			activity.mediaSeek.setProgress(activity.mediaDefault);
		} else {
			activity.mediaLevel = activity.mediaSeek.getProgress();
			activity.mediaValue.setText(activity.mediaLevel + "/" + activity.mediaMax);
			activity.mediaSeek.setEnabled(true);
		}
	}
}
