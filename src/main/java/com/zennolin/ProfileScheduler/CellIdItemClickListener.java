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
		// While a task runs, a click only cancels it and records no selection.
		if(activity.task != null) {
			activity.task.cancel();
		} else {
			activity.task = activity.startTask(activity.new LoadTask());
			// Rows must be maps with String "id" and "cell_id" values, or the casts throw
			// ClassCastException.
			HashMap<String, Object> data = (HashMap<String, Object>)parent.getItemAtPosition(position);
			activity.itemId = (String)data.get("id");
			activity.cellIdValue = (String)data.get("cell_id");
		    view.setSelected(true);
		}
	}
}
