/*
 * Confirms a cell id rename. The text replaces the entry at the position captured when the dialog
 * was built, after the same empty and duplicate checks used when adding, and the list is then
 * rebuilt.
 */
package com.zennolin.ProfileScheduler;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

class CellIdRenameListener implements DialogInterface.OnClickListener {
	
	final SelectCellIdActivity activity;
	final EditText text;
	final int position;

	CellIdRenameListener(SelectCellIdActivity act, EditText textBox, int pos) {
		activity = act;
		text = textBox;
		position = pos;
	}

	@Override
	public void onClick(DialogInterface dialog, int whichButton) {

		// Get user values
		String inputText = text.getText().toString();

		if (inputText.equals("")) {

			int duration = Toast.LENGTH_SHORT;
			Toast toast = Toast.makeText(activity,
					R.string.cell_id_empty_dialog_msg, duration);
			toast.show();

			// Check if this name exists yet
		} else if (activity.containsCellId(inputText)) {

			String toastText = inputText + " "
					+ activity.getString(R.string.name_exist_dialog_msg);
			int duration = Toast.LENGTH_SHORT;
			Toast toast = Toast.makeText(activity, toastText, duration);
			toast.show();
		} else {
			// The guard only skips the set when the list is empty; otherwise position must still
			// be a valid index.
			if (activity.cellIds.size() > 0) {
				activity.cellIds.set(position, inputText);
			}

			// cellEntries is emptied before populateList rebuilds it.
			activity.cellEntries.clear();
			// The switcher is left as is because a rename does not change how many ids there are.
			activity.populateList();
		}

	}
}
