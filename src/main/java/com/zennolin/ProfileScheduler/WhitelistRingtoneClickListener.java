/*
 * Opens VolumeSettingsActivity for a result with setting_type 1 and the current ringtone,
 * notification and vibrate values.
 */
package com.zennolin.ProfileScheduler;

import android.content.Intent;
import android.view.View;

class WhitelistRingtoneClickListener implements View.OnClickListener {
	final WhitelistSettingsActivity activity;

	WhitelistRingtoneClickListener(WhitelistSettingsActivity activity) {
		this.activity = activity;
	}

	public void onClick(View view) {
		Intent intent = new Intent(activity, VolumeSettingsActivity.class);
		intent.putExtra("setting_type", 1);
		intent.putExtra("RINGTONE", activity.ringtoneVolume);
		intent.putExtra("NOTIFICATION", activity.notificationVolume);
		intent.putExtra("RINGER_MODE", activity.ringtoneVibrate);
		// Request code 3 is the code the activity's result callback receives with the chosen
		// values.
		activity.startActivityForResult(intent, 3);
	}
}
