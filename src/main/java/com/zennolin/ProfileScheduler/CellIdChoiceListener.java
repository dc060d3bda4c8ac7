package com.zennolin.ProfileScheduler;

import android.content.DialogInterface;

class CellIdChoiceListener implements DialogInterface.OnClickListener {

	final SelectCellIdActivity activity;

	CellIdChoiceListener(SelectCellIdActivity act) {
		activity = act;
	}

	@Override
	public void onClick(DialogInterface dialog, int whichButton) {
		// Item 0 adds the current cell id; any other item opens the dialog for typing a new one.
		if (whichButton == 0) {
			activity.addCurrentCellId();
		} else {
			activity.showAddDialog();
		}
	}
}
