package com.zennolin.ProfileScheduler;

import android.content.DialogInterface;

/**
 * Opens the editor for a new location: item 0 is the map, item 1 the cell id list.
 */
class LocationTypeClickListener implements DialogInterface.OnClickListener {
  final LocationListFragment fragment;
  final String locationName;

  LocationTypeClickListener(LocationListFragment fragment, String locationName) {
    this.fragment = fragment;
    this.locationName = locationName;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    // A new location has an empty id and no stored values.
    if (which == 0) {
      fragment.openMapActivity("", locationName, "");
    } else {
      fragment.openCellIdActivity("", locationName, "");
    }
  }
}
