/*
 * Dialog button handler that only dismisses its dialog, without firing a cancel callback.
 */
package com.zennolin.ProfileScheduler;

import android.content.DialogInterface;

class WhitelistCancelListener implements DialogInterface.OnClickListener {
	final WhitelistFragment owner;

	WhitelistCancelListener(WhitelistFragment whitelistFragment) {
		owner = whitelistFragment;
	}

	public void onClick(DialogInterface dialogInterface, int i) {
		dialogInterface.dismiss();
	}
}
