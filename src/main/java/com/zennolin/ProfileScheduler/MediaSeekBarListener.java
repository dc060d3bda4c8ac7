/*
 * Shows each progress change of a slider as "progress/max" text, writing into the activity's
 * voiceValue label against voiceMax; touch start and stop are ignored.
 */
package com.zennolin.ProfileScheduler;

import android.widget.SeekBar;

class MediaSeekBarListener implements SeekBar.OnSeekBarChangeListener {
	final VolumeSettingsActivity activity;

	MediaSeekBarListener(VolumeSettingsActivity activity) {
		this.activity = activity;
	}

	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		activity.voiceValue.setText(String.valueOf(progress) + "/" + activity.voiceMax);
	}

	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
