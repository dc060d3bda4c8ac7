/*
 * Saves a typed name for a cell as a new location, rejecting an empty name or one already stored,
 * each with a short toast.
 */
package com.zennolin.ProfileScheduler;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

class LocationNameListener implements DialogInterface.OnClickListener {
	final CellIdRecorderActivity activity;
	final String cellName;
	final EditText input;

	LocationNameListener(CellIdRecorderActivity activity, EditText input, String cellName) {
		this.activity = activity;
		this.input = input;
		this.cellName = cellName;
	}

	public void onClick(DialogInterface dialogInterface, int which) {
		String name = input.getText().toString();
		if (name.equals("")) {
			// 0 is Toast.LENGTH_SHORT.
			Toast.makeText(activity, R.string.location_empty_dialog_msg, 0).show();
		} else if (activity.database.hasLocationName(name)) {
			Toast.makeText(activity, activity.getString(R.string.location_name) + " " + name + " " + activity.getString(R.string.name_exist_dialog_msg), 0).show();
		} else {
			// The new row's id is the current row count of locations, e.g. 3 existing rows give id
			// 3.
			int id = activity.database.countRows("locations");
			activity.database.insertLocation(id, 1001, name, cellName);
		}
	}
}
