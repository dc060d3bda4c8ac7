/*
 * Shows the whitelist table as a list and lets the user add entries (an unknown-caller entry, a
 * picked contact or a contact group), edit or delete them and reorder them, asking on API 23 and
 * later for the SMS, contacts and phone-state permissions first. Rows are read through DbAdapter
 * on a background AsyncTask into loadedItems, then copied on the UI thread into displayedItems,
 * which backs a SimpleAdapter whose image cells this fragment binds itself. A tap or long press
 * stores the row's fields in the selected* fields, which the settings launch, the contextual
 * edit/delete menu and the delete dialog then read. Child activities report back through
 * onActivityResult under request codes 1000, 1001 and 2, each leading to a reload or to a settings
 * screen.
 */
package com.zennolin.ProfileScheduler;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implements SimpleAdapter.ViewBinder so that the contact_picture value, either a Bitmap or an
 * IntPair whose first is used as the image resource and second as the background colour, is drawn
 * into the row's ImageView by setViewValue.
 */
public class WhitelistFragment extends android.support.v4.app.ListFragment implements SimpleAdapter.ViewBinder {
	private ListView listView;
	private SimpleAdapter adapter;
	/**
	 * Backs the adapter, so it is only changed in place on the UI thread; replacing the reference
	 * would detach it from the SimpleAdapter.
	 */
	private ArrayList<HashMap<String, Object>> displayedItems;
	/**
	 * Filled by loadWhitelistItems on the worker thread, then copied into displayedItems in
	 * onPostExecute.
	 */
	private ArrayList<HashMap<String, Object>> loadedItems;
	DbAdapter dbHelper;
	private static String TAG = "WhitelistListFragment";
    /**
     * Matched in onRequestPermissionsResult; results under any other code go to the superclass.
     */
    private final int permissionRequestCode = 124;
    /**
     * Readable labels of permissions that needed a rationale before the request; compared with
     * deniedPermissions after the result to decide between the go-to-settings dialog and a toast.
     */
    private List<String> initialMissingPermissions;
    private List<String> deniedPermissions;
	private String selectedName;
	private String selectedId;
	private String selectedUri;
	/**
	 * Contact type as stored: 0 is the unknown-caller entry, 1 an individual contact and 2 a
	 * group, matching the icons chosen in loadWhitelistItems.
	 */
	private int selectedType;
	/**
	 * Set during each load when an unknown-caller row is found; addContact reads it to allow only
	 * one such entry.
	 */
	private boolean hasUnknownContact = false;
	/**
	 * Non-null while the contextual menu is open, so a second long press cannot start another one.
	 */
	ActionMode actionMode;
	ViewSwitcher viewSwitcher;
	private ProfileMarker callbacks;
	private View mainLayout;
	/**
	 * Taken from the settings screen result and passed to insertProfileWhitelist for every profile
	 * row created in addGroupProfiles.
	 */
	private boolean profileWhitelistSelect = false;
    private int pendingAction;
	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		// The host activity must implement ProfileMarker; any other host makes attaching fail with
		// a RuntimeException naming its class.
		try {
            callbacks = (ProfileMarker) getActivity();
        } catch (ClassCastException e) {
            throw new RuntimeException(getActivity().getClass().getSimpleName()
                    + " must implement the suicide listener to use this fragment", e);
        }    
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// Opened here and closed in onDestroy; every query in this fragment goes through this one
		// instance.
		dbHelper = new DbAdapter(getActivity());
		
