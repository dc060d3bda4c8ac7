/*
 * Dialog button handler for missing permissions: the flag given at construction chooses between
 * opening the app's system details settings page and asking again for the listed permissions.
 */
package com.zennolin.ProfileScheduler;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import java.util.List;

class ProfileDialogClickListener implements DialogInterface.OnClickListener {
	final List permissions;
	final WhitelistFragment owner;
	final boolean showSettings;

	ProfileDialogClickListener(WhitelistFragment whitelistFragment, boolean z, List list) {
		owner = whitelistFragment;
		showSettings = z;
		permissions = list;
	}

	public void onClick(DialogInterface dialogInterface, int i) {
		if (showSettings) {
			Intent intent = new Intent();
			intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
			intent.setData(Uri.parse("package:" + owner.getActivity().getPackageName()));
			owner.startActivity(intent);
		} else {
			// The list is copied into a String[] as requestPermissions needs, and 124 is the
			// request code the fragment's permission result callback receives.
			owner.requestPermissions((String[]) permissions.toArray(new String[permissions.size()]), 124);
		}
	}
}
