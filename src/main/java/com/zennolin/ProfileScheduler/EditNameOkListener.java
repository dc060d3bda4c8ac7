/*
 * Handles the OK button of the location name dialog, reading the typed text only when the button
 * is pressed. An empty name or one that already exists only raises a toast and changes nothing. A
 * new name is passed on to choosing how the location is defined. A rename updates the locations
 * row and then rewrites matching rule conditions so those rules keep pointing at the location.
 */
package com.zennolin.ProfileScheduler;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

class EditNameOkListener implements DialogInterface.OnClickListener {

  final LocationListFragment fragment;
  final boolean isNew;
  final int locationId;
  final String oldName;
  final EditText nameInput;

  EditNameOkListener(LocationListFragment fragment , EditText nameInput,
                     final boolean isNew, final int id, final String oldName) {
    this.fragment = fragment;
    this.nameInput = nameInput;
    this.isNew = isNew;
    this.locationId = id;
    this.oldName = oldName;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    String locationName = nameInput.getText().toString();
    if (locationName.equals("")) {
      // Empty location name.
      Toast.makeText(fragment.getActivity(), R.string.location_empty_dialog_msg,
          Toast.LENGTH_SHORT).show();
    } else if (fragment.dbHelper.hasLocationName(locationName)) {
      // A location with the same name exists.
      Toast.makeText(
              fragment
          .getActivity(),
              fragment.getString(R.string.location_name) + " " + locationName + " "
                      + fragment.getString(R.string.name_exist_dialog_msg),
          Toast.LENGTH_SHORT).show();
    } else {

      // No row is written here for a new location; only the name is handed on.
      if (isNew) {
        if (FeatureFlags.isFirstRun) {
          fragment.showLocationTypeDialog(locationName);
        } else {
          fragment.openMapActivity("", locationName, "");
        }
      } else {
        fragment.dbHelper.updateStringById("locations", locationId,
            "location_name", locationName);

        // Rules refer to a location by "location_store:" plus its name, so renaming Home to Office
        // turns "location_store:Home" into "location_store:Office" in rule_condition1.
        fragment.dbHelper.updateStringByColumn("rules", "rule_condition1",
            "location_store:" + oldName, "rule_condition1", "location_store:"
                + locationName);

        fragment.reloadLocations();
      }

    }
  }

}
