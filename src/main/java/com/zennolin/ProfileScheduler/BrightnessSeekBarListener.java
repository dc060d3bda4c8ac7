/*
 * Updates the label under the brightness slider while it moves, joining the position and the given
 * suffix, e.g. 120 and "255" give "120/255".
 */
package com.zennolin.ProfileScheduler;

import android.widget.SeekBar;
import android.widget.TextView;

class BrightnessSeekBarListener implements SeekBar.OnSeekBarChangeListener {
	final ProfileSettingsActivity owner;
	final TextView label;
	final String suffix;

	BrightnessSeekBarListener(ProfileSettingsActivity activity, TextView label, String suffix) {
		owner = activity;
		this.label = label;
		this.suffix = suffix;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
		label.setText(String.valueOf(i) + "/" + suffix);
	}

	/**
	 * Only progress changes matter here, so touch start and stop need no handling.
	 */
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
