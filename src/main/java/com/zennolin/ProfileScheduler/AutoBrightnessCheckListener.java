/*
 * Keeps the brightness dialog's widgets and the activity's brightness fields in step with the
 * auto-brightness check box. Checking it hides the other box, the slider and the label and stores
 * -2. Unchecking shows the box again and, if that box is clear, restores the slider and takes its
 * position.
 */
package com.zennolin.ProfileScheduler;

import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

class AutoBrightnessCheckListener implements CompoundButton.OnCheckedChangeListener {
	final ProfileSettingsActivity owner;
	final CheckBox box;
	final SeekBar bar;
	final TextView view;

	AutoBrightnessCheckListener(ProfileSettingsActivity owner, CheckBox box, SeekBar bar, TextView view) {
		this.owner = owner;
		this.box = box;
		this.bar = bar;
		this.view = view;
	}

	@Override
	public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
		if (!checked) {
			box.setVisibility(View.VISIBLE);

			// While the second box is still checked, the slider and label stay hidden and the
			// stored brightness is left unchanged.
			if (!box.isChecked()) {
				bar.setVisibility(View.VISIBLE);
				view.setVisibility(View.VISIBLE);
				owner.brightness = bar.getProgress();
				owner.displayBrightness = owner.systemBrightness;
			}

		} else {
			box.setVisibility(View.GONE);
			bar.setVisibility(View.GONE);
			view.setVisibility(View.GONE);
			owner.brightness = -2;
			owner.displayBrightness = owner.systemBrightness;
		}
	}
}
