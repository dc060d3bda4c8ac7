/*
 * Lists the stored profiles in a dialog-style list and returns a home-screen shortcut that
 * activates the chosen profile. onCreate opens the DbAdapter, binds the profiles list to a
 * SimpleAdapter that uses this activity as its ViewBinder, fills the list through loadProfiles,
 * and attaches ShortcutItemClickListener. createShortcut looks up the profile's icon, wraps an
 * ActivateProfileActivity intent in launcher shortcut extras, returns it as the result and
 * finishes. onDestroy closes the database that onCreate opened.
 */
package com.zennolin.ProfileScheduler;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ShortcutActivity extends android.support.v7.app.AppCompatActivity
                              implements SimpleAdapter.ViewBinder {

	private ListView listView;
	private SimpleAdapter adapter;
	/**
	 * The adapter holds this same list, so loadProfiles clears and refills it in place rather than
	 * replacing it; each row is a map under the three adapter keys.
	 */
	private ArrayList<Map<String, Object>> profiles;
	
	private DbAdapter database;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.profile_dialog);
        
        profiles = new ArrayList<Map<String, Object>>();
        database = new DbAdapter(this);
        try{
        	database.open();
        }
        catch(SQLException sqle){
        	//TODO: Could not open database
        }
        
        listView = (ListView)findViewById(android.R.id.list);
	    // The keys map to the view ids by position: "profile_icon" to R.id.profile_icon, "profile"
	    // to R.id.text1 and "status_icon" to R.id.profile_status_icon.
	    adapter = new SimpleAdapter(this, profiles, R.layout.profile_crowview, 
	    		new String[] {
	    			"profile_icon", "profile", "status_icon"
	    		}, 
	    		new int[] {
	    			R.id.profile_icon, R.id.text1, R.id.profile_status_icon
	    		});	
	    // SimpleAdapter cannot bind an IntPair by itself, so setViewValue handles the icon button.
	    adapter.setViewBinder(this);
	    listView.setAdapter(adapter);
	    
	    loadProfiles();
    	
    	listView.setOnItemClickListener(new ShortcutItemClickListener(this));
    }
    
    private void loadProfiles(){
    	// Load Profiles
    	Cursor cursor = database.queryTable("profiles", true);
        // Clearing first keeps repeated loads from duplicating rows.
        profiles.clear();
        if(cursor != null){
        	if(cursor.moveToFirst()){
        		do{
        			Map<String, Object> dataRow;
	    		
        			dataRow = new HashMap<String, Object>();
	    		
        			String name = cursor.getString(cursor.getColumnIndex("name"));
	    		
        			int color = cursor.getInt(cursor.getColumnIndex("color"));
        			// A stored color of -1 means none was chosen, so a palette entry is picked
        			// from the row id; for example, _id 7 with 5 palette colors gives index 2, so
        			// a profile keeps the same color on every load.
        			if(color == -1){
        				int profileId = cursor.getInt(
	    							cursor.getColumnIndex("_id")) % 
	    							FeatureFlags.profileColors.length;
	    				color = FeatureFlags.profileColors[profileId];
        			}
	    			int i = cursor.getInt(cursor.getColumnIndex("icon"));
	    			// The icon column stores an index into listIcons, not a resource id.
	    			int icon = FeatureFlags.listIcons[i];
	    		
	    			dataRow.put("profile_icon", new IntPair(color, icon));
	    			dataRow.put("profile", name);
	    			dataRow.put("status_icon", R.drawable.transparent);
	    			
	    			profiles.add(dataRow);
	    		}while(cursor.moveToNext());
        	}
        	cursor.close();
        }
    	// Notifying after the refill makes the list redraw with the new rows.
    	adapter.notifyDataSetChanged();
    	
    	// Outside debug builds, each load ends by showing the purchase dialog.
    	if(!FeatureFlags.isDebug)
    		showPaidVersionDialog();
    }
    
    public void showPaidVersionDialog(){
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(this.getString(R.string.app_name));
		builder.setMessage(R.string.paid_version_only_msg);
		builder.setCancelable(true)
		       .setPositiveButton(this.getString(R.string.buy), 
		    		              new BuyClickListener2(this))
		       .setNegativeButton(this.getString(R.string.no_thanks), 
		    		              new ShortcutDismissListener(this));
		builder.show();
    }
    
    void createShortcut(String profileName){
    	// This default stays in use when no row matches the name or the lookup throws.
    	int icon = FeatureFlags.shortcutIcons[0];
    	
    	Cursor cursor = database.queryProfileByName(profileName);
    	if(cursor != null){
    		try{
    			if(cursor.moveToFirst()){
    				do{
    					// If several rows share the name, the icon of the last row wins.
    					icon = FeatureFlags.shortcutIcons[
    					            cursor.getInt(cursor.getColumnIndex("icon"))];
    				}while(cursor.moveToNext());
    			}
    		}
    		catch(Exception ex){
    			ex.printStackTrace();
    		}
            finally {
            	cursor.close();
            }
    	}
    	
		// This is the intent the shortcut fires later; ActivateProfileActivity receives the
		// profile name in the "profile" extra.
		Intent i = new Intent();
		i.setClass(this, ActivateProfileActivity.class);
		i.putExtra("profile", profileName);
		
		Intent.ShortcutIconResource iconResource = 
				Intent.ShortcutIconResource.fromContext(
						this, 
						icon);
		
		// The result intent carries the launcher shortcut triple: the target intent, the label and
		// the icon resource.
		Intent intent = new Intent();
		intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, i);
		intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, profileName);
		intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
		
		setResult(RESULT_OK, intent);
		finish();
    }
    
	/**
	 * Returning false leaves the binding of that view to SimpleAdapter's default handling, which
	 * covers the text view.
	 */
	@Override
	public boolean setViewValue(View view, Object data, String textRepresentation){
		boolean handled = false; 
	    if((view instanceof ImageView) & (data instanceof Bitmap)) {
	        ImageView iv = (ImageView) view;
	        iv.setImageResource((Integer) data);
	        handled = true;
	    }
	    else if((view instanceof ImageButton) & (data instanceof IntPair)){
	    	ImageButton iv = (ImageButton) view;
	    	IntPair resource = (IntPair)data;
	    	iv.setImageResource(resource.first);
	    	iv.setBackgroundColor(resource.second);
	    	// SRC_IN keeps the icon's shape from its alpha but paints it solid white over the
	    	// profile color.
	    	iv.setColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_IN);
	    	// Making the button non-focusable and non-clickable lets taps reach the list's item
	    	// click listener.
	    	iv.setFocusableInTouchMode(false);
	    	iv.setFocusable(false);
	    	iv.setClickable(false);
	    	handled = true;
	    }
	    
	    return handled;
	}
    
    @Override
	protected void onDestroy(){
		adapter = null;
		if(profiles != null){
			profiles.clear();
			profiles = null;
		}
		if(database != null){
			database.close();
			database = null;
		}
		
		super.onDestroy();
	}
}
