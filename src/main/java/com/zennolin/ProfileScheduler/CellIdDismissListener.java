/*
 * Button handler that dismisses its dialog, closing it without going through the cancel path.
 */
package com.zennolin.ProfileScheduler;

import android.content.DialogInterface;

class CellIdDismissListener implements DialogInterface.OnClickListener {

	final SelectCellIdActivity activity;

	CellIdDismissListener(SelectCellIdActivity act) {
		activity = act;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
