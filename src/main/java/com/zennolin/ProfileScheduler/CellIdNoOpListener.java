/*
 * Button handler with an empty body, for a dialog button that changes no state.
 */
package com.zennolin.ProfileScheduler;

import android.content.DialogInterface;

class CellIdNoOpListener implements DialogInterface.OnClickListener {

	final SelectCellIdActivity activity;

	CellIdNoOpListener(SelectCellIdActivity act) {
		activity = act;
	}

	@Override
	public void onClick(DialogInterface dialog, int whichAdd) {
		// do nothing
	}
}
