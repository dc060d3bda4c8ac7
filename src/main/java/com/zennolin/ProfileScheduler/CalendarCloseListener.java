/*
 * Closes the calendar picker: whichever button is pressed, the dialog is dismissed and then its
 * owning activity finishes.
 */
package com.zennolin.ProfileScheduler;

import android.content.DialogInterface;

class CalendarCloseListener implements DialogInterface.OnClickListener {

	final SelectCalendarActivity activity;

	CalendarCloseListener(SelectCalendarActivity act) {
		activity = act;
	}

	@Override
	public void onClick(DialogInterface dialog, int whichAdd) {
		dialog.dismiss();
		activity.finish();
	}
}
