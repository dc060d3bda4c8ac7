package com.zennolin.ProfileScheduler;

import android.view.View;
import android.widget.AdapterView;

/**
 * Toggles the tapped row's checked state in the activity's own array.
 */
class SelectWhitelistItemClickListener implements AdapterView.OnItemClickListener {
	final SelectWhitelistActivity activity;

	SelectWhitelistItemClickListener(SelectWhitelistActivity activity) {
		this.activity = activity;
	}

	public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
		// The index must be within selected, so the array needs one entry per list row.
		activity.selected[i] = !activity.selected[i];
		activity.loadContacts();
	}
}
