/*
 * Handles a pick from a cell-ID choice list whose first entry stands apart from the entries in
 * items.
 */
package com.zennolin.ProfileScheduler;

import android.content.DialogInterface;

class CellIdChoiceListener2 implements DialogInterface.OnClickListener {
	final CellIdRecorderActivity activity;
	final String[] items;
	final String title;

	CellIdChoiceListener2(CellIdRecorderActivity activity, String title, String[] items) {
		this.activity = activity;
		this.title = title;
		this.items = items;
	}

	public void onClick(DialogInterface dialogInterface, int which) {
		dialogInterface.dismiss();
		// Index 0 opens the name dialog; any other index shifts down by one, e.g. which 2 saves
		// items[1].
		if (which == 0) {
			activity.showNameDialog(title);
		} else {
			activity.saveCellId(items[(which - 1)], title);
		}
	}
}