		try {
    		dbHelper.open();
    	} catch (SQLException e) {
    		
    	}
        this.initialMissingPermissions = new ArrayList<String>();
        this.deniedPermissions = new ArrayList<String>();
		// Runtime permissions exist only above API 22, and addIfMissing calls API 23 methods, so
		// older devices skip the request.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
			requestMissingPermissions();
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container , Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.whitelist_listview, container, false);
		
		// New lists per created view; the adapter built below keeps this displayedItems reference.
		displayedItems = new ArrayList<HashMap<String, Object>>();
		loadedItems = new ArrayList<HashMap<String, Object>>();
        listView = (ListView) view.findViewById(android.R.id.list);
        mainLayout = (LinearLayout) view.findViewById(R.id.main_layout);
        // Keys map in order to the row view IDs; contact_picture goes to the whitelist_contact
        // image, which setViewValue handles, while the other values are text.
        adapter = new SimpleAdapter(getActivity(), displayedItems,
        		R.layout.whitelist_crowview,
                new String[] { "id", "contact_uri", "display_name", "contact_type", "contact_id", "volume_value",
        			"vibrate_value", "contact_picture"}, 
                new int[] {R.id.text_id, R.id.text_contact_uri, R.id.text_contact, R.id.text_contact_type, R.id.text_contact_id,
        			R.id.text_volume_value, R.id.text_vibrate_value, R.id.whitelist_contact});
        adapter.setViewBinder(this);
        setListAdapter(adapter);
        viewSwitcher = (ViewSwitcher) view.findViewById(R.id.viewSwitcher_whitelist);

        // Child 1 is shown when the table has no rows, child 0 otherwise.
        int tableCount = dbHelper.countRows("whitelist");
        if (tableCount > 0) {
        	viewSwitcher.setDisplayedChild(0);
        } else {
        	viewSwitcher.setDisplayedChild(1);
        }
        // The load is asynchronous, so the list stays empty until onPostExecute fills it.
        loadData();

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                    int position, long id) {
            	
                // Returning false leaves the long press unhandled while a contextual menu is
                // already open.
                if (actionMode != null) {
                    return false;
                }
                view.setSelected(true);
                // Stores the row's fields before the action mode opens, so its edit and delete
                // items act on this row.
                selectItem(parent, position);
                actionMode = getActivity().startActionMode(new ContextActionCallback());
                return true;
            }});
        return view;
	}

    @Override
    public void onListItemClick(ListView listView, View v, int position, long id){
    	super.onListItemClick(listView, v, position, id);
    	// A tap opens the settings of the existing entry, hence isNew is false.
    	selectItem(listView, position);
    	openWhitelistSettings(selectedName, selectedUri, selectedType, false);
    }
    
    void selectItem(AdapterView<?> parent, int position) {
    	
    	// Rows are the HashMaps built in loadWhitelistItems, where every value except
    	// contact_picture is a String.
    	HashMap<String, Object> ssi = (HashMap<String, Object>) parent.getItemAtPosition(position);
    	selectedId = (String) ssi.get("id");
    	selectedName = (String) ssi.get("display_name");
    	selectedUri = (String) ssi.get("contact_uri");
    	String selectedTypeStr = (String) ssi.get("contact_type");
    	Log.d("DEBUG", "contact type:" + selectedTypeStr);
    	// An empty type string falls back to 1; for example "2" gives 2 and "" gives 1.
    	if (!selectedTypeStr.equals(""))
    		selectedType = Integer.parseInt(selectedTypeStr);
    	else
    		selectedType = 1;
    }
    
    /**
     * Runs the database read on a worker thread and publishes it on the UI thread, so the
     * adapter's list is never changed off the UI thread.
     */
    private class LoadWhitelistTask extends AsyncTask<Void, Void, Void> {
    	
    	@Override
    	protected Void doInBackground(Void... param) {
    		loadWhitelistItems();
    		return null;
    	}
    	
    	@Override
    	protected void onPostExecute(final Void x) {
    		// Clearing and refilling keeps the same list instance the adapter holds, then notifies
    		// it to redraw.
    		displayedItems.clear();
    		displayedItems.addAll(loadedItems);
    		adapter.notifyDataSetChanged();
    	}
    }
    
    final void loadData() {
    	try {
    		new LoadWhitelistTask().execute();
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }
    
    private void confirmDelete(String id) {
    	// The id string came from the integer _id column, so it parses back to the row key.
    	final int id_delete = Integer.parseInt(id);

    	// Deletion happens only in WhitelistRemoveListener after OK; the dialog cannot be
    	// cancelled with Back, so one of the two buttons must be chosen.
    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    	builder.setTitle(getString(R.string.delete_whitelist_dialog_title));
    	builder.setMessage(getString(R.string.confirm_delete_whitelist_msg))
    	.setCancelable(false)
    	.setPositiveButton(getString(R.string.ok), new WhitelistRemoveListener(this,
    		id_delete)
    	)
    	.setNegativeButton(getString(R.string.cancel), new NoOpDialogListener(this)
    	);
    	builder.show();
    	
    }
    
	/**
	 * Request code 1000 routes the settings screen's result to the reload branch of
	 * onActivityResult.
	 */
	void openWhitelistSettings(String name, String uri, int selectedType, boolean isNew)
	{
		Intent startIntent = new Intent(getActivity(), WhitelistSettingsActivity.class);
		startIntent.putExtra("contact", name);
		startIntent.putExtra("contact_uri", uri);
		startIntent.putExtra("isNew", isNew);
		startIntent.putExtra("contact_type", selectedType);
		startActivityForResult(startIntent, 1000);
	}
    
	/**
	 * Offers three choices in the order unknown, individual, group, the same order as the option
	 * numbers addContact handles.
	 */
	final void showContactTypeDialog(){
		ArrayList<ChoiceItem> choiceList = new ArrayList<ChoiceItem>();
		choiceList.add(new ChoiceItem(FeatureFlags.profileColors[0], R.drawable.ic_thumbnail_unknown_contact, getString(R.string.unknown)));
		choiceList.add(new ChoiceItem(FeatureFlags.profileColors[1], R.drawable.ic_thumbnail_individual, getString(R.string.individual)));
		choiceList.add(new ChoiceItem(FeatureFlags.profileColors[2], R.drawable.ic_list_meeting, getString(R.string.group)));
		ProfileItemAdapter itemAdapter = new ProfileItemAdapter(getActivity(), R.layout.dialog_listview_item_row, choiceList);
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.whitelist);
		builder.setAdapter(itemAdapter, new DialogItemClickListener(this));
		builder.show();
	}
    
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	// -1 is Activity.RESULT_OK; cancelled or failed results are ignored for every request
    	// code.
    	if (resultCode == -1)
	    	switch (requestCode) {
	    		case 1000:
	    			if (data != null) {
	    				// A non-empty profile_whitelist name makes addGroupProfiles link the
	    				// matching whitelist rows to every profile.
	    				String selectedGroupName = data.getStringExtra("profile_whitelist");
	    				profileWhitelistSelect = data.getBooleanExtra("profile_whitelist_select", false);
	    				if (!selectedGroupName.equals(""))
	    					addGroupProfiles(selectedGroupName);
	    				loadData();
	    				
	            		// Refreshes the list/empty switch, since the settings screen may have
	            		// added a row.
	            		int tableCount = dbHelper.countRows("whitelist");
	            		if (tableCount > 0) {
	                    	viewSwitcher.setDisplayedChild(0);
	            		} else {
	                    	viewSwitcher.setDisplayedChild(1);
	            		}
	    			}
	    			break;
	    		case 1001:
	    			// The contact picker returns a contact URI; the name comes from ContactHelper
	    			// and new picked entries are always type 1.
	    			Uri uri = data.getData();
	    			String name = ContactHelper.getContactName(getActivity(), uri);
	    			// hasDuplicateName shows its own toast on a match, so a duplicate just skips
	    			// opening settings.
	    			if (!hasDuplicateName(name)){
	    				openWhitelistSettings(name, uri.toString(), 1, true);
	    			}
	    			break;
	    		// Request code 2 comes from the rearrange screen; reloading picks up the new row
	    		// order.
	    		case 2:
		            loadData();
		       		break;
	    	}
    }
	
	/**
	 * Only when the name has no profile-whitelist rows yet, inserts one row for each pair of
	 * whitelist row with that display name and profile, copying its id, row_order and type; for
	 * example 2 matching rows and 3 profiles give 6 inserts. Each cursor is closed in its own
	 * finally block.
	 */
	private void addGroupProfiles(String name) {
		if (!dbHelper.hasProfileWhitelistName(name)) {
			Cursor whitelistItem = dbHelper.queryWhitelistByDisplayName(name);
			if (whitelistItem != null) {
				try {					
					if (whitelistItem.moveToFirst()) {
						do {
							int id = whitelistItem.getInt(whitelistItem.getColumnIndex("_id"));
							int rowOrder = whitelistItem.getInt(whitelistItem.getColumnIndex("row_order"));
							int type = whitelistItem.getInt(whitelistItem.getColumnIndex("contact_type"));
							Cursor profileItem = dbHelper.queryTable("profiles", false);
							if (profileItem != null) {
								try {
									if (profileItem.moveToFirst()) {
										do {
											String profileName = profileItem.getString(profileItem.getColumnIndex("name"));
											Log.d("DEBUG", "add whitelist profile:" + dbHelper.insertProfileWhitelist(
													id, profileName, name, profileWhitelistSelect, rowOrder, type));
										} while (profileItem.moveToNext());
									}
								} catch (Exception e) {
									
								} finally {
									profileItem.close();
								}
							}
						} while (whitelistItem.moveToNext());
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					whitelistItem.close();
				}
			}
		}		
	}
	
    /**
     * Runs on the worker thread. It returns early with loadedItems untouched when the fragment is
     * detached or onDestroy has already nulled dbHelper.
     */
    private void loadWhitelistItems() {
		hasUnknownContact = false;
		Context context = getActivity();
		DbAdapter db = dbHelper;
		if (context == null || db == null)
			return;
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    	Cursor whitelistCursor = db.queryTable("whitelist", true);
    	// Cleared before reading, so a null cursor leaves the list empty.
    	loadedItems.clear();
        BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_thumbnail_contact);
    	if (whitelistCursor != null) {
    		try {
		        if (whitelistCursor.moveToFirst()) {
		        	do {
		        		HashMap<String, Object> whitelistItem = new HashMap<String, Object>();
		        		String id = String.valueOf(whitelistCursor.getInt(whitelistCursor.getColumnIndex("_id")));
		        		String uriString = whitelistCursor.getString(whitelistCursor.getColumnIndex("contact"));
		        		String name = whitelistCursor.getString(whitelistCursor.getColumnIndex("display_name"));
		        		int type = whitelistCursor.getInt(whitelistCursor.getColumnIndex("contact_type"));
		        		int volume = whitelistCursor.getInt(whitelistCursor.getColumnIndex("ringtone_vol"));
		        		int ringerMode = whitelistCursor.getInt(whitelistCursor.getColumnIndex("ringtone_vibrate"));
		        		int volume2 = whitelistCursor.getInt(whitelistCursor.getColumnIndex("notif_vol"));
		        		whitelistCursor.getInt(whitelistCursor.getColumnIndex("notif_vibrate"));
		        		whitelistCursor.getString(whitelistCursor.getColumnIndex("ringtone"));
		                String ringerModeString = getString(R.string.normal);
		                
		                // A stored -1 is treated as 2; 2, 1 and 0 match AudioManager's normal,
		                // vibrate and silent ringer modes, and any other value keeps the normal
		                // label.
		                if (ringerMode == -1)
		                	ringerMode = 2;
		                if (ringerMode == 2) {
		                    ringerModeString = getString(R.string.normal);
		                } else if (ringerMode == 1) {
		                    ringerModeString = getString(R.string.vibrate_pref);    
		                } else if (ringerMode == 0) {
		                	ringerModeString = getString(R.string.silent);
		                } 	
		        		// A stored -1 volume shows the device's current stream volume in
		        		// parentheses; for example ringtone -1 with the ring stream at 5 and
		        		// notification 3 gives "(5) | 3" after the label.
		        		String volumeValue = getString(R.string.volume_pref) + ": " + (volume == -1 ? ("(" + am.getStreamVolume
		        				(AudioManager.STREAM_RING) + ")") : volume) + " | " + 
		        				(volume2 == -1 ? ("(" + am.getStreamVolume
		        				(AudioManager.STREAM_NOTIFICATION) + ")") : volume2);
		        		String vibrateValue = getString(R.string.ringer_mode) + ": " + ringerModeString;
		        		int bgColor = context.getResources().getColor(R.color.colorAccent);
		        		
		        		// When the stored URI resolves to a contact, its current name replaces the
		        		// stored display_name and its photo is used; otherwise type 0 and type 2
		        		// rows get a fallback icon on the accent colour, and other types get no
		        		// picture.
		        		ContactInfo contactInfo = ContactHelper.getContactInfo(context, Uri.parse(uriString));
		        		if(contactInfo != null)
		        		{
		        			name = contactInfo.getName();
		        			whitelistItem.put("contact_picture", contactInfo.getPhoto());
		        		} else if (type == 0) {
		        			whitelistItem.put("contact_picture", new IntPair(bgColor, R.drawable.ic_thumbnail_unknown_contact));
		        			// Marks that an unknown-caller entry exists, which addContact checks
		        			// before adding another.
		        			hasUnknownContact = true;
		        		} else if (type == 2) {
		        			whitelistItem.put("contact_picture", new IntPair(bgColor, R.drawable.ic_list_meeting));
		        		}
		        		whitelistItem.put("id", id);
		        		whitelistItem.put("contact_uri", uriString);
		        		whitelistItem.put("display_name", name);
		        		whitelistItem.put("contact_type", String.valueOf(type));
		        		whitelistItem.put("volume_value", volumeValue);
		        		whitelistItem.put("vibrate_value", vibrateValue);
		        		
		        		loadedItems.add(whitelistItem);
		        	} while (whitelistCursor.moveToNext());
				}
    		} catch (Exception e) {
    			e.printStackTrace();
    		} finally {
    			whitelistCursor.close();
    		}
    	}
    }
    
    /**
     * Option 0 adds the unknown-caller entry, 1 opens the contact picker and 2 the group picker.
     * On API 23 and later, if any of the three permissions is missing the action is dropped after
     * starting the permission request.
     */
    protected void addContact (int option) {
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
    		if (getActivity().checkSelfPermission(android.Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED ||
	    			getActivity().checkSelfPermission(android.Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED ||
	    			getActivity().checkSelfPermission(android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                pendingAction = 0;
    			requestMissingPermissions();
	            return;
	        }
    	}
    	int tableCount = dbHelper.countRows("whitelist");
    	// Non-debug builds stop at 3 rows with a purchase prompt; every build stops at 50. For
    	// example 3 rows in a non-debug build show the buy dialog, and 50 rows in a debug build
    	// show the maximum dialog.
    	if (!FeatureFlags.isDebug && tableCount >= 3) {
    		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    		builder.setTitle(getString(R.string.whitelist));
    		builder.setMessage(R.string.whitelist_limit_msg);
    		builder.setCancelable(true)
    		.setPositiveButton(getString(R.string.buy), new BuyListener(this)
    		).setNegativeButton(getString(R.string.no_thanks), new WhitelistDismissListener(this));
    		builder.show();
    		return;
    	}
    	if (tableCount >= 50) {
    		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    		builder.setTitle(getString(R.string.whitelist));
    		builder.setMessage(R.string.whitelist_max_msg);
    		builder.setCancelable(false)
    		.setPositiveButton(getString(R.string.ok), new WhitelistCancelListener(this));
    		builder.show();
    	} else {
        	switch (option) {
        	case 0: // Unknown caller
        		// Relies on the flag from the last load, so only one unknown-caller entry can be
        		// added.
        		if (hasUnknownContact) {
	        		Toast.makeText(getActivity(), getString(R.string.unknown_exist_msg), Toast.LENGTH_SHORT).show();
        		} else {
        			// The unknown entry uses the localized "unknown" string as both name and URI,
        			// with type 0.
        			openWhitelistSettings(getString(R.string.unknown), getString(R.string.unknown), 0, true);
        		}
        		break;
        	case 1: // Contact picker
			Intent pickContact = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
			// Request code 1001 routes the picked contact to onActivityResult.
			startActivityForResult(pickContact, 1001);
        		break;
        	case 2: // Group picker
        		showGroupPicker();
        		break;
        	}
    	}
    }
    
    /**
     * Collects group titles from the contacts provider into a HashSet, so titles shared by several
     * groups appear once and the list order is unspecified. With no groups a toast is shown
     * instead of a dialog.
     */
    private void showGroupPicker() {

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		Cursor groupCursor = ContactHelper.getGroupsCursor(getActivity());
		Set<String> groupNames = new HashSet<String>();

		if (groupCursor != null) {
			try {
				if (groupCursor.moveToFirst()) {
					do {
						String groupName = groupCursor.getString(groupCursor.getColumnIndex(ContactsContract.Groups.TITLE));
						groupNames.add(groupName);
					} while (groupCursor.moveToNext());
				}
				groupCursor.close();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (groupCursor != null)
					groupCursor.close();
			}
		}
		// Copies the set into an array for the dialog; the same array goes to WhitelistAddListener
		// so it can look up the chosen title.
		final String[] groupNamesStr = new String[groupNames.size()];
		int i = 0;
		Iterator itr = groupNames.iterator();
		while (itr.hasNext()) {
			groupNamesStr[i] = (String) itr.next();
			i++;
		}
		if (!groupNames.isEmpty()) {
			// -1 means no item is preselected.
			builder.setSingleChoiceItems(groupNamesStr, -1, new WhitelistAddListener(
				this, groupNamesStr
			));
			builder.setTitle(getString(R.string.group));
			builder.show();
		} else {
			Toast.makeText(getActivity(), getString(R.string.no_group_contact), Toast.LENGTH_SHORT).show();
		}
    }
    
    /**
     * Compares each stored display_name with an exact, case-sensitive equals; on a match it toasts
     * and returns true, and the finally block still closes the cursor.
     */
    boolean hasDuplicateName(String name) {
    	boolean duplicate = false;
    	Cursor whitelistCursor = dbHelper.queryTable("whitelist", false);
    	if (whitelistCursor != null) {
    		try {
		        if (whitelistCursor.moveToFirst()) {
		        	do {
		        		String existingName = whitelistCursor.getString(whitelistCursor.getColumnIndex("display_name"));
		        		if (existingName.equals(name)) {
		        			Toast.makeText(getActivity(), name + " " + getString(R.string.name_exist_dialog_msg), Toast.LENGTH_SHORT).show();
		        			return true;
		        		}
		        	} while (whitelistCursor.moveToNext());
		        }
    		} catch (Exception e) {
    			e.printStackTrace();
    		} finally {
    			whitelistCursor.close();
    		}
    	}
    	return duplicate;
    }
    
    /**
     * Contextual menu for the long-pressed row; both items act on the selected* fields stored by
     * selectItem.
     */
    class ContextActionCallback implements ActionMode.Callback{
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        	
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.edit_discard_context_menu, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // False tells the framework the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        	
            boolean result = false;
            switch(item.getItemId()){
        	case R.id.menu_edit:
                openWhitelistSettings(selectedName, selectedUri, selectedType, false);
                mode.finish();
                result = true;
                break;
        	case R.id.menu_delete:
        		// The mode closes right away; the row is removed later only if the dialog is
        		// confirmed.
        		confirmDelete(selectedId);
        		mode.finish();
        		result = true;
        		break;
            }
            return result;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // When you leave contextual action mode, places your adapter back in its unselected state        
        	adapter.notifyDataSetChanged();
            // Clearing it lets the next long press start a new action mode.
            actionMode = null;
        }
    }
    
	/**
	 * Returns true only when it drew the picture; false leaves SimpleAdapter to bind the text
	 * columns in its default way.
	 */
	@Override
	public boolean setViewValue(final View view, final Object data,
			final String textRepresentation) {

		boolean bound = false;
		if ((view instanceof ImageView) & (data instanceof Bitmap)) {
			ImageView imageView = (ImageView) view;
			Bitmap bitmap = (Bitmap) data;
			imageView.setImageBitmap(bitmap);
			bound = true;
		} else if ((view instanceof ImageView) & (data instanceof IntPair))
		{
			ImageView imageView = (ImageView) view;
			IntPair img = (IntPair) data;
			imageView.setImageResource(img.first);
			imageView.setBackgroundColor(img.second);
			bound = true;
		}
		return bound;
	}
	
	/**
	 * Shown before adding while the whitelist_alert preference is true; the checkbox goes to
	 * WhitelistAlertListener, which handles the dismiss.
	 */
	public void showWhitelistTip() {
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.quicktip_dialog,
				(ViewGroup) getActivity().findViewById(
						R.id.layout_tip));
		TextView helpText = (TextView) layout.findViewById(R.id.text_tip);
		helpText.setText(R.string.whitelist_alert);
		CheckBox showCheckBox = (CheckBox) layout
				.findViewById(R.id.checkbox_show);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(layout);
		builder.setTitle(getString(R.string.whitelist));
		builder.setCancelable(false).setPositiveButton(
				getString(R.string.dismiss_button),
				new WhitelistAlertListener(this, showCheckBox));
		Log.d("DEBUG", "showing tip");
		builder.show();
	}  
	
	/**
	 * With an empty table only a toast is shown; otherwise the rearrange screen opens with
	 * itemType 4 and request code 2, which reloads on return.
	 */
	private void openRearrange() {
		int tableCount = dbHelper.countRows("whitelist");
		if (tableCount == 0) {
			Toast.makeText(getActivity(), getString(R.string.nothing_rearrange), Toast.LENGTH_SHORT).show();
		} else {
			Intent startIntent = new Intent(getActivity(), RearrangeActivity.class);
	        startIntent.putExtra("itemType", 4);
			startActivityForResult(startIntent, 2);
		}
	}
	
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
    	inflater.inflate(R.menu.whitelist_menu, menu);
    }
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
    	switch (item.getItemId()) {
    		case R.id.action_add:
		    	// whitelist_alert defaults to true, so the tip appears until that preference is
		    	// set to false.
		    	SharedPreferences alertPref = getActivity().getSharedPreferences("ACTIVE_PROFILE", Context.MODE_PRIVATE);
		    	if (alertPref.getBoolean("whitelist_alert", true)) {
		    		showWhitelistTip();
		    	} else
		        	showContactTypeDialog();
		    	break;
    		case R.id.action_rearrange:
    			openRearrange();
    			break;
    	}
    	// Reports every item as handled, including ones not matched above.
    	return true;
    }


    /**
     * Nulling dbHelper makes a background load still running see null and return without reading.
     */
    @Override
    public void onDestroy()
    {
        if (displayedItems != null)
        {
        	displayedItems.clear();
        }
        
        if (loadedItems != null)
        {
        	loadedItems.clear();
        }
        
        if (dbHelper != null)
        {
            dbHelper.close();
            dbHelper = null;
        }
        
        super.onDestroy();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Builds the list of the three permissions not yet granted and records labels for those that
     * need a rationale. If any do, a dialog lists them, for example "You need to grant access to
     * Receive SMS, Read Contacts", and passes the list on; otherwise the request goes out directly
     * under permissionRequestCode.
     */
    private void requestMissingPermissions() {
        this.initialMissingPermissions.clear();
        this.deniedPermissions.clear();
        List<String> permissionsList = new ArrayList<String>();
        if (!addIfMissing(permissionsList, android.Manifest.permission.RECEIVE_SMS)) {
            initialMissingPermissions.add("Receive SMS");
        }
        if (!addIfMissing(permissionsList, android.Manifest.permission.READ_CONTACTS)) {
            initialMissingPermissions.add("Read Contacts");
        }
        if (!addIfMissing(permissionsList, android.Manifest.permission.READ_PHONE_STATE)) {
            initialMissingPermissions.add("Read Phone State");
        }
        if (permissionsList.size() > 0) {
            if (initialMissingPermissions.size() > 0) {
                String requiredPermissions = "You need to grant access to " + initialMissingPermissions.get(0);
                for (int i = 1; i < initialMissingPermissions.size(); i++)
                    requiredPermissions = requiredPermissions + ", " + initialMissingPermissions.get(i);
				showPermissionRationale(requiredPermissions, R.string.ok, R.string.cancel, false, permissionsList);
            } else {
                String[] permissions = new String[permissionsList.size()];
                permissions = permissionsList.toArray(permissions);
                requestPermissions(permissions, permissionRequestCode);
            }
        }
    }

    // Adds the permission to the list when it is missing; false when a rationale should be shown for it
    @TargetApi(23)
	private boolean addIfMissing(List<String> permissions, String permission) {
        if (getActivity().checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
			return true;
		} else {
            permissions.add(permission);
            // The framework reports true here after an earlier denial that was not marked "don't
            // ask again".
            if (shouldShowRequestPermissionRationale(permission))
                return false;
        }
		return true;
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case permissionRequestCode:
                // Starts with all three marked granted, so permissions absent from this request
                // count as granted, then overlays the actual results.
                Map<String, Integer> requestedPermissions = new HashMap<String, Integer>();
                requestedPermissions.put(android.Manifest.permission.RECEIVE_SMS, PackageManager.PERMISSION_GRANTED);
                requestedPermissions.put(android.Manifest.permission.READ_CONTACTS, PackageManager.PERMISSION_GRANTED);
                requestedPermissions.put(android.Manifest.permission.READ_PHONE_STATE, PackageManager.PERMISSION_GRANTED);
                for (int i = 0; i < permissions.length; ++i) {
                    requestedPermissions.put(permissions[i], grantResults[i]);
                }
                if (requestedPermissions.get(android.Manifest.permission.RECEIVE_SMS) == PackageManager.PERMISSION_GRANTED
                        && requestedPermissions.get(android.Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED
                        && requestedPermissions.get(android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(getActivity(), R.string.permission_granted, Toast.LENGTH_SHORT).show();
                } else {
                    // Rechecks all three and adds labels of those still needing a rationale to
                    // deniedPermissions.
                    List<String> permissionsList = new ArrayList<String>();
                    if (!addIfMissing(permissionsList, android.Manifest.permission.RECEIVE_SMS)) {
                        deniedPermissions.add("Receive SMS");
                    }
                    if (!addIfMissing(permissionsList, android.Manifest.permission.READ_CONTACTS)) {
                        deniedPermissions.add("Read Contacts");
                    }
                    if (!addIfMissing(permissionsList, android.Manifest.permission.READ_PHONE_STATE)) {
                        deniedPermissions.add("Read Phone State");
                    }
                    // Opens the settings dialog when something is still missing and no permission
                    // needed a rationale before or after, or when a permission needed one both
                    // before and after; otherwise any still-missing permission only gets a toast.
                    if (permissionsList.size() > 0 && deniedPermissions.size() == 0 &&
                            initialMissingPermissions.size() == 0
                            || initialMissingPermissions.contains("Receive SMS") && deniedPermissions.contains("Receive SMS")
                            || initialMissingPermissions.contains("Read Contacts") && deniedPermissions.contains("Read Contacts")
                            || initialMissingPermissions.contains("Read Phone State") && deniedPermissions.contains("Read Phone State")) {
                        showPermissionRationale(getString(R.string.some_permission_not_granted), R.string.goto_settings, R.string.cancel, true, null);
                    } else if (permissionsList.size() > 0) {
                    	Toast.makeText(getActivity(), R.string.some_permission_not_granted, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
    
    @TargetApi(23)
	private void showPermissionRationale(String message, int okBtn, int cancelBtn, final boolean goToSettings,
			final List<String> permissionList) {
		// ProfileDialogClickListener receives whether to open the app settings or request the
		// given permissions; only the positive button is set on the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.permission);
		builder.setMessage(message)
				.setCancelable(true)
				.setPositiveButton(okBtn, new ProfileDialogClickListener(this, goToSettings, permissionList));
		builder.show();
	}
}
