/*
 * Lists saved locations from the database and lets the user add, open, rename, delete and reorder
 * them. onCreate opens the DbAdapter that the other methods and dialog listeners use, and
 * onDestroy closes it. reloadLocations turns the locations table into row maps behind a
 * SimpleAdapter, with this class as its view binder. A tap opens a map or cell id editor by the
 * row's type; a long press stores the row in the selection fields and starts an action mode whose
 * menu acts on them. Results from started screens reload the list, and location permission is
 * requested when the view is built and before adding.
 */
package com.zennolin.ProfileScheduler;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class LocationListFragment extends android.support.v4.app.ListFragment
    implements SimpleAdapter.ViewBinder {

  private static String tag = "LocationListFragment";

  /**
   * Opened in onCreate and closed in onDestroy; the dialog listeners reach the database through
   * this field too.
   */
  DbAdapter dbHelper;
  /**
   * Child 0 is shown when the locations table has rows and child 1 when it has none.
   */
  ViewSwitcher switcher;
  /**
   * Non-null while the row action mode is open; the long-click listener checks it so only one mode
   * starts, and onDestroyActionMode clears it.
   */
  ActionMode actionMode;

  /**
   * Filled on a tap or long press and read by the action mode menu; selectedId holds the row _id
   * as text and selectedType is 1000 for map locations.
   */
  String selectedId;
  String selectedName;
  String selectedLocations;
  int selectedType;

  /**
   * Backing list of the adapter; reloadLocations clears and refills it in place so the adapter
   * keeps the same list object.
   */
  private ArrayList<Map<String, Object>> rows;
  private SimpleAdapter adapter;
  private ListView listView;
  /**
   * Holds the rationale answer from just before the request, so the result callback can compare it
   * with the answer after a denial.
   */
  private boolean shouldShowRationale;
  private boolean hasPermission;

  private ProfileMarker hostCallbacks;


  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setHasOptionsMenu(true);

      // The adapter has to be open before onCreateView, which queries it straight away.
      dbHelper = new DbAdapter(getActivity());
      try {
          dbHelper.open();
      } catch (SQLException e) {
      }

  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                               Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);

    View rootView = inflater.inflate(R.layout.location_listview, container,
        false);

    // Must exist before the adapter is built on it and before reloadLocations fills it.
    rows = new ArrayList<Map<String, Object>>();

    listView = (ListView) rootView.findViewById(android.R.id.list);
    // Keys of each row map go to the views in the same order, e.g. "location_name" to
    // R.id.text_name; "icon" holds an IntPair, so the view binder set below is needed to draw it.
    adapter = new SimpleAdapter(getActivity(), rows,
        R.layout.location_crowview, new String[] { "id", "location_type",
                "location_name", "locations", "icon" }, new int[] {
        R.id.text_id, R.id.text_type, R.id.text_name, R.id.text_locations,
        R.id.icon });
    adapter.setViewBinder(this);
    setListAdapter(adapter);
    reloadLocations();

    switcher = (ViewSwitcher) rootView.findViewById(R.id.viewSwitcher_location);
    if (dbHelper.countRows("locations") > 0) {
      switcher.setDisplayedChild(0);
    } else {
      switcher.setDisplayedChild(1);
    }

    listView.setOnItemLongClickListener(new LocationLongClickListener(this));

    // The permission prompt runs every time the view is created, not only when adding.
    requestLocationPermission();

    return rootView;
  }

  @Override
  public void onListItemClick(ListView l, View v, int position, long id) {
    super.onListItemClick(l, v, position, id);
    System.out.println("on click:" + position);

    // Each item is one of the maps that reloadLocations put in rows.
    HashMap<String, Object> row = (HashMap<String, Object>)
        l.getItemAtPosition(position);

    selectedId = (String) row.get("id");
    String type = (String) row.get("location_type");
    selectedName = (String) row.get("location_name");
    // The full location_list is read again because the row's "locations" value holds the
    // joinLimited form of it, not the stored text.
    selectedLocations = getLocationList(selectedName);

    // An empty type counts as 1000; reloadLocations stores the type as digits, so a row of type
    // 1001 parses to 1001 and opens the cell id screen.
    selectedType = type.equals("") ? 1000 : Integer.parseInt(type);

    if (selectedType == 1000) {
      openMapActivity(selectedId, selectedName, selectedLocations);
    } else {
      openCellIdActivity(selectedId, selectedName, selectedLocations);
    }

  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

    inflater.inflate(R.menu.location_menu, menu);

    // Always returns true, marking every item as handled, including ids not listed here.
    MenuItem item = menu.findItem(R.id.action_recorder);
    // The recorder entry appears only while FeatureFlags.isFirstRun is true.
    item.setVisible(FeatureFlags.isFirstRun);

  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.action_rearrange:
        openRearrange();

        break;
      case R.id.action_add:
        addLocation();
        break;
      case R.id.action_recorder:
        openRecorder();
        break;

    }
    return true;
  }

  protected void addLocation() {
    // Ask for the location permission first if it is missing.
    if (Build.VERSION.SDK_INT >= 23) {

      if (getActivity().checkSelfPermission(
              Manifest.permission.ACCESS_FINE_LOCATION) !=
              PackageManager.PERMISSION_GRANTED) {

        requestLocationPermission();
        return;
      }

    }

    // Unless FeatureFlags.isDebug is set, a dialog with Buy and No thanks buttons appears instead,
    // so the name prompt is reached only with that flag on.
    if (!FeatureFlags.isDebug) {
      AlertDialog.Builder builder = new AlertDialog.Builder(
          getActivity());
      builder.setTitle(getString(R.string.location_title));
      builder.setMessage(R.string.location_limit_msg);
      builder.setCancelable(true)
          .setPositiveButton(getString(R.string.buy),
              new BuyClickListener(this))
          .setNegativeButton(getString(R.string.no_thanks),
              new DismissDialogListener(this));

      builder.show();
    } else {
      showEditNameDialog(true, 0, "");
    }
  }

  /**
   * Shared by adding (isNew true, updateId 0, oldName empty) and renaming; the OK listener gets
   * the EditText itself and reads it only when pressed.
   */
  protected void showEditNameDialog(boolean isNew, int updateId,
      String oldName) {

    LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(
        Context.LAYOUT_INFLATER_SERVICE);

    View alertLayout = inflater.inflate(R.layout.editname_dialog,
        (ViewGroup) getActivity().findViewById(R.id.layout_editname));

    android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(getActivity());

    alert.setView(alertLayout);
    alert.setTitle(R.string.location_name);

    final EditText nameInput = (EditText) alertLayout
        .findViewById(R.id.text_name);
    // Typed names are cut off at 18 characters.
    nameInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(18) });

    if (!isNew) {
      nameInput.setText(oldName);
      // Puts the cursor after the old name, e.g. at position 4 for "Home".
      nameInput.setSelection(oldName.length());
    }

    alert.setPositiveButton(R.string.ok, (new EditNameOkListener(this,
            nameInput, isNew, updateId, oldName)));
    alert.setNegativeButton(R.string.cancel, (new CancelDialogListener(this)));
    alert.show();

  }

  /**
   * id is parsed for the delete listener while the in-use check uses selectedName, so both must
   * describe the same row.
   */
  private void confirmDelete(String id) {
    int itemId = Integer.parseInt(id);

    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

    // A location named by any type 8 rule cannot be deleted; that message has only an OK button
    // and setCancelable(false) keeps the back key from closing it.
    if (isLocationInUse(selectedName)) {
      builder.setTitle(getString(R.string.delete_location_dialog_title));
      builder.setMessage(getString(R.string.cannot_delete_location_msg))
          .setCancelable(false)
          .setPositiveButton(getString(R.string.ok),
              new DismissErrorListener(this));
    } else {
      builder.setTitle(getString(R.string.delete_location_dialog_title));
      builder.setMessage(getString(R.string.confirm_delete_location_msg))
          .setCancelable(false)
          .setPositiveButton(getString(R.string.ok),
              new ConfirmDeleteListener(this, itemId))
          .setNegativeButton(getString(R.string.cancel),
              new CancelDeleteListener(this));
    }
    builder.show();

  }

  /**
   * Offers two choices, map then cell id, coloured with the first two profileColors entries;
   * LocationTypeClickListener receives the chosen position along with the new name.
   */
  void showLocationTypeDialog(final String locationName) {
    ArrayList<ChoiceItem> selections = new ArrayList<ChoiceItem>();
    selections.add(new ChoiceItem(FeatureFlags.profileColors[0],
        R.drawable.ic_map, getString(R.string.map)));
    selections.add(new ChoiceItem(FeatureFlags.profileColors[1],
        R.drawable.ic_cell_tower, getString(R.string.cell_id)));

    ProfileItemAdapter ad = new ProfileItemAdapter(getActivity(),
        R.layout.dialog_listview_item_row, selections);

    android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(getActivity());
    alert.setTitle(R.string.location_title).setAdapter(
            ad, new LocationTypeClickListener(this, locationName));
    alert.show();
  }

  // Start the map activity for the given location.
  void openMapActivity(String id, String name, String coord) {

    Intent intent = new Intent(getActivity(), ShowMapActivity.class);
    // Drop everything up to the first colon, if there is one.
    int offset = coord.contains(":") ? coord.indexOf(":") + 1 : 0;

    intent.putExtra("location_id", id);
    intent.putExtra("location_name", name);
    // Sends the text after the first colon, e.g. "x:12,34" becomes "12,34"; text without a colon
    // is sent whole.
    intent.putExtra("location_coordinate", coord.substring(offset));

    // Request code 1 makes onActivityResult reload the list and pick the switcher child again.
    startActivityForResult(intent, 1);
  }

  // Start the cell id activity for the given location.
  void openCellIdActivity(String id, String name, String cellid) {

    Intent intent = new Intent(getActivity(), SelectCellIdActivity.class);
    // Drop everything up to the first colon, if there is one.
    int offset = cellid.contains(":") ? cellid.indexOf(":") + 1 : 0;

    intent.putExtra("location_id", id);
    intent.putExtra("location_name", name);
    // Trimmed the same way as the coordinate in openMapActivity.
    intent.putExtra("cell_id", cellid.substring(offset));

    startActivityForResult(intent, 1);
  }

  /**
   * Returns location_list of the first row with this name, or an empty string when nothing
   * matches, the cursor is null or reading fails.
   */
  String getLocationList(String location_name) {
    Cursor c = dbHelper.queryByColumn("locations", "location_name",
        location_name);

    String coord = "";


    if (c != null) {
      try {

        if (c.moveToFirst()) {
          coord = c.getString(c.getColumnIndex("location_list"));
        }
      } catch (Exception e) {
        e.printStackTrace();
      } finally {
        c.close();
      }

    }

    return coord;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Cancelled results leave the list as it is. Code 1 comes from the map, cell id and recorder
    // screens, which may change the row count, so the switcher is updated; code 2 comes from
    // rearranging and only reloads.
    if (resultCode == Activity.RESULT_OK) {

      switch (requestCode) {
      case 1:
        reloadLocations();

        if (dbHelper.countRows("locations") > 0) {
          switcher.setDisplayedChild(0);
        } else {
          switcher.setDisplayedChild(1);
        }
        break;
      case 2:
        reloadLocations();
        break;
      }

    }
  }

  /**
   * Clears rows before querying and notifies the adapter even after a read error, so an error
   * mid-loop leaves the rows read before it.
   */
  final void reloadLocations() {
    Cursor cursor = dbHelper.queryTable("locations", true);
    rows.clear();

    if (cursor != null) {
      try {
        if (cursor.moveToFirst()) {
          do {
            HashMap<String, Object> map = new HashMap<String, Object>();

            int id = cursor.getInt(cursor.getColumnIndex("_id"));
            String strId = String.valueOf(id);
            int LocationType = cursor.getInt(cursor
                .getColumnIndex("location_type"));
            // The colour follows the id, not the position, so with five colours id 7 takes
            // profileColors[2] and keeps it after a reorder.
            int color = id % FeatureFlags.profileColors.length;
            color = FeatureFlags.profileColors[color];

            String locationName = cursor.getString(cursor
                .getColumnIndex("location_name"));
            String locationList = ProfileUtils.joinLimited(
                cursor.getString(cursor.getColumnIndex("location_list")),
                "|", 3);

            // Type 1001 gets the cell tower icon; every other type gets the map icon.
            int icon = LocationType == 1001 ? R.drawable.ic_cell_tower
                : R.drawable.ic_map;
            // The same pair is stored under "color" and "icon", but only "icon" is among the
            // adapter's keys.
            IntPair pair = new IntPair(color, icon);

            map.put("color", pair);
            map.put("id", strId);
            map.put("location_type", String.valueOf(LocationType));
            map.put("location_name", locationName);
            map.put("locations", String.valueOf(locationList));
            map.put("icon", pair);
            rows.add(map);
          } while (cursor.moveToNext());
        }

      } catch (Exception e) {
        e.printStackTrace();
      } finally {
        cursor.close();
      }

    }
    adapter.notifyDataSetChanged();
  }

  /**
   * Contextual menu for the long-pressed row; each action reads the selection fields and then
   * finishes the mode.
   */
  class LocationActionModeCallback implements ActionMode.Callback {

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
      // Create the menu from the xml file
      MenuInflater menuInflater = mode.getMenuInflater();
      menuInflater.inflate(R.menu.location_context_menu, menu);

      return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
      // Returning false tells the framework the menu was not changed.
      return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
      switch (item.getItemId()) {
      case R.id.menu_edit:
        // Handle the edit action.
        if (selectedType == 1000) {
          openMapActivity(selectedId, selectedName, selectedLocations);
        } else {
          openCellIdActivity(selectedId, selectedName, selectedLocations);
        }
        mode.finish();
        return true;
      case R.id.menu_rename:
        // Handle the rename action.
        showEditNameDialog(false, Integer.parseInt(selectedId), selectedName);
        mode.finish();
        return true;
      case R.id.menu_delete:
        // Handle the delete action.
        confirmDelete(selectedId);
        mode.finish();
        return true;
      default:
        break;
      }
      return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
      adapter.notifyDataSetChanged();
      // Clearing the field lets the next long press start a new mode.
      actionMode = null;
    }

  }

  private boolean isLocationInUse(String name) {

    // Stays false; a match returns directly, and a null cursor or a read error counts as not in
    // use.
    boolean result = false;
    // A type 8 rule uses this location when rule_condition1 equals "location_store:" plus the
    // name. For example, "Home" matches "location_store:Home".
    Cursor c = dbHelper.queryRulesByType(8);

    if (c != null) {
      try {

        if (c.moveToFirst()) {

          do {

            if (c.getString(c.getColumnIndex("rule_condition1")).equals(
                "location_store:" + name)) {

              return true;

            }

          } while (c.moveToNext());
        }

      } catch (Exception e) {
        e.printStackTrace();
      } finally {
        c.close();
      }

    }

    return result;
  }

  /**
   * Binds three kinds of data: a Bitmap on an ImageView, an IntPair on an ImageButton and an
   * Integer colour on an ImageView; returning false leaves text values to SimpleAdapter's default
   * binding.
   */
  @Override
  public boolean setViewValue(View view, Object data, String textRepresentation) {

    if (view instanceof ImageView & data instanceof Bitmap) {
      ImageView icon = (ImageView) view;
      Bitmap bm = (Bitmap) data;
      icon.setImageBitmap(bm);
      return true;
    } else if (view instanceof ImageButton && data instanceof IntPair) {
      ImageButton btn = (ImageButton) view;
      IntPair pair = (IntPair) data;

      btn.setBackgroundColor(pair.second);
      btn.setImageResource(pair.first);
      // SRC_IN paints the icon's drawn pixels white while keeping its shape.
      btn.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);

      // With the button not clickable or focusable, taps and long presses go to the list row.
      btn.setClickable(false);
      btn.setFocusable(false);
      btn.setFocusableInTouchMode(false);

      return true;
    } else if (view instanceof ImageView && data instanceof Integer) {
      ImageView icon = (ImageView) view;
      icon.setBackgroundColor((Integer) data);
      return true;
    } else {
      return false;
    }
  }

  private void openRearrange() {
    if (dbHelper.countRows("locations") == 0) {
      Toast.makeText(getActivity(), getString(R.string.nothing_rearrange), Toast.LENGTH_SHORT)
          .show();
    } else {

      // Run the rearrange UI
      Intent intent = new Intent(getActivity(),
              RearrangeActivity.class);
      // Request code 2 means only a list reload on return, since the row count does not change.
      intent.putExtra("itemType", 5);
      startActivityForResult(intent, 2);

    }
  }

  private void openRecorder() {
      // Request code 1, so a successful return also updates the switcher.
      startActivityForResult(new Intent(getActivity(), CellIdRecorderActivity.class), 1);
  }

  @Override
  public void onDestroy() {
    // Closes the database adapter opened in onCreate.
    if (dbHelper != null) {
      dbHelper.close();
    }

    super.onDestroy();
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  /**
   * Records whether a rationale is due before asking: if so, an explanation dialog comes first and
   * its OK button makes the request; otherwise the system prompt opens at once with request code
   * 56.
   */
  @TargetApi(Build.VERSION_CODES.M)
  private void requestLocationPermission() {

    shouldShowRationale = android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
            Manifest.permission.ACCESS_FINE_LOCATION);

    if (shouldShowRationale) {

      showPermissionRationale(R.string.access_location_permission_rationale,
              R.string.ok, R.string.cancel, false);
    } else {
      requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
              56);
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    System.out.println("onrequest permission");
    // Only denials of request 56 are handled; an empty result array, as when the request is
    // interrupted, also counts as a denial.
    if (requestCode == 56 &&
            (grantResults.length <= 0 ||
            grantResults[0] != PackageManager.PERMISSION_GRANTED)) {


        // Read again after the denial; together with the value from before the request it tells a
        // plain denial from one where the system will not prompt again.
        hasPermission = android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION);

        if (!hasPermission && !shouldShowRationale) {
          // if didn't provide permission then
          // goto settings. user did not provide permission
          // plus selected don't show again option.
          showPermissionRationale(R.string.access_location_permission_rationale,
                  R.string.goto_settings, R.string.cancel, true);
        } else {
          Toast.makeText(getActivity(),
                  R.string.permission_not_granted, Toast.LENGTH_SHORT)
                  .show();
        }


    }
  }

  /**
   * Builds a dialog that cannot be cancelled and has only a positive button; gotoSettings decides
   * whether that button opens app settings or asks again.
   */
  @TargetApi(Build.VERSION_CODES.M)
  private void showPermissionRationale(int msgResId, int btSuccess, int btCancel, final boolean gotoSettings) {


          AlertDialog.Builder builder = new AlertDialog
                  .Builder(getActivity());

          builder.setTitle(R.string.permission);

          builder.setMessage(msgResId)
                  .setCancelable(false)
                  .setPositiveButton(btSuccess,
                          new PermissionDialogClickListener(this, gotoSettings));


          builder.show();

  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);


    // Fails with a RuntimeException when the host activity does not implement ProfileMarker.
    try {
      hostCallbacks = (ProfileMarker) getActivity();
    } catch (ClassCastException cce) {
      throw new RuntimeException(getActivity().
              getClass().getSimpleName() + " must implement the suicide " +
              "listener to use this fragment", cce);
    }

  }
}
