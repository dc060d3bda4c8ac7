/*
 * Removes the whitelist row whose id is the stored position together with its profile links,
 * reloads the list, then picks the view to show.
 */
package com.zennolin.ProfileScheduler;

import android.content.DialogInterface;

class WhitelistRemoveListener implements DialogInterface.OnClickListener {
	final WhitelistFragment owner;
	final int position;

	WhitelistRemoveListener(WhitelistFragment whitelistFragment, int i) {
		owner = whitelistFragment;
		position = i;
	}

	public void onClick(DialogInterface dialogInterface, int i) {
		owner.dbHelper.deleteById("whitelist", position);
		owner.loadData();
		owner.dbHelper.deleteProfileWhitelistByWhitelistId(position);
		// Child 0 is shown while rows remain and child 1 once the table is empty.
		if (owner.dbHelper.countRows("whitelist") > 0) {
			owner.viewSwitcher.setDisplayedChild(0);
		} else {
			owner.viewSwitcher.setDisplayedChild(1);
		}
	}
}
