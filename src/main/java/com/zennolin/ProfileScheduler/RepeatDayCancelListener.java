/*
 * Cancels the repeat-day dialog; toggles already written to repeatDays stay there, since only the
 * confirm handler copies them out.
 */
package com.zennolin.ProfileScheduler;

import android.content.DialogInterface;

class RepeatDayCancelListener implements DialogInterface.OnClickListener {

	final SchedulerSettingsActivity activity;

	RepeatDayCancelListener(SchedulerSettingsActivity act) {
		activity = act;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
	}
}
