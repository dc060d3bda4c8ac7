/*
 * Picker callback that stores the chosen end time as hour and minute text and shows it in the end
 * time row, in 12-hour form when that preference is off.
 */
package com.zennolin.ProfileScheduler;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

class EndTimeSetListener implements TimePickerDialog.OnTimeSetListener {

	final SchedulerSettingsActivity activity;

	EndTimeSetListener(SchedulerSettingsActivity act) {
		activity = act;
	}

	@Override
	public void onTimeSet(TimePicker view, int hour, int minute) {
		// The stored text stays in 24-hour form whatever is displayed.
		activity.endTime = ProfileUtils.twoDigits(hour) + ":" + ProfileUtils.twoDigits(minute);
		String timeData = activity.endTime;
		// A missing preference counts as 24-hour display.
		boolean isTwentyFourHours = activity.preferences.getBoolean("twentyFourHrPref",
				true);
		if (!isTwentyFourHours) {
			timeData = ProfileUtils.formatTime(hour, minute);
		}
		RowUtils.setText(activity.endTimeView, timeData);
	}
}
