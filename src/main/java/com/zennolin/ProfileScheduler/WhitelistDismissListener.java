/*
 * Dialog button handler that only dismisses its dialog, so no cancel callback runs.
 */
package com.zennolin.ProfileScheduler;

import android.content.DialogInterface;

class WhitelistDismissListener implements DialogInterface.OnClickListener {
	final WhitelistFragment owner;

	WhitelistDismissListener(WhitelistFragment whitelistFragment) {
		owner = whitelistFragment;
	}

	public void onClick(DialogInterface dialogInterface, int i) {
		dialogInterface.dismiss();
	}
}
