/*
 * Handles a tap on a swatch in the color dialog. The adapter looks up the color at the tapped
 * position, which becomes the profile color and is painted onto the preview image, and then the
 * dialog closes so only one pick is made.
 */
package com.zennolin.ProfileScheduler;

import android.app.Dialog;
import android.view.View;
import android.widget.AdapterView;

class ColorItemClickListener implements AdapterView.OnItemClickListener {

	final ProfileSettingsActivity owner;
	final ProfileSettingsActivity.ColorAdapter adapter;
	final Dialog dialog;

	ColorItemClickListener(ProfileSettingsActivity activity, ProfileSettingsActivity.ColorAdapter adapter, Dialog dialog) {
		owner = activity;
		this.adapter = adapter;
		this.dialog = dialog;
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int itemPosition,
	                        long id) {
		owner.color = adapter.getColor(itemPosition);
		owner.profileColorImage.setBackgroundColor(owner.color);
		dialog.dismiss();
	}
}
