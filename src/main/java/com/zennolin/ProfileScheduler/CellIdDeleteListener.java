package com.zennolin.ProfileScheduler;

import android.content.DialogInterface;

class CellIdDeleteListener implements DialogInterface.OnClickListener {
	
	final SelectCellIdActivity activity;
	final int position;

	CellIdDeleteListener(SelectCellIdActivity act, int pos) {
		activity = act;
		position = pos;
	}

	@Override
	public void onClick(DialogInterface dialog, int whichButton) {

		// Removes by the index captured when the dialog was built. The switcher shows child 0 while
		// entries remain and child 1 when empty.
		activity.cellIds.remove(position);
		activity.cellEntries.clear();
		activity.populateList();

		if (activity.cellIds.size() > 0) {
			activity.viewSwitcher.setDisplayedChild(0);
		} else {
			activity.viewSwitcher.setDisplayedChild(1);
		}

	}
}
