/*
 * Dialog button handler whose onClick is empty, so pressing the button runs no code of its own.
 */
package com.zennolin.ProfileScheduler;

import android.content.DialogInterface;

class NoOpDialogListener implements DialogInterface.OnClickListener {
	final WhitelistFragment owner;

	NoOpDialogListener(WhitelistFragment whitelistFragment) {
		owner = whitelistFragment;
	}

	public void onClick(DialogInterface dialogInterface, int i) {
	}
}
