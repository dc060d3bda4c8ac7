/*
 * Opens ColorPickerActivity from the color dialog, passing the current profile color under the
 * "color" extra, and closes the dialog.
 */
package com.zennolin.ProfileScheduler;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

class ColorPickerOpenClickListener implements View.OnClickListener {
	final ProfileSettingsActivity owner;
	final Dialog dialog;

	ColorPickerOpenClickListener(ProfileSettingsActivity activity, Dialog dialog) {
		owner = activity;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View view) {
		Intent intent = new Intent(owner, ColorPickerActivity.class);
		intent.putExtra("color", owner.color);
		// The picked color comes back to the activity's result callback tagged with request code
		// 9.
		owner.startActivityForResult(intent, 9);
		dialog.dismiss();
	}
}
