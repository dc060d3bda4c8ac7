/*
 * Handles the confirm button of the add-cell-id dialog. Empty text or an id already present only
 * shows a short toast and changes nothing; otherwise the id is appended, the list is rebuilt and
 * the view switcher shows the list.
 */
package com.zennolin.ProfileScheduler;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

class CellIdAddListener implements DialogInterface.OnClickListener {
	
	final SelectCellIdActivity activity;
	final EditText text;

	CellIdAddListener(SelectCellIdActivity act, EditText textBox) {
		activity = act;
		text = textBox;
	}

	@Override
	public void onClick(DialogInterface dialog, int whichButton) {

		// Get user values
		String inputText = text.getText().toString();

		// Only the exact empty string is refused here; text made of spaces passes on to the
		// duplicate check.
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

			activity.cellIds.add(inputText);
			// cellEntries is emptied before populateList rebuilds it.
			activity.cellEntries.clear();
			activity.populateList();

			// Child 0 shows while ids exist and child 1 when none do; right after an add the size
			// is at least 1.
			if (activity.cellIds.size() > 0) {
				activity.viewSwitcher.setDisplayedChild(0);
			} else {
				activity.viewSwitcher.setDisplayedChild(1);
			}

		}
	}
}
