/*
 * Dialog button handler for a missing storage permission. The flag fixed at construction chooses
 * between two paths: opening the app's system details page, where the permission can be granted by
 * hand, or asking for WRITE_EXTERNAL_STORAGE directly.
 */
package com.zennolin.ProfileScheduler;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

class PermissionRequestDialogListener implements DialogInterface.OnClickListener {

	final ProfilePreferences.ProfileFragment owner;
	final boolean openSettings;

	PermissionRequestDialogListener(ProfilePreferences.ProfileFragment owner, boolean openSettings) {
		this.owner = owner;
		this.openSettings = openSettings;
	}

	@Override
	public void onClick(DialogInterface dialog, int id) {
		if (openSettings) {
			Intent intent = new Intent();
			intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			intent.setData(Uri.parse("package:" + owner.getActivity().getPackageName()));
			owner.startActivity(intent);
		} else {
			// The user's answer reaches the fragment's permission result callback tagged with
			// request code 56.
			owner.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 56);
		}
	}
}
