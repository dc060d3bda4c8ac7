/*
 * Shows the profiles, rules, whitelist contacts or locations chosen by the itemType intent extra
 * as a drag-sortable list, and writes the final order back to the database. onCreate opens the
 * DbAdapter. loadRows then queries the matching table, builds one RowData per row and installs a
 * RearrangeAdapter over them. When the user leaves by Back or the Up arrow, saveOrderAndFinish
 * reads the adapter's items in their current order and stores each position as row_order. The one
 * open DbAdapter is shared by every step and closed in onDestroy.
 */
package com.zennolin.ProfileScheduler;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;

public class RearrangeActivity extends android.support.v7.app.AppCompatActivity {
	
	private DbAdapter dbHelper;
	private ListView listView;
	/**
	 * Both callbacks receive this activity and are attached to the list in onCreate, but only when
	 * the layout's list is a TouchListView.
	 */
	private TouchListView.RowMoveCallback dropListener = new RowMoveListener(this);
    private TouchListView.DragVisualCallback dragListener = new DragVisualListener(this);
    
	private int transparentColor;
	
	/**
	 * Values other than 0, 3 and 4 get the locations title and the locations table name, but
	 * loadRows only fills rows for 5.
	 */
	private int itemType = 0;  //0:profiles, 3:rules, 4:whitelist, 5:locations
	
