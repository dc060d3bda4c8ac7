/*
 * Commits the brightness dialog's choice on confirm and copies it into both the activity's fields
 * and the brightness row's summary. The auto box takes priority over the no-change box, which
 * takes priority over the slider.
 */
package com.zennolin.ProfileScheduler;

import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.SeekBar;

class BrightnessDialogConfirmListener implements DialogInterface.OnClickListener {
	final ProfileSettingsActivity owner;
	final CheckBox autoBox, noChangeBox;
	final SeekBar bar;

	BrightnessDialogConfirmListener(ProfileSettingsActivity owner, CheckBox autoBox, CheckBox noChangeBox, SeekBar bar) {
		this.owner = owner;
		this.autoBox = autoBox;
		this.noChangeBox = noChangeBox;
		this.bar = bar;
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int item) {

		// Auto stores -2 and no-change stores -1, and both show the system brightness. Only the
		// slider branch stores a real level: a progress of 120 gives brightness 120 and the
		// summary "120".
		if (autoBox.isChecked()) {
			owner.displayBrightness = owner.systemBrightness;
			owner.brightness = -2;
			RowUtils.setSummaryRes(owner.brightnessPref, R.string.state_auto);
		} else if (noChangeBox.isChecked()) {
			owner.displayBrightness = owner.systemBrightness;
			owner.brightness = -1;
			RowUtils.setSummaryRes(owner.brightnessPref, R.string.state_no_change);
		} else {
			owner.displayBrightness = bar.getProgress();
			owner.brightness = owner.displayBrightness;
			RowUtils.setSummary(owner.brightnessPref, String.valueOf(owner.displayBrightness));
		}

		dialogInterface.dismiss();
	}
}
