/*
 * Opens the system ringtone picker with the extras that putRingtoneExtras adds for argument 2. The
 * pick returns to the activity's result callback tagged with request code 2.
 */
package com.zennolin.ProfileScheduler;

import android.content.Intent;
import android.media.RingtoneManager;
import android.view.View;

class RingtonePickerClickListener implements View.OnClickListener {

	final ProfileSettingsActivity owner;

	RingtonePickerClickListener(ProfileSettingsActivity owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(View view) {
		Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
		owner.putRingtoneExtras(intent, 2);
		owner.startActivityForResult(intent, 2);
	}
}
