/*
 * Button handler that cancels its dialog without touching any cell id state in the activity.
 */
package com.zennolin.ProfileScheduler;

import android.content.DialogInterface;

class CellIdCancelListener implements DialogInterface.OnClickListener {

	final SelectCellIdActivity activity;

	CellIdCancelListener(SelectCellIdActivity act) {
		activity = act;
	}

	@Override
	public void onClick(DialogInterface dialog, int whichButton) {
		dialog.cancel();
	}
}
