/*
 * Picking a name from the list opens whitelist settings for it, passing the name twice, unless the
 * fragment reports it as a duplicate; the dialog closes either way.
 */
package com.zennolin.ProfileScheduler;

import android.content.DialogInterface;

class WhitelistAddListener implements DialogInterface.OnClickListener {
	final String[] names;
	final WhitelistFragment owner;

	WhitelistAddListener(WhitelistFragment owner, String[] names) {
		this.owner = owner;
		this.names = names;
	}

	public void onClick(DialogInterface dialogInterface, int i) {
		dialogInterface.dismiss();
		if (!owner.hasDuplicateName(names[i])) {
			owner.openWhitelistSettings(names[i], names[i], 2, true);
		}
	}
}
