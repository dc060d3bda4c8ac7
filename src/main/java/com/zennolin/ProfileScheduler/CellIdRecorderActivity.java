/*
 * Shows the recorded cell ids stored in the cell_ids table and lets the user attach one to a named
 * location, delete one, clear them all, or toggle recording. onCreate opens the DbAdapter, which
 * every method here then uses until onDestroy closes it. The recording flag is read from the
 * "cellid_recorder" key of the ACTIVE_PROFILE preferences when the activity is created. Toggling
 * it writes the key back and schedules a location update through RuleProfileUpdater.
 * ActionModeCallback acts on selectedLocation and selectedId, so these must be set before its save
 * or delete items are used.
 */
package com.zennolin.ProfileScheduler;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * Cell id recorder activity
 * will record cell ids to use for locations 
 */
public class CellIdRecorderActivity extends android.support.v7.app.AppCompatActivity implements SimpleAdapter.ViewBinder{
	private SimpleAdapter adapter;
	private ArrayList<HashMap<String, Object>> cellItems;
	/**
	 * Current contextual action mode; set back to null when that mode is destroyed.
	 */
	android.support.v7.view.ActionMode actionMode;
	String selectedLocation;
	String selectedId;
	DbAdapter database;
	/**
	 * Mirrors the "cellid_recorder" preference and sets the record item's title and icon.
	 */
	private boolean recording;
	private ListView listView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		SharedPreferences prefs = getSharedPreferences("ACTIVE_PROFILE", Context.MODE_PRIVATE);
		recording = prefs.getBoolean("cellid_recorder", false);
        
