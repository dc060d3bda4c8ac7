/*
 * Shows each progress change of a slider as "progress/max" text, writing into the activity's
 * systemValue label against systemMax; touch start and stop are ignored.
 */
package com.zennolin.ProfileScheduler;

import android.widget.SeekBar;

class AlarmSeekBarListener implements SeekBar.OnSeekBarChangeListener {
	final VolumeSettingsActivity activity;

	AlarmSeekBarListener(VolumeSettingsActivity activity) {
		this.activity = activity;
	}

	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		activity.systemValue.setText(String.valueOf(progress) + "/" + activity.systemMax);
	}

	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
