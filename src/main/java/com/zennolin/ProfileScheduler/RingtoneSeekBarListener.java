/*
 * Shows each progress change of a slider as "progress/max" text, writing into the activity's
 * alarmValue label against alarmMax; touch start and stop are ignored.
 */
package com.zennolin.ProfileScheduler;

import android.widget.SeekBar;

class RingtoneSeekBarListener implements SeekBar.OnSeekBarChangeListener {
	final VolumeSettingsActivity activity;

	RingtoneSeekBarListener(VolumeSettingsActivity activity) {
		this.activity = activity;
	}

	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		activity.alarmValue.setText(String.valueOf(progress) + "/" + activity.alarmMax);
	}

	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
