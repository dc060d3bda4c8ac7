/*
 * Applies the repeat-day dialog. The seven pending flags are copied into the per-day fields, which
 * then decide both the summary text and the repeat row's label before the dialog closes.
 */
package com.zennolin.ProfileScheduler;

import android.content.DialogInterface;

class RepeatDayConfirmListener implements DialogInterface.OnClickListener {

	final SchedulerSettingsActivity activity;

	RepeatDayConfirmListener(SchedulerSettingsActivity act) {
		activity = act;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {

		// update values
		activity.repeatMonday = activity.repeatDays[0];
		// Index order runs from Monday at 0 through Sunday at 6, matching the dialog positions
		// RepeatDayChoiceListener writes.
		activity.repeatTuesday = activity.repeatDays[1];
		activity.repeatWednesday = activity.repeatDays[2];
		activity.repeatThursday = activity.repeatDays[3];
		activity.repeatFriday = activity.repeatDays[4];
		activity.repeatSaturday = activity.repeatDays[5];
		activity.repeatSunday = activity.repeatDays[6];

		// With no day chosen, the summary is emptied and the row shows the no-repeat string
		// instead.
		if (activity.repeatMonday == false && activity.repeatTuesday == false
				&& activity.repeatWednesday == false && activity.repeatThursday == false
				&& activity.repeatFriday == false && activity.repeatSaturday == false
				&& activity.repeatSunday == false) {
			activity.repeatSummary = "";
			RowUtils.setTextResource(activity.repeatView, R.string.no_repeat);
		} else {
			// Otherwise buildRepeatText makes the summary from the short day names and the seven
			// flags in Monday-to-Sunday order.
			activity.repeatSummary = SchedulerSettingsActivity.buildRepeatText(activity.shortRepeatNames,
					activity.repeatMonday, activity.repeatTuesday, activity.repeatWednesday,
					activity.repeatThursday, activity.repeatFriday, activity.repeatSaturday,
					activity.repeatSunday);
			RowUtils.setText(activity.repeatView, activity.repeatSummary);
		}

		dialog.dismiss();
	}
}
