/*
 * Handles clicks on the cell id list. A click toggles a contextual action mode, and opening the
 * mode also records which row it acts on.
 */
package com.zennolin.ProfileScheduler;

import android.view.View;
import android.widget.AdapterView;

import java.util.HashMap;

class CellIdItemClickListener implements AdapterView.OnItemClickListener {

	final SelectCellIdActivity activity;

	CellIdItemClickListener(SelectCellIdActivity act) {
		activity = act;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// While an action mode is open, a click only closes it and records no selection.
		if(activity.actionMode != null) {
			activity.actionMode.finish();
		} else {
			activity.actionMode = activity.startSupportActionMode(activity.new ActionModeCallback());
			// Each row item is a map; its "id" and "cell_id" entries become the activity's current
			// selection.
			HashMap<String, Object> data = (HashMap<String, Object>)parent.getItemAtPosition(position);
			activity.selectedCellId = (String)data.get("id");
			activity.selectedCellName = (String)data.get("cell_id");
		    // Marking the view selected highlights the row the action mode applies to.
		    view.setSelected(true);
		}
	}
}
