/*
 * Click handler that opens the activity's wallpaper dialog, whichever view was clicked.
 */
package com.zennolin.ProfileScheduler;

import android.view.View;

class ProfileActionClickListenerD implements View.OnClickListener {

	final ProfileSettingsActivity owner;

	ProfileActionClickListenerD(ProfileSettingsActivity owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(View v) {
		owner.showWallpaperDialog();
	}
}