		setContentView(R.layout.cellid_recorder_listview);
		android.support.v7.app.ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(R.string.cell_id);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back);

		cellItems = new ArrayList<HashMap<String, Object>>();
		database = new DbAdapter(this);
		// A failure to open the database is swallowed, and setup goes on anyway.
		try{
			database.open();
		} catch (SQLException sqle){
			//do nothing
		}
		listView = (ListView) findViewById(android.R.id.list);
		adapter = new SimpleAdapter(this, cellItems, R.layout.cellid_recorder_crowview, 
				new String[]{"id", "cell_id", "last_update"}, new int[] {R.id.text_id, R.id.text_cell_id, R.id.text_last_update});
		adapter.setViewBinder(this);
		listView.setAdapter(adapter);
		// The list is filled before the click listener is attached.
		refreshList();
		listView.setOnItemClickListener(new CellIdItemClickListener2(this));
	}
	
	/**
	 * The choices are a "new location" entry at index 0, followed by the stored names in the order
	 * getLocationNames returns them. The dialog is shown only when at least one location exists;
	 * otherwise a toast appears and no choice is offered at all.
	 */
	private void showLocationPicker(String cellId){
		final String[] locations = database.getLocationNames();
		final ArrayList<String> adapterList = new ArrayList<String>();
		adapterList.add(getString(R.string.new_location));
		
		for (String location : locations){
			adapterList.add(location);
		}
		
		if (locations.length > 0){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);			
			builder.setTitle(R.string.location_store);
			builder.setItems(adapterList.toArray(new String[adapterList.size()]), new CellIdChoiceListener2(this, cellId, locations));
			builder.show();
		} else {
			Toast.makeText(this, R.string.no_cell_id_location, Toast.LENGTH_SHORT).show();
		}
	}
	
	protected void showNameDialog(final String cellId){
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    final EditText editField = new EditText(this);
	    // Set an EditText view to get user input
	    editField.setFilters(new InputFilter[] { new InputFilter.LengthFilter(18) });
	    builder.setTitle(getString(R.string.location_name));
	    builder.setView(editField);
	    builder.setPositiveButton(R.string.ok, new LocationNameListener(this, editField, cellId));
	    builder.setNegativeButton(R.string.cancel, new CellIdCancelListener2(this));
	    builder.show();
	}
	
	/**
	 * Reads the first row matching the location name and treats its location_list as
	 * pipe-separated cell ids. It refuses to add when 15 or more ids are already stored, shows a
	 * toast if the id is already there, and otherwise appends it. For example, "123|456" plus
	 * "789" gives "123|456|789", and an empty list gives just "789". A toast confirms the save
	 * only if updateStringByColumn reports success. Any exception is swallowed, and the finally
	 * block always closes the cursor.
	 */
	void saveCellId(String location, String cellId){
		Cursor cursor = database.queryLocationByName(location);
		
		if (cursor != null){
			try{
				if (cursor.moveToFirst()){
					String currentList = cursor.getString(cursor.getColumnIndex("location_list"));
					if (countLocations(currentList) >= 15){
					    AlertDialog.Builder builder = new AlertDialog.Builder(this);
					    builder.setTitle(getString(R.string.cell_id));
					    builder.setMessage(R.string.cell_id_max_msg);
					    builder.setCancelable(false).setPositiveButton(
							    	getString(R.string.ok), new CellIdDismissListener2(this));
					    
					    builder.show();
					} else if (containsCell(currentList, cellId)){
						Toast.makeText(this, getString(R.string.cell_id_exist), Toast.LENGTH_SHORT).show();
					} else {
						String newValues = currentList.equals("") ? cellId : currentList + "|" + cellId;
						boolean saved = database.updateStringByColumn("locations", "location_name", location, "location_list", newValues);
						if (saved){
							Toast.makeText(this, getString(R.string.cell_id_added_to)+" "+location, Toast.LENGTH_SHORT).show();
						}
					}
				}
			} catch(Exception e){
				
			} finally {
				cursor.close();
			}
		}
		
	}
	
	private void deleteCell(String cellId){
		// The selected id must be numeric; parseInt throws otherwise.
		int id = Integer.parseInt(cellId);
		database.deleteById("cell_ids", id);
		refreshList();
	}
	
	/**
	 * The pattern "[|]" splits on a literal pipe, because a bare | would be regex alternation. For
	 * example, "123|456" counts 2; an empty list, or any list containing ".", counts 0.
	 */
	private int countLocations(String currentList){
		int count = 0;
		if (!currentList.equals("") && !currentList.contains(".")){
			count = currentList.split("[|]").length;
		}
		return count;
	}
	
	/**
	 * Entries must match exactly as strings, and the same empty or "." rule as countLocations
	 * makes such lists hold no cell.
	 */
	private boolean containsCell(String currentList, String cell){
		boolean contains = false;
		if (!currentList.equals("") && !currentList.contains(".")){
			String[] list = currentList.split("[|]");
			for (int i = 0; i < list.length; i++){
				if (list[i].equals(cell)){
					contains = true;
					break;
				}
			}
		}
		
		return contains;
	}
	
	/**
	 * Rebuilds cellItems from every row of cell_ids. Each row's last_update must be a numeric
	 * string of epoch milliseconds, since Long.parseLong has no guard here. It is shown as "time |
	 * date", and the time follows twentyFourHrPref, which defaults to 24-hour format.
	 */
	private void refreshList(){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		boolean is24Format= prefs.getBoolean("twentyFourHrPref", true);
		HashMap<String, Object> listMap;
		Cursor cursor = database.queryTable("cell_ids", false);
		cellItems.clear();
		if (cursor != null){
			if (cursor.moveToFirst()){
				do{
					String id = String.valueOf(cursor.getInt(cursor.getColumnIndex("_id")));
					String cellId = cursor.getString(cursor.getColumnIndex("cell_id"));
					String lastUpdate = cursor.getString(cursor.getColumnIndex("last_update"));
					Calendar calendar = Calendar.getInstance();
					calendar.setTimeInMillis(Long.parseLong(lastUpdate));
					String startTime = ProfileUtils.formatDateRange(calendar.getTime(), null, is24Format);
					String startDate = DateFormat.getDateInstance(DateFormat.MEDIUM).format(calendar.getTime());
					listMap = new HashMap<String, Object>();
					listMap.put("id", String.valueOf(id));
					listMap.put("cell_id", cellId);
					listMap.put("last_update", startTime + " | "+startDate);
			        cellItems.add(listMap);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		
		// The adapter is notified even when the cursor is null, so a failed query shows an empty
		// list.
		adapter.notifyDataSetChanged();
	}
	
	@Override
	public void onBackPressed() {
	    Intent backIntent = new Intent();
	    // The caller always gets RESULT_OK with an empty intent.
	    setResult(RESULT_OK, backIntent);
	    finish();
		super.onBackPressed();
	}

	@Override
	public boolean setViewValue(View view, Object data, String textRepresentation) {
		boolean result = false;
	    if ((view instanceof ImageView) & (data instanceof Bitmap)) {
	        ImageView imageView = (ImageView) view;
	        Bitmap bitmap = (Bitmap) data;
	        imageView.setImageBitmap(bitmap);
	        result = true;
	    }

	    return result;
	}
	
	@Override
	protected void onDestroy() {
		if (cellItems != null){
			cellItems.clear();
		}
		if (database != null){
			database.close();
		}
		super.onDestroy();
	}
	
	private void clearAllCells(){
		database.clearTable("cell_ids");
		refreshList();
	}
	
	private void reloadList(){
		refreshList();
	}
	
	/**
	 * Save opens the location picker for selectedLocation and delete removes the row with
	 * selectedId; both end the action mode afterwards.
	 */
	class ActionModeCallback implements android.support.v7.view.ActionMode.Callback {
		@Override
		public boolean onCreateActionMode(android.support.v7.view.ActionMode mode, Menu menu) {
			
			mode.getMenuInflater().inflate(R.menu.save_discard_context_menu, menu);

			return true;
		}

		// Called each time the action mode is shown. Always called after onCreateActionMode, but
		// may be called multiple times if the mode is invalidated.
		@Override
		public boolean onPrepareActionMode(android.support.v7.view.ActionMode mode, Menu menu) {
			// Returning false tells the framework the menu was not changed.
			return false; // Return false if nothing is done
		}

		@Override
		public boolean onActionItemClicked(android.support.v7.view.ActionMode mode, MenuItem item) {
			boolean retval = true;
			
			switch (item.getItemId()) {
	            case R.id.menu_save:
	            	showLocationPicker(selectedLocation);
	            	mode.finish();
	                break;
	            case R.id.menu_delete:
	            	deleteCell(selectedId);
	                mode.finish();
	                break;
	            default:
	                retval = false;
	                break;
			}
			return retval;
		}

		// Called when the user exits the action mode
		@Override
		public void onDestroyActionMode(android.support.v7.view.ActionMode mode) {
			// Redraws the rows, and clearing actionMode lets a new action mode be started.
			adapter.notifyDataSetChanged();
			actionMode = null;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.location_recorder_menu, menu);
		
		// Sets the record item to match the recording state at the moment the menu is created.
		for (int i = 0; i < menu.size(); i++){
			MenuItem item = menu.getItem(i);
			if (item.getItemId() == R.id.action_record){
				if (recording){
					item.setTitle(R.string.stop_recorder);
					item.setIcon(R.drawable.ic_action_stop);
				} else {
					item.setTitle(R.string.start_recorder);
					item.setIcon(R.drawable.ic_action_record);
				}
			}
		}
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		SharedPreferences prefs = null;
		SharedPreferences.Editor editor = null;
		switch(item.getItemId()){
		case android.R.id.home:
			onBackPressed();
			break;
		case R.id.action_refresh:
			reloadList();
			break;
		case R.id.action_record:
			prefs = getSharedPreferences("ACTIVE_PROFILE", Context.MODE_PRIVATE);
			editor = prefs.edit();
			// Flips the flag; commit writes the new value synchronously before the alarm is
			// scheduled.
			recording = (recording) ? false:true;
			editor.putBoolean("cellid_recorder", recording);
			editor.commit();
			// The location alarm is scheduled on every toggle, whether recording is starting or
			// stopping.
			new RuleProfileUpdater(this).scheduleLocationAlarm("com.zennolin.action.LOCATION_UPDATE", 5000);
			if (recording){
				item.setTitle(R.string.stop_recorder);
				item.setIcon(R.drawable.ic_action_stop);
				Toast.makeText(this, R.string.start_recording, Toast.LENGTH_LONG).show();
			}else{
				item.setTitle(R.string.start_recorder);
				item.setIcon(R.drawable.ic_action_record);
			}
			break;
		case R.id.action_clearall:
			clearAllCells();
			break;
		}
		 
		// Returns true for every item, including ids the switch does not handle.
		return true;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

}
