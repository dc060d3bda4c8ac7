package com.zennolin.ProfileScheduler;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.CheckBox;

/**
 * Dismiss button of the help screen's quick tip. A ticked box stops the tips from showing at
 * launch.
 */
class QuickTipDismissListener implements DialogInterface.OnClickListener {
	final HelpActivity activity;
	final CheckBox checkBox;

	QuickTipDismissListener(HelpActivity activity, CheckBox checkBox) {
		this.activity = activity;
		this.checkBox = checkBox;
	}

	@Override
	public void onClick(DialogInterface dialog, int id) {
		if (checkBox.isChecked()) {
			SharedPreferences.Editor editor = android.support.v7.preference.PreferenceManager
					.getDefaultSharedPreferences(activity).edit();
			editor.putBoolean("quickTipPref", false);
			editor.apply();
		}
		dialog.dismiss();
	}
}
