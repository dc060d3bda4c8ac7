/*
 * Keeps notification volume, ringtone volume, ringer mode and system volume consistent: dropping
 * notification to 0 silences the linked controls, and raising it from mode 0 restores mode 2 with
 * default levels.
 */
package com.zennolin.ProfileScheduler;

import android.widget.SeekBar;

class NotificationProgressListener implements SeekBar.OnSeekBarChangeListener {
	final VolumeSettingsActivity activity;

	NotificationProgressListener(VolumeSettingsActivity activity) {
		this.activity = activity;
	}

	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		activity.notificationValue.setText(String.valueOf(progress) + "/" + activity.notificationMax);
		if (progress == 0) {
			// If RingtoneProgressListener is attached to ringtoneSeek, its progress-0 branch
			// mirrors this one, so both sliders end at 0.
			activity.ringtoneSeek.setProgress(0);
			activity.ringerMode = 0;
			RowUtils.showRingerMode(activity.getApplicationContext(), activity.ringerModeLayout, activity.ringerMode);
			activity.systemCheck.setChecked(false);
			activity.systemSeek.setEnabled(false);
			activity.systemSeek.setProgress(0);
		} else {
			// Only a move away from mode 0 restores defaults, e.g. mode 0 and progress 3 give mode
			// 2, ringtone at ringtoneDefault and system at systemDefault.
			if (activity.ringerMode == 0) {
				activity.ringerMode = 2;
				RowUtils.showRingerMode(activity.getApplicationContext(), activity.ringerModeLayout, activity.ringerMode);
				activity.ringtoneSeek.setProgress(activity.ringtoneDefault);
				activity.systemSeek.setProgress(activity.systemDefault);
			}
			// The system slider stays locked while its default checkbox is checked.
			if (!activity.systemCheck.isChecked()) {
				activity.systemSeek.setEnabled(true);
			}
		}
	}

	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