	private String tableName = "";

	
    static final Comparator<HashMap<String, Object>> rowComparator = new PriorityComparator();
    
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.priority_listview);

		// Defaults to 0, the profiles list, when the caller passes no extra.
		itemType = getIntent().getIntExtra("itemType", 0);
		
		final android.support.v7.app.ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back);
		if (itemType == 0) {
			actionBar.setTitle(R.string.profile); 
		}
		else if (itemType == 3) {
			actionBar.setTitle(R.string.rules); 
		}
		else if (itemType == 4) {
			actionBar.setTitle(R.string.whitelist); 
		}
		else {
			actionBar.setTitle(R.string.locations); 
		}
			
		
		// The database has to be open before loadRows below, which queries it through this helper.
		dbHelper = new DbAdapter(this);
		try {
			dbHelper.open();
		}
		catch (SQLException e) {
			
		}

		
    	// Read before loadRows because every RowData built there uses it.
    	transparentColor = getResources().getColor(android.R.color.transparent);
    	
    	loadRows();
    	
        // Drag handling is wired up only if the inflated list is a TouchListView; a plain ListView
        // just shows the rows.
        ListView lv = getListView();
        if (lv instanceof TouchListView) {

        	TouchListView tlv = (TouchListView) lv;
            tlv.setDropListener(dropListener);
            tlv.setDragListener(dragListener);
        }		
	}
	
	
    /**
     * Looks the list up once and caches it in listView for later calls.
     */
    protected ListView getListView() {
    	if (listView == null) {
    		listView = (ListView) findViewById(android.R.id.list);
    	}
    	return listView;
    }

    protected void setAdapter2(ListAdapter adapter) {
    	getListView().setAdapter(adapter);
    }
    
    /**
     * ListView wraps its adapter in a HeaderViewListAdapter once header or footer views exist;
     * unwrapping lets saveOrderAndFinish cast the result to RearrangeAdapter either way.
     */
    protected ListAdapter getUnwrappedAdapter() {
    	ListAdapter adapter = getListView().getAdapter();
    	if (adapter instanceof HeaderViewListAdapter) {
    		return ((HeaderViewListAdapter)adapter).getWrappedAdapter();
    	} else {
    		return adapter;
    	}
    }	
	
	
	/**
	 * Builds one RowData per row of the selected table, in the cursor's order, each with the
	 * ic_grabber drawable, then replaces the list's adapter with a new RearrangeAdapter over them.
	 * An item type with no branch here ends with an empty list.
	 */
	private void loadRows() {
		
		ArrayList<RowData> rows = new ArrayList<RowData>();
		RowData rowData;
		String title;
		int iconRes;
		String info;
		int bgColor;
		Bitmap bitmap = null;
		String ruleList = "";
		int _id;
		
	    if (itemType == 0)  {  //profiles

			Cursor cursor = dbHelper.queryTable("profiles", true);
			if (cursor != null) {

				if (cursor.moveToFirst()) {
					do {

						_id = cursor.getInt(cursor.getColumnIndex("_id"));
						title = cursor.getString(cursor.getColumnIndex("name"));
						bgColor = cursor.getInt(cursor.getColumnIndex("color"));
						// A color of -1 means none was chosen, so a palette entry is picked from
						// the id. With an eight-entry palette, _id 10 gives index 2.
						if (bgColor == -1) {
							int defaultColorIndex = _id % FeatureFlags.profileColors.length;
							bgColor = FeatureFlags.profileColors[defaultColorIndex];
						}
						
						int iconIndex = cursor.getInt(cursor.getColumnIndex("icon"));
						// The stored icon value is an index into FeatureFlags.listIcons, so it
						// must be within that array.
						iconRes = FeatureFlags.listIcons[iconIndex];
						info = "";

						rowData = new RowData(transparentColor, iconRes, bgColor, null, title, info, "", _id, R.drawable.ic_grabber);
						rows.add(rowData);
					
					} while (cursor.moveToNext());
				}

				cursor.close();
			}
	    	
	    }
	    else if (itemType == 3)  { //rules
	    	
			Cursor cursor = dbHelper.queryTable("scenario", true);
			if (cursor != null) {

				if (cursor.moveToFirst()) {
					do {

						_id = cursor.getInt(cursor.getColumnIndex("_id"));
						ruleList = cursor.getString(cursor.getColumnIndex("scenario_label"));	
						title = cursor.getString(cursor.getColumnIndex("profile"));
						String info2 = cursor.getString(cursor.getColumnIndex("next_profile"));
	
						// A blank next_profile is shown as the normal string and also written back
						// to the scenario row, so later reads see the same value.
						if (info2.equals("")) {
							info2 = getString(R.string.normal);
							dbHelper.updateScenarioField(cursor
									.getInt(cursor.getColumnIndex("_id")),
									"next_profile", info2);
						}
						// For the last-manual-trigger and previous-profile choices, the actual
						// profile name comes from the ACTIVE_PROFILE preferences. If none is
						// stored, nothing is appended; otherwise info becomes, for example, " |
						// (Work)".
						if (info2.equals(getString(R.string.last_manual_trigger))) {
							SharedPreferences activeProfilePref = getSharedPreferences(
									"ACTIVE_PROFILE",
									MODE_PRIVATE);
							String manProfile = activeProfilePref.getString(
									"manual_profile", "");
							info = (manProfile.equals("")) ? "" : " | (" + manProfile + ")";
	
						} 
						else if (info2.equals(getString(R.string.previous_profile))) {
							
							SharedPreferences activeProfilePref = getSharedPreferences(
									"ACTIVE_PROFILE",
									MODE_PRIVATE);
							String prevProfile = activeProfilePref.getString(
									"prevProfile", "");
							info = (prevProfile.equals("")) ? "" : " | (" + prevProfile + ")";
						}
						else {
							info = " | " + info2;
						}
						
						//get profile icon data
						bgColor = FeatureFlags.profileColors[0]; 
						// The rule's profile is looked up by name only for its color. If no row
						// matches, the first palette color set above stays; -1 falls back to the
						// id-based entry, as for profiles.
						Cursor profCursor = dbHelper.queryProfileByName(title);
		   				if (profCursor != null) {
		   					
		   					if (profCursor.moveToFirst()) {

		   						bgColor = profCursor.getInt(profCursor.getColumnIndex("color"));
		   						if (bgColor == -1) {
		   							int defaultColorIndex = profCursor.getInt(profCursor.getColumnIndex("_id")) % FeatureFlags.profileColors.length;
		   							bgColor = FeatureFlags.profileColors[defaultColorIndex];
		   						}

		   					}
		    				
		   					profCursor.close();
		   					
		   				}
	
						// Unlike the other lists, the profile color goes in the first argument and
						// the second and third are transparent. The title is the rule label and
						// the subtitle is the profile plus info, so profile "Home" with
						// next_profile "Work" gives "Home | Work".
						rowData = new RowData(bgColor, transparentColor, transparentColor, null, ruleList, title + info, describeRules(ruleList), _id, R.drawable.ic_grabber);
						rows.add(rowData);
					
					} while (cursor.moveToNext());
				}

				cursor.close();
			}
	    	
			
	    }
	    else if (itemType == 4)  {  //whitelist

			Cursor cursor = dbHelper.queryTable("whitelist", true);
			String name = "";
			iconRes = 0;
			
			// These defaults are set once before the loop; a row whose contact is not found and
			// whose type is neither 0 nor 2 is given the same bitmap and icon again.
			bitmap = BitmapFactory.decodeResource(getResources(),
					R.drawable.shortcut_z_refresh);
        	// Every whitelist row uses this same accent color.
        	bgColor = getResources().getColor(R.color.colorAccent);			
			
			if (cursor != null) {

				if (cursor.moveToFirst()) {
					do {

						_id = cursor.getInt(cursor.getColumnIndex("_id"));
						
						String contactUri = cursor.getString(cursor.getColumnIndex("contact"));
						// The stored display_name is shown only when the contact lookup below
						// fails.
						name =  cursor.getString(cursor.getColumnIndex("display_name"));
						int contactType = cursor.getInt(cursor.getColumnIndex("contact_type"));
						
						int ringtoneVolume = cursor.getInt(cursor.getColumnIndex("ringtone_vol"));

						int ringtoneVibrateMode = cursor.getInt(cursor.getColumnIndex("ringtone_vibrate"));
						int notifVolume = cursor.getInt(cursor.getColumnIndex("notif_vol"));
						int notifVibrateMode = cursor.getInt(cursor.getColumnIndex("notif_vibrate"));
						String rtoneUri = cursor.getString(cursor.getColumnIndex("ringtone"));
						
						// When the contact URI resolves, its current name and photo replace the
						// stored values and no icon resource is used. Otherwise contact_type
						// chooses the icon (0 unknown contact, 2 meeting, any other none), and the
						// bitmap is the default drawable.
						ContactInfo contactInfo = ContactHelper.getContactInfo(this, Uri.parse(contactUri));
						if (contactInfo != null) {
							name = contactInfo.getName(); 
							bitmap = contactInfo.getPhoto();
							iconRes = 0;
						}
						else if (contactType == 0) {
			        		iconRes = R.drawable.ic_thumbnail_unknown_contact;
			        		bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.shortcut_z_refresh);
						}
						else if (contactType == 2) {
			        		iconRes = R.drawable.ic_list_meeting;
			        		bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.shortcut_z_refresh);
						}
						else {
							iconRes = 0;
							bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.shortcut_z_refresh);
						}
						
						
						// A value of -1 in ringtone_vibrate is treated as normal ringer mode. A
						// value matching none of the three AudioManager modes also keeps the
						// normal label.
						if (ringtoneVibrateMode == -1)  {
							ringtoneVibrateMode = AudioManager.RINGER_MODE_NORMAL;
						}
						
						// For example, ringtone volume 5 and notification volume 3 give the volume
						// label followed by ": 5 | 3".
						String ringerVolumeStr = getString(R.string.volume_pref) + ": " + 
								String.valueOf(ringtoneVolume) + " | " + String.valueOf(notifVolume);	

						String _ringerMode = getString(R.string.normal);
						if (ringtoneVibrateMode == AudioManager.RINGER_MODE_NORMAL) {
							_ringerMode = getString(R.string.normal);
						}
					    else if (ringtoneVibrateMode == AudioManager.RINGER_MODE_VIBRATE) {
					        _ringerMode = getString(R.string.vibrate_pref);
					    }
					    else if (ringtoneVibrateMode == AudioManager.RINGER_MODE_SILENT) {
					    	_ringerMode = getString(R.string.silent);
					    }
						
					    String vibrateModeStr = getString(R.string.ringer_mode) + ": " + _ringerMode;					    

							
			        	rowData = new RowData(transparentColor, iconRes, bgColor, bitmap, name, ringerVolumeStr + "   " + vibrateModeStr, "", _id, R.drawable.ic_grabber); 
			        	rows.add(rowData);

					
					} while (cursor.moveToNext());
				}

				cursor.close();
			}
	    	
	    }
		else if (itemType == 5) {  //locations

			Cursor cursor = dbHelper.queryTable("locations", true);
			if (cursor != null) {
				
				// Any exception while reading stops the loop but keeps the rows built so far, and
				// finally still closes the cursor.
				try {

					if (cursor.moveToFirst()) {
						do {

							_id = cursor.getInt(cursor.getColumnIndex("_id"));
							int locType = cursor.getInt(cursor.getColumnIndex("location_type"));
							title = cursor.getString(cursor.getColumnIndex("location_name"));
							ruleList = cursor.getString(cursor.getColumnIndex("location_list"));
							// location_type 1001 selects the cell tower icon; any other value
							// selects the map icon.
							iconRes = (locType == 1001) ? R.drawable.ic_cell_tower : R.drawable.ic_map;
							
							// Locations have no stored color, so the palette entry comes only from
							// the id.
							int defaultColorIndex = _id % FeatureFlags.profileColors.length;
		   					bgColor = FeatureFlags.profileColors[defaultColorIndex];
							
							rowData = new RowData(transparentColor, iconRes, bgColor, null, title, ProfileUtils.joinLimited(ruleList, "|", 3), "", _id, R.drawable.ic_grabber); 
							rows.add(rowData);
						
						} while (cursor.moveToNext());
					}
					
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				finally {
					cursor.close();
				}
				
			}
	
		}//.....itemType == 5
			
		
		//set adapter and assign the list of rows to it 
		RearrangeAdapter rearrangeAdapter = new RearrangeAdapter(this, R.layout.listview_item_row, rows, Color.parseColor("#FFFFFF"));
		// Replaces any previous adapter, so a second call to loadRows rebuilds the list from the
		// database.
		setAdapter2(rearrangeAdapter);
	}	
	
    /**
     * Builds the text listing what a rule label contains: the scheduler string if any schedulers
     * row has that label, then the ruleListArray entry for each rules row's type, joined by " | ".
     * A label with a scheduler and rules of types 1 and 4 gives the scheduler string, entry 1 and
     * entry 4. A label with neither gives an empty string. rule_type is used directly as an array
     * index, so it must lie within ruleListArray.
     */
    public String describeRules(String _ruleList) {

		Cursor ruleCursor;
		int ruleType;

		String ruleDesc = "";
    	
		String[] ruleListArray = getResources().getStringArray(R.array.ruleListArray);
	
		if (dbHelper.countByColumn("schedulers", "label", _ruleList) > 0) {
			ruleDesc += getString(R.string.scheduler);
		}
		
		ruleCursor = dbHelper.queryByColumn("rules", "label", _ruleList);
		if (ruleCursor != null) {

			if (ruleCursor.moveToFirst()) {
				do {

					ruleType = ruleCursor.getInt(ruleCursor.getColumnIndex("rule_type"));
					if (!ruleDesc.equals("")) {
						ruleDesc += " | ";
					}
					ruleDesc += ruleListArray[ruleType];

				} while (ruleCursor.moveToNext());
			}

			ruleCursor.close();
		}

		return ruleDesc;
	
    }
	
   	
	    
    /**
     * Assigns row_order 0, 1, 2 and so on in the adapter's current item order, so the row dragged
     * to the top gets 0. It then reports RESULT_OK to the caller and finishes.
     */
    private void saveOrderAndFinish() {
    	
    	
		// Relies on loadRows having installed a RearrangeAdapter; its items reflect the order left
		// by dragging.
		ArrayList<RowData> rows = ((RearrangeAdapter) this
				.getUnwrappedAdapter()).getItems();

		if (itemType == 0) {
			tableName = "profiles";
		} else if (itemType == 3) {
			tableName = "scenario";
		} else if (itemType == 4) {
			tableName = "whitelist";
		} else {
			tableName = "locations";
		}

		int order = 0;
		
		for (RowData rowData : rows) {
			dbHelper.updateIntById(tableName, rowData.rowId, "row_order",
					order);
			// Whitelist positions are also copied to every profile_whitelist row with a matching
			// whitelist_id, so profile-specific entries follow the same order.
			if (itemType == 4) {
				dbHelper.updateIntByColumn("profile_whitelist", "whitelist_id", String.valueOf(rowData.rowId), "row_order", order);
			}
			order++;
		}
		
		setResult(RESULT_OK, new Intent());
		finish();
    }
	
	
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		
        switch (item.getItemId()) {
            // The Up arrow goes through onBackPressed, so it saves the order exactly as Back does.
            case android.R.id.home: 
                onBackPressed();
            	break;
        }
        // Returns true for every item, including ones not handled above.
        return true;
    }	
    
	
	@Override
    public void onBackPressed() {
		
		// The order is written before the default back handling runs.
		saveOrderAndFinish();
		
		super.onBackPressed();
	}
    


	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The null check and reset make a repeated close harmless.
		if (dbHelper != null) {
			dbHelper.close();
			dbHelper = null;
		}
	}
	


}
