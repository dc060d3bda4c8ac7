/*
 * Dialog button handler for the cell selection screen that only dismisses its dialog, without
 * firing a cancel callback.
 */
package com.zennolin.ProfileScheduler;

import android.content.DialogInterface;

class SelectCellIdDismissListener implements DialogInterface.OnClickListener {
	final SelectCellIdActivity activity;

	SelectCellIdDismissListener(SelectCellIdActivity activity) {
		this.activity = activity;
	}

	public void onClick(DialogInterface dialogInterface, int i) {
		dialogInterface.dismiss();
	}
}
