/*
 * Closes the whitelist notice dialog and moves on to the contact type dialog, first remembering
 * not to show the notice again when the box is checked.
 */
package com.zennolin.ProfileScheduler;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.CheckBox;

class WhitelistAlertListener implements DialogInterface.OnClickListener {
	final CheckBox checkBox;
	final WhitelistFragment owner;

	WhitelistAlertListener(WhitelistFragment whitelistFragment, CheckBox checkBox) {
		this.owner = whitelistFragment;
		this.checkBox = checkBox;
	}

	public void onClick(DialogInterface dialogInterface, int i) {
		SharedPreferences.Editor editor;
		// Only a checked box stores whitelist_alert as false in the ACTIVE_PROFILE preferences
		// (mode 0, private); apply writes it in the background.
		if (this.checkBox.isChecked()) {
			editor = owner.getActivity().getSharedPreferences("ACTIVE_PROFILE", 0).edit();
			editor.putBoolean("whitelist_alert", false);
			editor.apply();
		}
		dialogInterface.dismiss();
		owner.showContactTypeDialog();
	}
}
