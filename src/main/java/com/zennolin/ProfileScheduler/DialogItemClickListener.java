/*
 * Forwards the index of the picked dialog list entry to the whitelist fragment's addContact.
 */
package com.zennolin.ProfileScheduler;

import android.content.DialogInterface;

class DialogItemClickListener implements DialogInterface.OnClickListener {
	final WhitelistFragment owner;

	DialogItemClickListener(WhitelistFragment whitelistFragment) {
		owner = whitelistFragment;
	}

	public void onClick(DialogInterface dialogInterface, int which) {
		owner.addContact(which);
	}
}
