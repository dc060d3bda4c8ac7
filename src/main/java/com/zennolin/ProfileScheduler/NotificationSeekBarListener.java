/*
 * Shows each progress change of a slider as "progress/max" text, writing into the activity's
 * mediaValue label against mediaMax; touch start and stop are ignored.
 */
package com.zennolin.ProfileScheduler;

import android.widget.SeekBar;

class NotificationSeekBarListener implements SeekBar.OnSeekBarChangeListener {
	final VolumeSettingsActivity activity;

	NotificationSeekBarListener(VolumeSettingsActivity activity) {
		this.activity = activity;
	}

	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		activity.mediaValue.setText(String.valueOf(progress) + "/" + activity.mediaMax);
	}

	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
