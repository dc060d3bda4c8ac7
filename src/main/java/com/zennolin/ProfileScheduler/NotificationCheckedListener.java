/*
 * Switches the notification volume row between its default level and a user-set level by writing
 * to the volume settings activity's notification fields.
 */
package com.zennolin.ProfileScheduler;

import android.widget.CompoundButton;

class NotificationCheckedListener implements CompoundButton.OnCheckedChangeListener {
	final VolumeSettingsActivity activity;

	NotificationCheckedListener(VolumeSettingsActivity activity) {
		this.activity = activity;
	}

	public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
		if (isChecked) {
			// -1 marks the level as "use default".
			activity.notificationLevel = -1;
			activity.notificationValue.setText(activity.notificationDefault + "/" + activity.notificationMax);
			activity.notificationSeek.setEnabled(false);
			// setProgress also reaches the slider's change listener when the value changes, with
			// fromUser false, so linked controls can react to the reset.
			activity.notificationSeek.setProgress(activity.notificationDefault);
		} else {
			activity.notificationLevel = activity.notificationSeek.getProgress();
			activity.notificationValue.setText(activity.notificationLevel + "/" + activity.notificationMax);
			activity.notificationSeek.setEnabled(true);
		}
	}
}
