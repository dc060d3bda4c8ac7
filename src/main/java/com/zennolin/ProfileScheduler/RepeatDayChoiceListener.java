/*
 * Writes each checkbox toggle of the repeat-day dialog straight into the activity's repeatDays
 * array at the tapped index.
 */
package com.zennolin.ProfileScheduler;

import android.content.DialogInterface;

class RepeatDayChoiceListener implements
		DialogInterface.OnMultiChoiceClickListener {

	final SchedulerSettingsActivity activity;

	RepeatDayChoiceListener(SchedulerSettingsActivity act) {
		activity = act;
	}

	@Override
	public void onClick(DialogInterface dialog, int which, boolean newValue) {
		activity.repeatDays[which] = newValue;
	}
}
