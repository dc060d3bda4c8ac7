/*
 * Starts the row action mode on a long press. It copies the pressed row's id, name, type and
 * stored location list into the fragment's selection fields, which the action mode menu then acts
 * on. While a mode is already open, the press is refused and returns false.
 */
package com.zennolin.ProfileScheduler;

import android.view.View;
import android.widget.AdapterView;

import java.util.HashMap;

class LocationLongClickListener implements AdapterView.OnItemLongClickListener {
  final LocationListFragment fragment;

  LocationLongClickListener(LocationListFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public boolean onItemLongClick(AdapterView<?> l, View v, int position,
      long id) {

    boolean result = false;
    @SuppressWarnings("unchecked")
    HashMap<String, Object> row = (HashMap<String, Object>)
        l.getItemAtPosition(position);


    if (fragment.actionMode != null) {
      return false;
    }

    fragment.selectedId = (String) row.get("id");
    String type = (String) row.get("location_type");
    fragment.selectedName = (String) row.get("location_name");
    fragment.selectedLocations = fragment.getLocationList(fragment.selectedName);
    // Same rule as a tap: an empty type counts as 1000, the map type.
    fragment.selectedType = type.equals("") ? 1000 : Integer.parseInt(type);

    // Show the CAB
    fragment.actionMode = fragment.getActivity().startActionMode(fragment.new LocationActionModeCallback());
    // Marks the pressed row as selected while the mode is shown.
    v.setSelected(true);
    result = true;
    return result;

  }

}
