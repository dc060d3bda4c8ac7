/*
 * Toggles the checked flag of the tapped calendar row, then tells the activity which position
 * changed so it can react.
 */
package com.zennolin.ProfileScheduler;

import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

class CalendarItemClickListener implements AdapterView.OnItemClickListener {

	final SelectCalendarActivity activity;

	CalendarItemClickListener(SelectCalendarActivity act) {
		activity = act;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Log.d("DEBUG", "select cal");
		// The row position indexes checked directly, so the array needs an entry for every row in
		// the list.
		activity.checked[position] = !activity.checked[position];
		activity.onCalendarToggled(position);
	}
}
