package com.zennolin.ProfileScheduler;

import android.content.DialogInterface;

/**
 * Deletes the location row, reloads the list and shows the empty view when no location is left.
 */
class ConfirmDeleteListener implements DialogInterface.OnClickListener {
  final LocationListFragment fragment;
  final int locationId;

  ConfirmDeleteListener(LocationListFragment fragment, int locationId) {
    this.fragment = fragment;
    this.locationId = locationId;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    fragment.dbHelper.deleteById("locations", locationId);
    fragment.reloadLocations();

    if (fragment.dbHelper.countRows("locations") > 0) {
      fragment.switcher.setDisplayedChild(0);
    } else {
      fragment.switcher.setDisplayedChild(1);
    }
  }
}
