/*
 * Tapping a recorded cell row toggles a contextual action mode: a tap while one is open closes it,
 * otherwise a new mode starts and the row's values become the activity's selection.
 */
package com.zennolin.ProfileScheduler;

import android.view.View;
import android.widget.AdapterView;

import java.util.HashMap;

class CellIdItemClickListener2 implements AdapterView.OnItemClickListener {
	final CellIdRecorderActivity activity;

	CellIdItemClickListener2(CellIdRecorderActivity activity) {
		this.activity = activity;
	}

	public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
		if (activity.actionMode != null) {
			activity.actionMode.finish();
		} else {
			activity.actionMode = activity.startSupportActionMode(activity.new ActionModeCallback());
			// Rows are maps keyed by "id" and "cell_id", and both values are cast to String.
			HashMap item = (HashMap) adapterView.getItemAtPosition(i);
			activity.selectedId = ((String) item.get("id"));
			activity.selectedLocation = ((String) item.get("cell_id"));
			view.setSelected(true);
		}
	}
}
