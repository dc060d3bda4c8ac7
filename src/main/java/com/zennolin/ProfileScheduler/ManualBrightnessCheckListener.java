/*
 * Reacts to the brightness check box whose checked state stores -1, the value
 * BrightnessDialogConfirmListener uses for no change. Unchecking shows the slider and label and
 * takes the slider position as brightness. Checking clears the paired box and hides both widgets.
 */
package com.zennolin.ProfileScheduler;

import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

class ManualBrightnessCheckListener implements CompoundButton.OnCheckedChangeListener {
	final ProfileSettingsActivity owner;
	final SeekBar bar;
	final TextView view;
	final CheckBox box;

	ManualBrightnessCheckListener(ProfileSettingsActivity owner, SeekBar bar, TextView view, CheckBox box) {
		this.owner = owner;
		this.bar = bar;
		this.view = view;
		this.box = box;
	}

	@Override
	public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
		if (!checked) {
			bar.setVisibility(View.VISIBLE);
			view.setVisibility(View.VISIBLE);
			owner.brightness = bar.getProgress();
			owner.displayBrightness = owner.brightness;

		} else {
			// The slider is reset to the system brightness, so a later uncheck starts there: a
			// system level of 80 gives progress 80 and brightness 80.
			box.setChecked(false);
			bar.setVisibility(View.GONE);
			view.setVisibility(View.GONE);
			owner.displayBrightness = owner.systemBrightness;
			bar.setProgress(owner.displayBrightness);
			owner.brightness = -1;
		}
	}
}
