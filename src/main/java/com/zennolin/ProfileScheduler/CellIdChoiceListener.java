package com.zennolin.ProfileScheduler;

import android.content.DialogInterface;

class CellIdChoiceListener implements DialogInterface.OnClickListener {

	final SelectCellIdActivity activity;

	CellIdChoiceListener(SelectCellIdActivity act) {
		activity = act;
	}

	@Override
	public void onClick(DialogInterface dialog, int whichButton) {
		// Button index 0 opens the add dialog; any other index opens the edit dialog.
		if (whichButton == 0) {
			activity.showAddDialog();
		} else {
			activity.showEditDialog();
		}
	}
}
