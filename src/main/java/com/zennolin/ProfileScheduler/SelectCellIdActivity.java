/*
 * Lets the user keep a list of numeric cell ids for one location. The list arrives as a
 * pipe-separated string in the launching intent, is split into cellIds, and is mirrored as row
 * maps in cellEntries for a SimpleAdapter. It is joined back and written to the locations table
 * when the user presses back or taps up. New ids come either from the phone's current cell, after
 * a runtime coarse-location permission check on API 23 and later, or from a typed number, and the
 * number of entries is capped. Each change to cellIds must be followed by clearing cellEntries and
 * calling populateList, and the joined string is also returned to the caller as the "cell_id"
 * extra.
 */
package com.zennolin.ProfileScheduler;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Acts as its own ViewBinder, so the adapter passes every column to setViewValue first; columns it
 * declines fall back to SimpleAdapter's default text binding.
 */
public class SelectCellIdActivity extends android.support.v7.app.AppCompatActivity implements SimpleAdapter.ViewBinder {

    /**
     * String read by ActionModeCallback and parsed as a row position by the edit and delete
     * dialogs; together with selectedCellName it has to be set before the contextual menu is used.
     */
    String selectedCellId;
    String selectedCellName;
    /**
     * Current contextual action mode, reset to null when ActionModeCallback's mode is destroyed.
     */
    android.support.v7.view.ActionMode actionMode;
    private SimpleAdapter adapter;
    private ListView listView;
    /**
     * Database id of the location being edited, taken from the intent; an empty string makes
     * saveCellIds insert a new location instead of updating one.
     */
    private String locationId;
    private String locationName;
    /**
     * Row maps backing the adapter, each holding "id" (the position as a string) and "cell_id";
     * rebuilt from cellIds by populateList.
     */
    ArrayList<HashMap<String, Object>> cellEntries;
    /**
     * Source list of cell ids in display order; saveCellIds joins it with "|" to form the stored
     * string.
     */
    ArrayList<String> cellIds;
    /**
     * Child 0 shows the list, child 1 is shown while cellIds is empty.
     */
    ViewSwitcher viewSwitcher;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cellid_listview);

        android.support.v7.app.ActionBar ab = getSupportActionBar();
        ab.setTitle(R.string.cell_id);
        ab.setHomeButtonEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setHomeAsUpIndicator(R.drawable.ic_arrow_back);

        // Both lists must exist before the adapter is built, because the adapter keeps this same
        // cellEntries instance and notifyDataSetChanged only refreshes from it.
        cellEntries   = new ArrayList<HashMap<String, Object>>();
        cellIds       = new ArrayList<String>();

        Intent intent       = getIntent();
        this.locationId     = intent.getStringExtra("location_id");
        this.locationName   = intent.getStringExtra("location_name");
        // The stored pipe-separated list, for example "1234|5678"; loadCellIds calls equals on it,
        // so this extra has to be present.
        String cellIdStr    = intent.getStringExtra("cell_id");
        Log.d("DEBUG", "CELL-ID:" + cellIdStr);

        listView = (ListView) findViewById(android.R.id.list);
        // Maps the "id" and "cell_id" keys of each row map onto the two text views of the row
        // layout.
        adapter = new SimpleAdapter(this,
                cellEntries,
                R.layout.cellid_crowview,
                new String[]
                        {
                                "id",
                                "cell_id"
                        },
                new int[]
                        {
                                R.id.text_id,
                                R.id.text_cell_id
                        }
        );

        adapter.setViewBinder(this);
        listView.setAdapter(adapter);

        // Order matters: loadCellIds fills cellIds, then populateList turns it into rows and
        // notifies the adapter.
        loadCellIds(cellIdStr);
        populateList();

        viewSwitcher = (ViewSwitcher) findViewById(R.id.viewSwitcher_cellid);
        if( cellIds.size() > 0 ) {
            viewSwitcher.setDisplayedChild(0);
        } else {
            viewSwitcher.setDisplayedChild(1);
        }

        listView.setOnItemClickListener(new CellIdItemClickListener(this));
    } // ONCREATE()

    /**
     * Asks for confirmation before deleting the row at the parsed position; a non-numeric
     * cellIdStr throws NumberFormatException from parseInt before any dialog is shown.
     */
    private void showDeleteDialog(String cellIdStr) {
        final int rowPosition = Integer.parseInt(cellIdStr);
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(getString(R.string.delete_cell_id_dialog_title));
        // Not cancelable, so the dialog closes only through OK, which hands the row position to
        // CellIdDeleteListener, or through Cancel.
        alertDialog.setMessage(getString(R.string.confirm_delete_cell_id_msg))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.ok), new CellIdDeleteListener(this, rowPosition))
                .setNegativeButton(getString(R.string.cancel), new CellIdNoOpListener(this));
        alertDialog.show();
    }

    /**
     * Opens a numeric editor prefilled with cellIdName for the row at the parsed position;
     * CellIdRenameListener receives the EditText and that position for when OK is pressed.
     */
    private void showEditDialog(String cellIdName, String cellIdStr){
        final int rowPosition       = Integer.parseInt(cellIdStr);
        String oldName              = cellIdName;
        LayoutInflater inflater     = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View namePickerView         = inflater.inflate(R.layout.editname_dialog,
                (ViewGroup) findViewById(R.id.layout_editname));
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setView(namePickerView);
        builder.setTitle(R.string.cell_id);

        final EditText editText     = (EditText) namePickerView.findViewById(R.id.text_name);
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);  // CELL ID IS NUMERIC ONLY
        InputFilter[] filterArray   = new InputFilter[1];
        // Edits are capped at 15 characters, while showAddDialog allows 18.
        filterArray[0]              = new InputFilter.LengthFilter(15);
        editText.setText(oldName);
        editText.setFilters(filterArray);
        // Puts the cursor after the prefilled text; it has to follow setText, and a null
        // cellIdName would throw here.
        editText.setSelection(oldName.length());

        builder.setPositiveButton(R.string.ok, new CellIdRenameListener(this, editText, rowPosition));
        builder.setNegativeButton(R.string.cancel, new CellIdCancelListener(this));
        builder.show();
    }

    /**
     * Shows an empty numeric field of up to 18 characters; CellIdAddListener is given the EditText
     * so it can read the entry when OK is pressed.
     */
    final void showAddDialog() {
        LayoutInflater inflater     = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View namePickerView         = inflater
                .inflate(R.layout.editname_dialog, (ViewGroup) findViewById(R.id.layout_editname));
        android.support.v7.app.AlertDialog.Builder alertDialog = new android.support.v7.app.AlertDialog.Builder(this);
        alertDialog.setView(namePickerView);
        alertDialog.setTitle(R.string.cell_id);

        final EditText nameEditText = (EditText) namePickerView.findViewById(R.id.text_name);
        nameEditText.setFilters(new InputFilter[]  {new InputFilter.LengthFilter(18)});
        nameEditText.setInputType(InputType.TYPE_CLASS_NUMBER);

        alertDialog.setPositiveButton(R.string.ok, new CellIdAddListener(this, nameEditText));
        alertDialog.setNegativeButton(R.string.cancel, new CellIdCancelAltListener(this));
        alertDialog.show();
    }

    /**
     * Linear, case-sensitive string comparison against every entry; an empty list returns false,
     * and a null argument would throw from equals once the list is non-empty.
     */
    boolean containsCellId(String checkCellId) {
        if( cellIds.size() > 0 ) {
            Iterator<String> iterator = cellIds.iterator();
            if(checkCellId.equals(iterator.next())){
                return true;
            }
            while( iterator.hasNext() ) {
                if(checkCellId.equals(iterator.next())) {
                    return true;
                }
            }
        } else {
            return false;
        }
        return false;
    }

    /**
     * Replaces the contents of cellIds with the pieces of cellIdStr; an empty string or one
     * containing "." leaves the list empty and returns false.
     */
    private boolean loadCellIds(String cellIdStr) {
        boolean cellIdIsNum         = true;

        if(cellIds != null) {
            cellIds.clear();
        }

        if(!cellIdStr.equals("") && !cellIdStr.contains(".")) {
            // The regex "[|]" matches a literal pipe; a bare "|" would match the empty string and
            // split between every character. "1234|5678" yields two entries.
            String[] cellIdListItems    = cellIdStr.split("[|]");
            int id                      = 0;
            for (String cellId : cellIdListItems) {
                cellIds.add(cellIdListItems[id]);
                id++;
            }
        } else {
            cellIdIsNum = false;
        }

        return cellIdIsNum;
    }

    /**
     * Appends one row map per cell id, numbering "id" from 0 in list order, then notifies the
     * adapter. It does not clear cellEntries, so callers rebuilding the list must clear it first.
     * With cellIds ["1234","5678"] the rows are {id "0", cell_id "1234"} and {id "1", cell_id
     * "5678"}; an empty list only triggers the refresh.
     */
    final void populateList() {

        if( cellIds.size() > 0 ) {
            Iterator<String> iterator = cellIds.iterator();
            int id                  = 0;
            String firstCellId      = iterator.next();
            HashMap<String, Object> item = new HashMap<String, Object>();
            item.put("id",  String.valueOf(id));
            item.put("cell_id", firstCellId);
            this.cellEntries.add(item);
            id++;

            while( iterator.hasNext() ) {
                String cellId               = iterator.next();
                HashMap<String, Object> nextItem = new HashMap<String, Object>();
                nextItem.put("id",      String.valueOf(id));
                nextItem.put("cell_id", cellId);
                this.cellEntries.add(nextItem);
                id++;
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Decides what the add action does. When FeatureFlags.isDebug is false, three or more entries
     * show the limit dialog with a buy option. At fifteen entries a non-cancelable notice is
     * shown. Otherwise the user picks between the current cell id and a typed one.
     */
    private void showAddOptions() {

        // The empty branch skips only the three-entry check; the fifteen-entry cap below still
        // applies.
        if(FeatureFlags.isDebug) {

        } else if( cellIds.size() >= 3 ) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle(getString(R.string.cell_id));
            alertDialog.setMessage(R.string.cell_id_limit_msg)
                    .setCancelable(true)
                    .setPositiveButton(getString(R.string.buy), new BuyCellIdListener(this))
                    .setNegativeButton(getString(R.string.no_thanks), new SelectCellIdDismissListener(this));
            alertDialog.show();
            return;
        }
        if( cellIds.size() >= 15 ) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle(getString(R.string.cell_id));
            alertDialog.setMessage(R.string.cell_id_max_msg)
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.ok), new CellIdDismissListener(this));
            alertDialog.show();
            return;
        }
        // The index passed to CellIdChoiceListener follows this order: 0 for the current cell, 1
        // for a new typed id.
        CharSequence[] choices = { getString(R.string.current_cell_id), getString(R.string.new_cell_id) };
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(R.string.cell_id);
        alertDialog.setItems(choices, new CellIdChoiceListener(this));
        alertDialog.show();
    }

    /**
     * Reads the serving cell from TelephonyManager and appends it when it is known and not already
     * listed. Without coarse-location permission on API 23 and later, it requests the permission
     * and returns; onRequestPermissionsResult calls this method again once the permission is
     * granted.
     */
    protected void addCurrentCellId() {

        if( Build.VERSION.SDK_INT >= 23 ) {
            // The ACCESS_COARSE_LOCATION is a dangerous permission under the
            // Android
            // M permission framework. We have to ask the user for permission.
            if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                requestLocationPermission();
                return;
            }
        }

        // -1 marks no id; it remains when the location is neither GSM nor CDMA, when the lookup
        // throws, or when the reported id is itself -1.
        int cellId = -1;
        try {
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context
                    .TELEPHONY_SERVICE);
            CellLocation cellLocation = telephonyManager.getCellLocation();

            if (cellLocation instanceof GsmCellLocation) {
                // GSM locations supply the cell id and CDMA locations the base station id; both go
                // into the same list as decimal strings.
                cellId = ((GsmCellLocation) telephonyManager.getCellLocation()).getCid();
            } else if (cellLocation instanceof CdmaCellLocation) {
                cellId = ((CdmaCellLocation) telephonyManager.getCellLocation()).getBaseStationId();
            } else {
                cellId = -1;
            }

        } catch (Exception e) {
            // Any failure, such as a null service or a SecurityException, is only printed and
            // leaves cellId at -1.
            e.printStackTrace();
        }

        if(cellId == -1) {
            Toast.makeText(this, getString(R.string.no_cell_id), Toast.LENGTH_SHORT).show();
        } else if( this.containsCellId( String.valueOf(cellId) ) ) {
            Toast.makeText(this, String.valueOf(cellId) + " " + getString(R.string.name_exist_dialog_msg), Toast.LENGTH_SHORT).show();
        } else {
            cellIds.add( String.valueOf(cellId) );
            // Clearing before populateList is required, or every existing row would be appended a
            // second time.
            cellEntries.clear();
            populateList();
            // Right after an add the list is non-empty, so this branch shows child 0.
            if( cellIds.size() > 0 ) {
                viewSwitcher.setDisplayedChild(0);
            } else {
                viewSwitcher.setDisplayedChild(1);
            }
        }
    }

    /**
     * Handles only Bitmap data on ImageViews and returns false otherwise, which tells
     * SimpleAdapter to apply its own binding; the rows here carry only strings.
     */
    @Override
    public boolean setViewValue(View view, Object data,
                                String textRepresentation) {
        boolean done = false;
        if ((view instanceof ImageView) & (data instanceof Bitmap)) {
            ImageView imageView = (ImageView) view;
            Bitmap bmp = (Bitmap) data;
            imageView.setImageBitmap(bmp);

            done = true;
        }

        return done;
    }

    /**
     * Releases both lists; nothing may touch cellIds or cellEntries after this point.
     */
    @Override
    protected void onDestroy() {
        if (cellIds != null) {
            cellIds.clear();
            cellIds = null;
        }
        if(cellEntries != null) {
            cellEntries.clear();
            cellEntries = null;
        }
        super.onDestroy();
    }


    /**
     * Joins cellIds with "|" (["1234","5678"] becomes "1234|5678", and an empty list gives ""). It
     * writes that string to the locations table, returns it as the "cell_id" result extra, and
     * finishes the activity.
     */
    private void saveCellIds(){
        String myListStr   = "";
        if( cellIds.size() > 0 ) {
            Iterator<String> iterator = cellIds.iterator();
            myListStr += iterator.next();
            while( iterator.hasNext() ) {
                myListStr += "|" + iterator.next();
            }
        }

        DbAdapter dbHelper = new DbAdapter(this);
        try {
            // An SQLException on open is ignored and the method carries on.
            dbHelper.open();
        } catch (SQLException e){ };

        // A new location (empty locationId) is inserted only when it has a name and at least one
        // cell id, with the table's current row count as its order.
        if (locationId.equals("") && !locationName.equals("") && !myListStr.equals("")) {
            int maxOrderId = dbHelper.countRows("locations");
            dbHelper.insertLocation(maxOrderId, 1001, this.locationName, myListStr);
        } else if (!locationId.equals("") && !locationName.equals("")) {

            // For an existing location the stored row_order is kept, falling back to the location
            // id when the row is not found, reading fails, or row_order is -1.
            int lRowPosition    = Integer.parseInt(locationId);
            Cursor res = dbHelper.queryById("locations", lRowPosition);

            if (res != null) {
                int rowOrder = lRowPosition;
                try {
                    if (res.moveToFirst()) {
                        rowOrder = res.getInt(res.getColumnIndex("row_order"));
                        if (rowOrder == -1) {
                            rowOrder = lRowPosition;
                        }
                    }
                } catch (Exception e) {

                } finally {
                    if (res != null) {
                        res.close();
                    }
                }
                dbHelper.updateLocation(Integer.parseInt(locationId), rowOrder, 1001,
                        this.locationName, myListStr);
            }
        }
        // The helper is closed before the result is set; because finish() follows, every caller of
        // saveCellIds ends the activity.
        dbHelper.close();

        Intent resultIntent = new Intent();
        resultIntent.putExtra("cell_id", myListStr);
        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Saves and finishes through saveCellIds before the default back handling runs.
        saveCellIds();
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.cellid_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_add:
                showAddOptions();
                break;
            // The up arrow saves the list and finishes the activity, the same as back.
            case android.R.id.home:
                saveCellIds();
                break;
        }
        // Returns true for every item, including ones not handled here.
        return true;
    }

    /**
     * Contextual menu offering edit and delete for the row identified by selectedCellId and
     * selectedCellName.
     */
    class ActionModeCallback implements android.support.v7.view.ActionMode.Callback {
        @Override
        public boolean onCreateActionMode(android.support.v7.view.ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.edit_discard_context_menu, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(android.support.v7.view.ActionMode mode, Menu menu) {
            // Returning false reports that the menu was not changed on prepare.
            return false;
        }

        @Override
        public boolean onActionItemClicked(android.support.v7.view.ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.menu_edit:
                    showEditDialog(selectedCellName, selectedCellId);
                    // The action mode is closed right after the dialog is opened; the dialog stays
                    // up on its own.
                    mode.finish();
                    return true;
                case R.id.menu_delete:
                    showDeleteDialog(selectedCellId);
                    mode.finish();
                    return true;
                default:
                    return false;
            }
        }

        @Override
        public void onDestroyActionMode(android.support.v7.view.ActionMode mode) {
            // Refreshes the rows when the mode ends and clears actionMode.
            adapter.notifyDataSetChanged();
            actionMode = null;
        }
    }

    // Requests the coarse location permission at runtime
    private void requestLocationPermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
        }
        // Request code 56 must match the check in onRequestPermissionsResult.
        ActivityCompat.requestPermissions(this,
                new String[] { Manifest.permission.ACCESS_COARSE_LOCATION },
                56);
    }

    // Callback with the result of the location permission request
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        System.out.println("onrequest permission");
        // Only the first result is checked, since a single permission was requested; on grant the
        // add is retried at once.
        if (requestCode == 56) { // Request for location permission.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, R.string.permission_granted, Toast.LENGTH_LONG).show();
                addCurrentCellId();
            } else {
                Toast.makeText(this, R.string.permission_not_granted, Toast.LENGTH_LONG).show();
            }
        }
    }
}
