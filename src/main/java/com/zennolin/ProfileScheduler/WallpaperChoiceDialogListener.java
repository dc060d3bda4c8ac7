/*
 * Applies the choice from the wallpaper list. Item 0 clears the wallpaper field and shows the
 * no-change summary, item 1 stores "no_wallpaper", and any other item hands off to the activity's
 * wallpaper picker.
 */
package com.zennolin.ProfileScheduler;

import android.content.DialogInterface;

class WallpaperChoiceDialogListener implements DialogInterface.OnClickListener {
	final ProfileSettingsActivity owner;

	WallpaperChoiceDialogListener(ProfileSettingsActivity owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int item) {

		dialogInterface.dismiss();

		if (item == 0) {

			owner.wallpaper = "";
			RowUtils.setSummaryRes(owner.wallpaperPref, R.string.state_no_change);

		} else if (item == 1) {

			owner.wallpaper = "no_wallpaper";
			RowUtils.setSummaryRes(owner.wallpaperPref, R.string.no_wallpaper);

		} else {

			owner.pickWallpaper();

		}
	}
}
