/*
 * Shows the stored scheduling rules as a list and lets the user add, edit, delete and toggle them,
 * keeping SingleUpdater's schedules in step after each change. onCreate opens the DbAdapter, binds
 * a SimpleAdapter to the shared row list and fills it through readRuleFromDB, which rebuilds every
 * row from the rules table plus the ACTIVE_PROFILE and RULE_PREF preferences. Taps change the
 * rules table, then call checkRulePriority and reread the list. New and edited rules go through
 * RuleSettings started for a result, and a RESULT_OK return resets calendar entries and
 * re-registers the calendar and location checks.
 */
package com.zennolin.ProfileScheduler;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Implements ViewBinder so setViewValue can bind Bitmap values to ImageViews; any other value is
 * left to SimpleAdapter's default binding.
 */
public class RuleActivity extends PSTabActivity implements SimpleAdapter.ViewBinder {
	/**
	 * Request codes tell returns apart; only EDIT_REQUEST_CODE has its own branch in
	 * onActivityResult, but every return still rereads the list.
	 */
	private final static int EDIT_REQUEST_CODE = 1;
    private final static int RULE_REARRANGE_CODE = 2;
    private static final int ACTION_EDIT = 0;
    public static boolean bManualToggle = false;
    private ListView mRuleList;
	/**
	 * Row maps that back the adapter; readRuleFromDB clears and refills this same object, so the
	 * adapter keeps seeing it without being rebuilt.
	 */
	private ArrayList<Map<String, Object>> list;
	private DbAdapter db;
	private Button mAddPlusButton;
	private Button mAddRuleButton;
    private SimpleAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState){
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.rule_listview);
	    
	    // Must exist before the adapter is built below, because the adapter holds this reference.
	    list = new ArrayList<Map<String, Object>>();
	 
	    Intent myIntent = getIntent();
	    // When isNew is true, onCreate ends by opening RuleSettings with this identifier.
	    final String identifier = myIntent.getStringExtra("identifier");	
	    final boolean isNew = myIntent.getBooleanExtra("isNew",false);
	    
		db = new DbAdapter(this);
		try {
			db.open();
		} catch (SQLException e) {}

		mAddPlusButton = (Button) findViewById(R.id.addPlusButton);
		mAddRuleButton = (Button) findViewById(R.id.addRuleButton);
		mRuleList = (ListView) findViewById(android.R.id.list);
		
		// Keys pair with view ids by position, so readRuleFromDB must put all seven keys in each
		// row map.
		adapter = new SimpleAdapter(this, list,R.layout.rule_crowview,
				new String[] {"profile","rule_type", "rule_condition1","rule_id","status_icon","profile_color","rule_label"},
				new int[] {R.id.text_profile, R.id.text_rule, R.id.text_condition, R.id.text_id, R.id.rule_toggle_icon,R.id.rule_profile_color, R.id.text_label });
		
		adapter.setViewBinder(this);
		setListAdapter(adapter);
		
		// First fill runs after setListAdapter, so its notifyDataSetChanged reaches the attached
		// adapter.
		readRuleFromDB();
		
		mAddPlusButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				addRule();
			}
		});
		
		mAddRuleButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				addRule();
			}
		});

	    // Long Click Handling - Rule actions (edit / delete)
		mRuleList.setOnItemLongClickListener(
				new AdapterView.OnItemLongClickListener() {
					public boolean onItemLongClick(AdapterView<?> a, View v, int position, long row) {
						// Item index 0 edits the rule; any other index deletes it.
						CharSequence [] items = {getString(R.string.action_edit),getString(R.string.action_delete)};
						Map<String, Object> obj = (Map<String, Object>) a.getItemAtPosition(position);
						final String id = (String) obj.get("rule_id");				
						// The dialog context here is getParent(), while the other dialogs in this
						// class use the activity itself.
						AlertDialog.Builder ruleAction = new AlertDialog.Builder(getParent());
						ruleAction.setTitle(R.string.action_title);	
						ruleAction.setItems(items, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int item) {                     
								// For an existing rule the identifier is the rule id; addRule
								// passes a profile name instead, so what the identifier means
								// depends on isNew.
								if( item == 0 ) editRule(id,false);
								else deleteRule(id);
							}
						});
						ruleAction.show();
						return true;
					}
				});
		
		// Short Click Handling - Toggle Rule 
		mRuleList.setOnItemClickListener(
				new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> a, View v, int position, long row) {
						Map<String, Object> obj = (Map<String, Object>) a.getItemAtPosition(position);
						// rule_id is stored as a String, so toggleRule parses it back to an int.
						String id = (String) obj.get("rule_id");							
						toggleRule(id);
					}
				});

		if(isNew){
			editRule(identifier,isNew);
		}		
	}
	 
	/* deleteRule
	 * id is rule id, delete the rule from db.	 
	 * Also delete any event that has been scheduled.
	 */	
	private void deleteRule(final String id){
		
		// rule_id values come from String.valueOf of an int _id, so this parse succeeds for list
		// rows.
		final int ruleToDelete = Integer.parseInt(id);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.delete_rule_dialog_title));
		builder.setMessage(getString(R.string.confirm_delete_rule_msg))
		  .setCancelable(false)
		  .setPositiveButton(getString(R.string.ok_button), new DialogInterface.OnClickListener() {
		     public void onClick(DialogInterface dialog, int id) {
				// The rule is removed first, then every calendar row tied to it, then the active
				// profile is re-evaluated and the list reread.
				db.deleteRule(ruleToDelete);
				Cursor c = db.queryCalendarByRule(ruleToDelete, false); // delete active calendar event if it has been created.
				if(c!=null){
					if (c.moveToFirst()) {
						do {
							int cal_row_id = c.getInt(c.getColumnIndex("_id"));
							db.deleteCalendar(cal_row_id);
						} while (c.moveToNext());
					}
					c.close();
				}
				SingleUpdater myUpdater = SingleUpdater.getSingleUpdater(getApplicationContext());
				myUpdater.setManualTrigger(false);				
				// Here the second argument is true, while the toggle and edit paths pass false.
				myUpdater.checkRulePriority(true, true);
				readRuleFromDB();
		     }
		  })
		  .setNegativeButton(getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
		     public void onClick(DialogInterface dialog, int id) {}
		  });
		builder.show();			
	}

	/* cleanRuleCalendar
	 * reset calendar table entries of every rule that is not an event rule.
	 */
	private void cleanRuleCalendar(){
		// Rules of type 4 keep their calendar rows; every other rule has its rows removed so the
		// next calendar update recreates them.
		Cursor c = db.queryTable("rules",false);
		if (c != null) {
			if (c.moveToFirst()) {
				do {
					int type = c.getInt(c.getColumnIndex("rule_type"));	
					if(type!=4){
						int id = c.getInt(c.getColumnIndex("_id"));
						deleteCal(id); // delete entry in calendar to force recreate during update.
					}
				} while (c.moveToNext());
			}
			c.close();
		}
			
	}
	
	/* deleteCal
	 * argument: the rule id
	 * search calendar table for rule id
	 * remove all entries with rule id provided.
	 */
	private void deleteCal(int ruleId){
		// Scans the whole calendar table for each rule, so 5 such rules and 40 calendar rows mean
		// 200 row reads.
		Cursor c_cal = db.queryTable("calendar",false);
		if (c_cal != null && c_cal.moveToFirst()) {
			do {
				int cal_rule_id = c_cal.getInt(c_cal.getColumnIndex("cal_rule_id"));	
				if(cal_rule_id==ruleId){
					int cal_id = c_cal.getInt(c_cal.getColumnIndex("_id"));	
					db.deleteCalendar(cal_id);					
				}	
			} while (c_cal.moveToNext());
		}
		c_cal.close();
	}
	
	/* addRule
	 * Exception checks before leaving to edit rule activity.
	 */
	protected void addRule() {		
		int ruleCount = db.countRows("rules");		
		// With the flag false, a count of 3 shows the limit dialog instead of the editor, while a
		// count of 2 continues to the profile check.
		if(!ProfileValues.mProVersion && ruleCount >=3){ // have reach the limitation for rule count. (only for non pro users)
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.rule));
			builder.setMessage(R.string.rule_limit_msg);
			builder.setCancelable(true).setPositiveButton(getString(R.string.buy), new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int id){
					// Opens the store page through ACTION_VIEW.
					Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse("https://market.android.com/details?id=com.zennolin.ProfileSchedulerPlus&feature=search_result"));
					startActivity(browse);		
				}
			})
			.setNegativeButton(getString(R.string.no_thanks),new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
			    	dialog.dismiss();
				}
			});
			builder.show();
			
		}else if(checkProfileCount()){
			final String[] profileNameItems = db.getColumnValues("profiles", "name");
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.select_profile_title);
			// A checked index of -1 preselects nothing; the chosen profile name becomes the
			// identifier for a new rule.
			builder.setSingleChoiceItems(profileNameItems, -1, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int item) {
			    	dialog.dismiss();	 
			        editRule(profileNameItems[item],true);	
			    }
			});
			builder.show();			
		}
	}

	/* editRule
	 * argument: String identifier -- unique identifier to indicate rule
	 *           boolean isNew -- indicates whether this is a new rule. 
	 * start rule edit activity to edit rule settings.
	 */
	private void editRule(String identifier,boolean isNew){
		// Started for a result so a RESULT_OK return triggers the calendar and location reset in
		// onActivityResult.
		Intent i = new Intent(getApplicationContext(), RuleSettings.class);
		i.putExtra("identifier",identifier);	
		i.putExtra("isNew",isNew);	
 		startActivityForResult(i,EDIT_REQUEST_CODE);

	}

	/* toggleRule
	 * Set rule to on / off, then re-check rule priority.
	 */
	private void toggleRule(String id) {
		int ruleId = Integer.parseInt(id);
		// Stays -1 when the cursor is null or empty, so no check is registered, but priority is
		// still re-checked.
		int ruleType = -1;
		Cursor c = db.queryRuleById(ruleId);
		if (c != null) {
			if (c.moveToFirst()) {
				ruleType = c.getInt(c.getColumnIndex("rule_type"));
				int status = c.getInt(c.getColumnIndex("status"));
				// A status of 0 becomes 1, and any other value becomes 0.
				if (status == 0) {
					db.updateIntById("rules", ruleId, "status", 1);
				} else {
					db.updateIntById("rules", ruleId, "status", 0);
				}
			}
			c.close();
		}
		SingleUpdater myUpdater = SingleUpdater.getSingleUpdater(RuleActivity.this);
		if (ruleType == RuleSettings.RULE_CALENDAR) {
			//set a 10 mins calendar check scheduler
			myUpdater.getCalendarUpdate();
			// 600000 ms is the ten-minute interval named in the comment above.
			myUpdater.registerCalendarCheckIntent("CALENDAR_CHECK", 600000);
		} else if (ruleType == RuleSettings.RULE_LOCATION) {
			// Location rules register their check with 5000 in the same argument position.
			myUpdater.registerLocationCheckIntent("LOCATION_UPDATE", 5000);
		}

		myUpdater.setManualTrigger(false);
		myUpdater.checkRulePriority(true, false);
		myUpdater.close();

		readRuleFromDB();
		
	}
	
	/* onActivityResult
	 * handle return value from sub activity. 
	 * the list is refreshed with readRuleFromDB at the end.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK edit return resets schedules; cancelled returns and rearrange returns
        // just reread the list below.
        if (resultCode == RESULT_OK) { 
	        switch (requestCode) { 
	        case EDIT_REQUEST_CODE: 
	
				//reset rule, delete calendar entries, re-generate calendar
				//reset location rule scheduler.
				SingleUpdater myUpdater = SingleUpdater.getSingleUpdater(this);
				// Must run before getCalendarUpdate, so the entries it deletes are regenerated by
				// that update.
				cleanRuleCalendar();
				myUpdater.getCalendarUpdate();	
				myUpdater.updateLocationType();
				myUpdater.registerLocationCheckIntent("LOCATION_UPDATE", 5000);
	
				myUpdater.registerCalendarCheckIntent("CALENDAR_CHECK",600000);	
	
				// check and switch profile if needed
				myUpdater.setManualTrigger(false);
				myUpdater.checkRulePriority(true, false);
				
				myUpdater.close();
	            break; 
	            
	        default:
	        	break;
	        }
        }
        // Runs for every result code, so reordering from RearrangeActivity and cancelled edits are
        // reflected too.
        readRuleFromDB();
	} 

	
	/* readRuleFromDB
	 * read rule table and initialize view.
	 */
	private void readRuleFromDB() {
		Cursor c = db.queryTable("rules",true);
		list.clear();
		// Declared outside the loop, so a row whose profile is not found reuses the previous row's
		// colour index, or 0 for the first row.
		int profileColorIndex =0;

		// Indexed by rule_type, so each stored type must be less than this array's length.
		String[] entries = getResources().getStringArray(R.array.ruleListArray);

		int statusIcon=-1;
		String nextProfileName = "";
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		SharedPreferences profileRulePref = getSharedPreferences("ACTIVE_PROFILE",0);
        SharedPreferences rulePref = getSharedPreferences("RULE_PREF", 0);

        // -1 when nothing is running, so no row matches it.
        int runningRuleId = profileRulePref.getInt("ruleId", -1);
        String activeProfile = profileRulePref.getString("name", "");
        String locationAccuracy = rulePref.getString("accuracy","");
        float fAccuracy = rulePref.getFloat("f_accuracy",0);
        boolean bGpsEnabled = rulePref.getBoolean("gpsEnable",false);
        boolean bNetworkEnabled = rulePref.getBoolean("networkEnable",false);
        long cellId = rulePref.getLong("cell_id", -1);
         
		if (c != null) {
			if (c.moveToFirst()) {
				do {
					Map<String, Object> results = new HashMap<String, Object>();
					String ruleId = String.valueOf(c.getInt(c.getColumnIndex("_id")));
					String profileName = c.getString(c.getColumnIndex("profile"));
					String ruleLabel = c.getString(c.getColumnIndex("label"));
					String condition1 = c.getString(c.getColumnIndex("rule_condition1"));
					String condition2 = c.getString
							(c.getColumnIndex("rule_condition2"));
					
					int ruleType = c.getInt(c.getColumnIndex("rule_type"));					
					String sRuleType = entries[ruleType];

					nextProfileName = c.getString(c.getColumnIndex("next_profile"));
					int status = c.getInt(c.getColumnIndex("status"));

					if(ruleType==7){ // format location string to display.
						Log.d("DEBUG", "CONDITION:"+condition1);
						// Condition text that contains a dot or the coordinate tag is treated as
						// "lat,long"; text before the first colon is dropped, so
						// "location_coordinate:51.5,-0.12" becomes "51.5000,-0.1200".
						if(condition1.contains(".")||condition1.contains("location_coordinate")){
							double dLat=0;
							double dLong=0;
							int index=0;
							if(condition1.contains(":")){
								index = condition1.indexOf(":")+1;
							}
							condition1 = condition1.substring(index);
							try{
								int index1 = condition1.indexOf(",");
								// With no comma after position 0, or a parse failure, both values
								// stay 0 and show as "0.0000,0.0000".
								if(index1>0){
									 dLat = Double.parseDouble(condition1.substring(0,index1));
									 dLong= Double.parseDouble(condition1.substring(index1+1,condition1.length()));
								}
							}catch(Exception e){
								e.printStackTrace();
							}
							DecimalFormat df = new DecimalFormat("0.0000"); 
							condition1=df.format(dLat)+","+df.format(dLong);
							
							// condition 2 is in km
							if(!condition2.equals("")){
								condition2+="km";
							}

							// update location accuracy.
							if(!locationAccuracy.equals("")){
								String sAccuracy = locationAccuracy;
								if(bGpsEnabled){
									sAccuracy = String.valueOf(100.0f);
								}else if(bNetworkEnabled){ // within limits.
									if(fAccuracy>1200){ 
										sAccuracy = String.valueOf(1200.0f);										
									}else if(fAccuracy<150){ 
										sAccuracy = String.valueOf(150.0f);										
									}
								}		

								// Produces, for example, "51.5000,-0.1200 | 2km (1200.0m)".
								condition1 = condition1 +" | "+condition2+" ("+sAccuracy+"m)";
							}
							
						}else{
							// Other location conditions are pipe-separated lists: text after the
							// first colon is kept, and index1 records the last pipe.
							if (!condition1.equals("")){
								int index=0;
								if(condition1.contains(":")){
									index = condition1.indexOf(":")+1;
								}
							
								int index1  =0;
								
								//count number of occurrence
								int i = 0;
								int occurence =0;
								while(i<condition1.length()){
									i = condition1.indexOf("|",i);
									if(i<0){
										break;
									}
									index1=i;
									i++;
									occurence++;
								}
								Log.d("DEBUG", "OCCURENCE:"+String.valueOf(occurence));
								 // With more than two pipes the text is cut at the last pipe, so
								 // "cell:a|b|c|d" has three pipes and becomes "a|b|c...".
								 if(occurence>2){
									condition1 = condition1.substring(index,index1);
									condition1 +="...";
								}else{
									condition1 = condition1.substring(index);
								}
							
								// The stored cell id is appended only when it is not the -1
								// default.
								if(cellId!=-1){
									condition1+=" ("+String.valueOf(cellId)+")";
								}
							}
						}																	
					}else if(ruleType==4){
						
						if(condition1.equals("")){// any event
							condition1 = getString(R.string.any_event);				
						}
												
							
						if(!condition2.equals("")){

							String sTime = "";
							String sDate = "";
							
							boolean b24HourFormat = prefs.getBoolean("twentyFourHrPref",true);

							// condition2 holds "start,end" in epoch milliseconds; a non-numeric
							// part throws NumberFormatException here, and a missing comma leaves
							// time and date empty.
							int index = condition2.indexOf(",");
							if(index>0){
								long startTime=Long.parseLong(condition2.substring(0,index));
								long endTime=Long.parseLong(condition2.substring(index+1,condition2.length()));								
								
								Calendar startCalendar = Calendar.getInstance();
								Calendar endCalendar = Calendar.getInstance();
								
				 				startCalendar.setTimeInMillis(startTime);
				 				endCalendar.setTimeInMillis(endTime);
				 							
				 			   // format to 12 hour/ 24 hour.
				 			   String timeFormat; 	   	  	   
				 			   // twentyFourHrPref defaults to true; otherwise times use the
				 			   // 12-hour "hh:mma" pattern.
				 			   if(b24HourFormat){
				 				   timeFormat = "HH:mm";				 					   
				 				   SimpleDateFormat sdf = new SimpleDateFormat(timeFormat);
								   sTime = sdf.format(startCalendar.getTime()) +" - "+ sdf.format(endCalendar.getTime());				   
				 			   }else{
				 				   timeFormat = "hh:mma";				 				   
				 				   SimpleDateFormat sdf = new SimpleDateFormat(timeFormat);
								   sTime = sdf.format(startCalendar.getTime()) +" - "+ sdf.format(endCalendar.getTime());				   					 				  
				 			   }
				 			     
							   DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);
							   // The date shown is taken from the start time only, in the default
							   // locale's MEDIUM style.
							   sDate = df.format(startCalendar.getTime());
							}
							// Produces "'label' | start - end | date", or "'label' |  | " when
							// condition2 had no comma.
							condition1="'"+condition1+"' | "+ sTime +" | "+sDate;				   
						}else{
							condition1="'"+condition1+"'";					
						}											
					} else if (ruleType == 6) {
						// "*_ANY_*" is a sentinel for any network rather than a real name.
						if (condition1.equals("*_ANY_*")) {
							condition1 = getString(R.string.any_wifi);
						} else {
							condition1 = getString(R.string.wifi_condition_connected_to)+" "+condition1;
						}
					} else if (ruleType == 5) {
						if (condition1.equals("*_ANY_*")) {
							condition1 = getString(R.string.any_bluetooth);
						} else if (condition1.equals("*_ON_*")) {
							condition1 = getString(R.string.bluetooth_condition_on);
						} else {
							condition1 = getString(R.string.bluetooth_condition_connected_to)+" '"+condition1+"'";
						}
					} 		

					if (nextProfileName.equals("")) {
						nextProfileName = getString(R.string.normal);
						// An empty next_profile is written back to the database as the localized
						// "normal" string, so later reads see that text.
						db.updateRuleField(c.getInt(c.getColumnIndex("_id")), "next_profile", nextProfileName);
					}
			
					// Sentinel targets are resolved to the actual profile name from
					// ACTIVE_PROFILE; if that name is empty, nothing is appended to the type text.
					if (nextProfileName.equals(getString(R.string.last_manual_trigger))) {

						SharedPreferences activeProfilePref = getSharedPreferences("ACTIVE_PROFILE", 0);
						nextProfileName = activeProfilePref.getString("manual_profile", "");
						if(!nextProfileName.equals("")){
							nextProfileName = " | ("+nextProfileName+")";
						}

					} else if (nextProfileName.equals(getString(R.string.previous_profile))) {

						SharedPreferences activeProfilePref = getSharedPreferences("ACTIVE_PROFILE", 0);
						nextProfileName = activeProfilePref.getString("prevProfile", "");
						if(!nextProfileName.equals("")){
							nextProfileName = " | ("+nextProfileName+")";
						}
					} else {
						nextProfileName = " | "+nextProfileName;
					}

					// Gives type text such as "<type> | Silent".
					sRuleType += nextProfileName;
					Cursor profileCursor = db.queryProfileByName(profileName);
					if(profileCursor != null){
						if (profileCursor.moveToFirst()) {
							// The colour is picked by profile _id modulo the palette size, so id 7
							// with 5 colours gives index 2.
							profileColorIndex = profileCursor.getInt(profileCursor.getColumnIndex("_id"))%ProfileValues.colorArray.length;
						}
						profileCursor.close();
					}
					// display color
					int profileColor = ProfileValues.colorArray[profileColorIndex];
					

					// display icon 
					if(runningRuleId == c.getInt(c.getColumnIndex("_id")) && status == 1){
						statusIcon = R.drawable.scheduler_toggle_on; // current profile
					}else if (status == 1) {
						statusIcon = R.drawable.scheduler_toggle_scheduled; // not current, but scheduled.
					} else {
						statusIcon = R.drawable.scheduler_toggle_off; // off
					}
					
					if (!activeProfile.equals(profileName) && status == 1) { // on, not active at the moment.
						statusIcon = R.drawable.scheduler_toggle_scheduled;
					}
					
					if(!prefs.getBoolean("enableRulePref", true) && status == 1){
						statusIcon = R.drawable.scheduler_toggle_dim; // scheduled, but not enabled.
					}
					
					results.put("rule_id", ruleId);
					results.put("profile", profileName);
					results.put("rule_type", sRuleType);
					results.put("rule_label", ruleLabel);
					results.put("rule_condition1", condition1);
					results.put("status_icon", statusIcon);
					results.put("profile_color",profileColor);
					list.add(results);

				} while (c.moveToNext());
			}
			c.close();
		}
		
		// The list was refilled in place, so this notification is all the adapter needs.
		adapter.notifyDataSetChanged();
	}
	
	/* checkProfileCount
	 * Before starting edit rule, make sure user has at least one profile.
	 */
	public boolean checkProfileCount(){
		// Returns true when at least one profile exists; otherwise it shows a dialog whose OK
		// button opens ProfileActivity and finishes this activity.
		boolean bPreCheckPass = true;
		int getRowCount = db.countRows("profiles");
		if (getRowCount == 0) {
			bPreCheckPass= false;
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.addRuleButtonLabel));		
			builder.setMessage(getString(R.string.add_new_profile_dialog_msg))
			  .setCancelable(false)
			  .setPositiveButton(getString(R.string.ok_button), new DialogInterface.OnClickListener() {

			     public void onClick(DialogInterface dialog, int id) {
			    	Intent i = new Intent(getApplicationContext(), ProfileActivity.class); 
			    	startActivity(i);
			    	finish();
					}
			  })
			  .setNegativeButton(getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
			     public void onClick(DialogInterface dialog, int id) {
						}});
			builder.show();	
		} 
		
		return bPreCheckPass;
	}
	
    /* showArrangeActivity
     * prompt user to rearrange rules.
     */
    private void showArrangeActivity() {
    	// Rearranging needs at least one rule; itemType 2 is passed to RearrangeActivity.
    	if (db.countRows("rules") == 0) {
    		Toast.makeText(getApplicationContext(), getString(R.string.nothing_rearrange), Toast.LENGTH_SHORT).show();
    	} else {
			Intent i = new Intent(getApplicationContext(),RearrangeActivity.class);
			i.putExtra("itemType", 2);
			startActivityForResult(i,RULE_REARRANGE_CODE);
    	}
    }

	@Override
	public boolean setViewValue (View view, Object data, String
		stringRepresetation){
		 boolean didBind = false;
		 // Integer values such as status_icon fail this test and go to SimpleAdapter's default
		 // binding, which sets the image resource for an ImageView.
		 if(view instanceof ImageView & data instanceof Bitmap) {
			 ImageView iv = (ImageView) view;
			 iv.setImageBitmap((Bitmap) data);
			 didBind = true;
		 }
		 return didBind;
	}
 
	@Override
	protected void onDestroy(){
		// Drops view and list references and closes the database; callbacks run after this would
		// find db null.
		adapter = null;
		if(list!=null){
			list.clear();
			list = null;
		}
		mRuleList = null;
		mAddRuleButton=null;
		mAddPlusButton = null;
		if(db!=null){
			db.close();
			db = null;
		}		
		super.onDestroy();
	}

	@Override
	protected void onResume(){
		super.onResume();
		SharedPreferences activeProfilePref = getSharedPreferences("ACTIVE_PROFILE", 0);
		// The preference defaults to true, so the first resume rereads the list. Both flags are
		// cleared before rereading, so later resumes skip the work until something sets a flag
		// again.
		if(activeProfilePref.getBoolean("refresh_rule", true) || ProfileValues.mRefreshRule){
			SharedPreferences.Editor editor = activeProfilePref.edit();
        	editor.putBoolean("refresh_rule", false);
        	editor.commit();
        	ProfileValues.mRefreshRule = false;
			readRuleFromDB();	
		}
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Ids 1 to 5 are consumed here, and any other id goes to the superclass.
        switch (item.getItemId()) {
		case 1:
			showOptions();
			break;
		case 2:
			showWhitelist();
			break;
		case 3:
			showArrangeActivity();
			break;
        case 4:
        	showHelp();
        	break;
        case 5:
        	showAppWall();
        	break;
        default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }


}
