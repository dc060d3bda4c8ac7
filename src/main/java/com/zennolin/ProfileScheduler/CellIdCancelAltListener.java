/*
 * Cancels its dialog when the button is pressed and leaves the activity's cell id list unchanged.
 */
package com.zennolin.ProfileScheduler;

import android.content.DialogInterface;

class CellIdCancelAltListener implements DialogInterface.OnClickListener {
	
	final SelectCellIdActivity activity;

	CellIdCancelAltListener(SelectCellIdActivity act) {
		activity = act;
	}

	@Override
	public void onClick(DialogInterface dialog, int whichAdd) {
		dialog.cancel();
	}
}
