/*
 * Evaluates the labelled rule conditions stored in the database against the device's current
 * state, and sets an alarm for the next calendar-event boundary. A condition label groups several
 * rule rows. evaluateRules sends each row's type through checkRuleType to a per-type checker and
 * ANDs the results, inverting a row first when it asks for that. Most checkers read the rows again
 * by type and label and compare them with state cached in the "RULE_PREF" preferences or read from
 * system services. Calendar rules work in three steps: reloadCalendarRules fills calendarEvents
 * and writes each rule's next window back to the database, scheduleNextCalendarEvent picks the
 * nearest boundary from that list, and checkCalendar later reads the stored window. After release
 * the instance holds no database adapter and no event list, so it can't be used again.
 */
package com.zennolin.ProfileScheduler;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

/**
 * One instance keeps one database adapter open for its whole life. inCalendarWindow is instance
 * state that every evaluateRules call resets, so overlapping evaluations on one instance share it.
 */
public class RuleManager {
	private Context context;
	/**
	 * Exists only while updateCalendar runs, which creates it and nulls it at the end;
	 * findNextEventInstance reads and replaces its fields, so it may be called only from inside
	 * updateCalendar.
	 */
	private ScheduleTime pendingEvent;
	/**
	 * Set by checkCalendar when now falls inside a stored window, and cleared at the start of each
	 * evaluateRules call, which reports 3 instead of 0 when it is set.
	 */
	private boolean inCalendarWindow = false;	
    /**
     * Static, so all instances share it; each constructor assigns it again from
     * DebugLogger.getInstance.
     */
    private static DebugLogger logger;
    /**
     * Holds the earliest upcoming instance for each active calendar rule. reloadCalendarRules
     * rebuilds it, scheduleNextCalendarEvent reads it, and release sets it to null.
     */
    private ArrayList<ScheduleTime> calendarEvents;
    /**
     * Mode 0 is Context.MODE_PRIVATE. It caches device state that these checks read, such as
     * screen_state, connectedBTDevice, orientation, the location keys and dockStatus.
     */
    private SharedPreferences prefs;
    private DbAdapter ruleDb;
    
	@Override
	public Object clone() throws CloneNotSupportedException {
	    throw new CloneNotSupportedException(); 
	}
	
	public RuleManager(Context context) {
		this.context = context;
		calendarEvents = new ArrayList<ScheduleTime>();
		prefs = this.context.getSharedPreferences("RULE_PREF", 0);
		inCalendarWindow = false;
		
		logger = DebugLogger.getInstance(context);
		ruleDb = new DbAdapter(this.context);
		
	    // An SQLException from open is caught and ignored, so the constructor never fails because
	    // of the database.
	    try {
	    	ruleDb.open();        	
		} catch (SQLException e) {
		
		}
	}	
	
	// returns 0 when matched, 1 when not matched, 2 when there is no condition,
	// 3 when matched inside a calendar window
	public int evaluateRules(String type, String ruleCondition) {
		// Cleared first so that a calendar match from an earlier call can't turn this call's
		// result into 3; only checkCalendar sets it again.
		inCalendarWindow = false;
		// Each row of "rules" with this label is one sub-condition. A null cursor skips evaluation
		// and leaves the result at 1.
		Cursor ruleCursor = ruleDb.queryByColumn("rules","label",ruleCondition); 				
		int ruleSet = 1;		
		
		if(ruleCursor != null)
		{
			// A label with no rows yields 2 rather than a match or a miss.
			if(ruleCursor.getCount() == 0){
				ruleSet = 2;					
				Log.d("RuleManager","No rule condition");
			}else if(ruleCursor.moveToFirst()){				
				int ruleType;
				int notLogic;
				boolean result = true, toggle;
				
				do{					
					ruleType = ruleCursor.getInt(ruleCursor.getColumnIndex("rule_type"));

					notLogic = ruleCursor.getInt(ruleCursor.getColumnIndex("not_logic"));
					toggle = false;
					
					// Only the value 1 inverts the row; any other value leaves the checker's
					// result as it is.
					if(notLogic == 1){
						toggle = true;
					}
					
					// Each row is checked even after an earlier row has failed, so side effects
					// still happen: checkLocation writes rule_condition2 and checkCalendar sets
					// inCalendarWindow.
					boolean status = checkRuleType(ruleType, type, ruleCondition);
					
					if(toggle){
						status = !status;
						Log.d("RuleManager","Not Condition, toggle result");
					}
					
					// Example: a headset row that matches and a wifi row with not_logic 1 whose
					// SSID matches give true & !true = false, so 1 is returned.
					result = result & status; 
										
					if(result == false){
						Log.d("RuleManager", "Rule condition not matched");
					}else{
						Log.d("RuleManager", "Rule condition matched");
					}
		
				}while (ruleCursor.moveToNext());
				
				// Example: every row matches and one of them is a calendar row inside its window,
				// so ruleSet moves from 0 to 3.
				if(result){
					ruleSet = 0;
					
					// only when the result is true, we check the calendar
					if(inCalendarWindow){
						ruleSet = 3;
					}

					Log.d("RuleManager","Rule condition matched");	
				}				
			}
		
			ruleCursor.close();
		}
		
		return ruleSet; 
	}
	
	/**
	 * Maps a numeric rule type to its checker, and unknown types give false. For the headset, plug
	 * and dock cases the live state is worked out here and then handed to checkDbFlag. The type
	 * argument is passed only to checkWifi.
	 */
	public boolean checkRuleType(int ruleType, String type, String condition) {
		boolean status = false;
		
		switch(ruleType){
		 case 5: // calendar
			status = checkCalendar(condition);
			break;
		 case 7: // wifi ssid
			status = checkWifi(type, condition);
			break;
		 case 1: // wired headset
			AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			if(am.isWiredHeadsetOn())
			{
				status = checkWiredHeadset(true, condition);
				
			}else{				
				status = checkWiredHeadset(false, condition);				
			}
			break;
		 case 2: // battery plug

 			// Registering a null receiver for the sticky ACTION_BATTERY_CHANGED broadcast returns
 			// the last battery intent without subscribing to updates.
 			IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
 		    Intent batteryStatus = context.getApplicationContext().registerReceiver(null, ifilter);
 		    // EXTRA_PLUGGED is 0 when the device runs on battery and nonzero for a power source.
 		    // The -1 default means the extra is missing, and then status stays false.
 		    int chargePlug = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
 		    
 		    if(chargePlug == -1){
 		    	// plug state unavailable
 		    }else{
	 		    if(chargePlug == 0){
					status = checkBatteryPlugged(false, condition);
	 		    }else{
	 		    	// Any nonzero plug type, whether AC, USB or wireless, counts as plugged.
	 		    	status = checkBatteryPlugged(true, condition);
	 		    }
 		    }
						
			break;			
		 case 4: // battery level
			 
			// The level comes from the cached preference, not from the battery intent; it defaults
			// to 100 when nothing is stored and is widened to double for the range test.
			SharedPreferences rulePrefs = context.getSharedPreferences("RULE_PREF", 0);
			double level = rulePrefs.getInt("current_battery_level", 100);
			status = checkBatteryLevel(level, condition);
			break;
		case 8: // location
			status = checkLocation(condition);
		    break;
		case 6: // bluetooth
			status = checkBluetooth(condition);
		    break;
		
		case 3: // car dock
			// The dock state comes from the value cached by saveDockStatus, which defaults to 0
			// (undocked), so a car-dock row matches only once the car state has been saved.
			int dockStatus = getDockStatus();
			if(dockStatus == Intent.EXTRA_DOCK_STATE_CAR)
			{
				status = checkDockState(true, condition);
				
			}else{
				
				status = checkDockState(false, condition);				
			}
			break;
			
		case 9: // desk dock
			// Reads the same cached dock value as the car-dock case and compares it with the desk
			// state instead.
			int deskDockStatus = getDockStatus();
			if(deskDockStatus == Intent.EXTRA_DOCK_STATE_DESK)
			{
				status = checkDeskDock(true, condition);
			}else{
				status = checkDeskDock(false, condition);				
			}
			break;
		case 11: // repeating window
			status = checkRepeatingWindow(condition);
			break;
		case 12: // screen state
			status = checkScreenState(condition);
			break;
		case 10: // orientation
			status = checkOrientation(condition);
			break;
		default:
			status = false;
			break;
		}			
		
		return status;
	}
	
	
	/**
	 * Matches when at least one type 1 row exists for the label and a headset is connected; the
	 * row's stored values are never read.
	 */
	public boolean checkWiredHeadset(boolean connected, String condition) {
		return checkDbFlag(1, condition, connected);
	}
	
	public boolean checkBatteryPlugged(boolean plugOn, String condition) {
		return checkDbFlag(2, condition, plugOn);
	}
	
	public boolean checkDockState(boolean pluggedIn, String condition) {
		return checkDbFlag(3, condition, pluggedIn);
	}
	
	/**
	 * Uses rule type 9 with the same existence-plus-live-state test as the car dock.
	 */
	public boolean checkDeskDock(boolean pluggedIn, String condition) {
		return checkDbFlag(9, condition, pluggedIn);
	}
	
	/**
	 * Only the first row is used. Its rule_condition1 of "1" requires the screen on, "0" requires
	 * it off, and any other value never matches.
	 */
	public boolean checkScreenState(String condition) {
		boolean status = false;
		Cursor ruleValues = ruleDb.queryRulesByTypeAndLabel(12, condition);
		// Defaults to on when no screen state has been cached yet.
		boolean screenOn = prefs.getBoolean("screen_state", true);
		
		if (ruleValues != null)
		{
			try {
				if (ruleValues.moveToFirst()) {
					// screen on/off 
					String screenStr = ruleValues.getString(ruleValues.getColumnIndex("rule_condition1"));
					
					if(screenStr.equals("1") && screenOn)
					{
						status = true;
					}
					else if(screenStr.equals("0") && !screenOn)
				    {
						status = true;
				    }
				}
			} catch (Exception ignored) {
				
			} finally {
				ruleValues.close();
			}

		}
            
		return status;
	}	
	
	/**
	 * Returns true at the first row whose percent range contains the level. A parse error is
	 * caught and ends the scan with false.
	 */
	private boolean checkBatteryLevel(double currentVal, String condition){
		boolean status = false;
		Cursor ruleValues = ruleDb.queryRulesByTypeAndLabel(4, condition);
		
		if (ruleValues != null)
		{
			try {
				if (ruleValues.moveToFirst()) {
					int start = 0, end = 0;
		            do {
						// range stored as "<start>% - <end>%"
		                String alertStr = ruleValues.getString(ruleValues.getColumnIndex("rule_condition1"));
			            // Trace for "20% - 80%": toIndex is 2, start parses "20", and the end is
			            // taken from index 6 to one before the trailing "%", which gives "80".
			            int toIndex = alertStr.indexOf("% - ");
			            
			            if(toIndex > 0){
			            	start = Integer.parseInt(alertStr.substring(0, toIndex));
			                end = Integer.parseInt(alertStr.substring(toIndex + 4, alertStr.length() -1));
			            }   				

			            
			            // Both bounds are inclusive, so with 20 to 80 the levels 20 and 80 match
			            // and 81 does not.
			            boolean matched = currentVal >= start && currentVal <= end;
			            
			            if(matched){
			            	status = true;
			            	break;
			            }
		            }while (ruleValues.moveToNext());
				}
			} catch (Exception ignored) {
				
			} finally {
				ruleValues.close();
			}

		}
            
        return status;     	
	}
	
	/**
	 * The wildcard "*_ANY_*" matches whenever any device name is cached, and "*_ON_*" matches
	 * whenever the adapter is enabled. While the adapter is off no row can match.
	 */
	private boolean checkBluetooth(String condition) {
		boolean status = false;
    	Cursor ruleValues = ruleDb.queryRulesByTypeAndLabel(6, condition);
    	// An empty string means no connected device is cached, which stops "*_ANY_*" from
    	// matching.
    	String connectedDevice = prefs.getString("connectedBTDevice","");
    	
    	if (ruleValues != null)
		{
			try {
				if (ruleValues.moveToFirst()) {
		            do {
		            	String deviceName = ruleValues.getString(ruleValues.getColumnIndex("rule_condition1"));
		            	
		            	// getDefaultAdapter returns null on hardware without Bluetooth; the
		            	// resulting exception is caught and the method returns false.
		            	BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
		            	
		            	if(btAdapter.isEnabled())
		            	{
		            		//true for any or on mode
			            	if(connectedDevice.equals(deviceName) || (deviceName.equals("*_ANY_*") && connectedDevice.length() > 0)) {
			            		status = true;
			                    break;
			            	}else if(deviceName.equals("*_ON_*")){
			            		status = true;
			                    break;
			            	}			            
		            	}
		            }while (ruleValues.moveToNext());
				}
			} catch (Exception ignored) {
				
			} finally {
				ruleValues.close();
			}

		}
            
        return status;    
	}
	    
    /**
     * Returns true at the first row whose SSID matches, or whose wildcard applies, while Wi-Fi is
     * enabled. The type argument is not used.
     */
    private boolean checkWifi(String type, String condition) {
    	boolean status = false;
    	Cursor ruleValues = ruleDb.queryRulesByTypeAndLabel(7, condition);
    	
    	if (ruleValues != null)
		{
			try {
				if (ruleValues.moveToFirst()) {
		            do {
		            	String ssid = ruleValues.getString(ruleValues.getColumnIndex("rule_condition1"));
		            	WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		            	
		            	if(wifiManager.isWifiEnabled())
		            	{
		            		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		            		String name = wifiInfo.getSSID();
		            		//true for any or on mode
		            		Log.d("RuleManager","WIFI SSID - " + name + " & " + ssid);
		            		
			            	// A stored SSID matches when it equals the reported name or that name
			            	// wrapped in double quotes. "*_ANY_*" needs a non-empty reported name,
			            	// and "*_ON_*" needs only Wi-Fi to be enabled.
			            	if(ssid.equals("\"" + name + "\"") || ssid.equals(name) || (ssid.equals("*_ANY_*") && !name.equals(""))) {
			            		Log.d("RuleManager","WIFI SSID - " + name);
			            		logger.writeLog("RuleManager: WIFI SSID - " + name, true);
			            		status = true;
			                    break;
			            	}else if(ssid.equals("*_ON_*")){
			            		status = true;
			                    break;
			            	}			            
		            	}
		            }while (ruleValues.moveToNext());
				}
			} catch (Exception ignored) {
				
			} finally {
				ruleValues.close();
			}

		}
            
        return status;    
    }
    
    /**
     * Each row stores a duration index, a repeat index and a start time in milliseconds. Both
     * indexes select minute values from resource arrays, and a bad index or number throws and ends
     * the scan with false.
     */
    private boolean checkRepeatingWindow(String condition) {    	
    	boolean status = false;
    	Cursor ruleValues = ruleDb.queryRulesByTypeAndLabel(11, condition);

        Calendar endTime = Calendar.getInstance();
        Calendar lastStart = Calendar.getInstance();
        
        String[] duration = context.getResources().getStringArray(R.array.on_for_value);
        String[] repeat = context.getResources().getStringArray(R.array.repeat_every_value);
        
        if(ruleValues != null){
			try {
				if (ruleValues.moveToFirst()) {
		            do {
		            	String duration_index = ruleValues.getString(ruleValues.getColumnIndex("rule_condition1"));
		            	String repeat_index = ruleValues.getString(ruleValues.getColumnIndex("rule_condition2"));
		            	String start = ruleValues.getString(ruleValues.getColumnIndex("rule_condition3"));
		            	
		            	int duration_i = Integer.parseInt(duration_index);
		            	int repeat_i = Integer.parseInt(repeat[Integer.parseInt(repeat_index)]);
		            	int duration_min  = Integer.parseInt(duration[duration_i]);
		            	
		            	//get the last start time, and add duration
		            	// deduct the repeat time from start
		            	// then check whether the current time between (start + duration)
		            	
		            	long time = Long.parseLong(start) - (repeat_i * 60 * 1000);
		            	
		            	// Example: with start S, a repeat of 60 and a duration of 15 minutes, the
		            	// window runs from S minus 60 minutes to S minus 45 minutes.
		            	endTime.setTimeInMillis(time);
		            	endTime.add(Calendar.MINUTE, duration_min);		            	
		            	lastStart.setTimeInMillis(time);
		            		
	    				logger.writeLog("RuleManager: last Start - " + lastStart.getTime().toString(), true);
	    				logger.writeLog("RuleManager: Duration - " + endTime.getTime().toString(), true);

		            	
		            	// The first row whose window contains now stops the scan with true.
		            	if(ProfileUtils.isNowBetween(lastStart, endTime)){
		            		status = true;
		            		break;
		            	}
		            } while (ruleValues.moveToNext());
				}
			} catch (Exception ignored) {
				
			} finally {
				ruleValues.close();
			}
		}
        
    	return status;
    }
    
	/**
	 * Tests each location row of the label against the cached position or cell id and stops at the
	 * first match. Coordinate rows also write their current distance back to the rule. Rows can
	 * hold a stored-location reference, a "lat,lon" pair or a list of cell ids.
	 */
	private boolean checkLocation(String condition) 
	{
		Log.d("DEBUG", "check location");
		
		boolean status = false, useGps = false, useNetwork = false;
    	Cursor ruleValues = ruleDb.queryRulesByTypeAndLabel(8, condition);

	    // In meters. Starting at 1000 km means any coordinate row closer than that is tested, and
	    // after that a row is tested only when it is nearer than every earlier coordinate row.
	    double minDistance = 1000000, distance = 0;
	    double currentLat = 0, currentLon = 0;
	    double lat = 0, lon = 0;
	    float accuracy = prefs.getFloat("f_accuracy", -1);
		// The stored values are degrees times 1e6 and are divided back further down. The default
		// -1 means nothing has been stored.
		double currentLatitude = prefs.getLong("latitude", -1);
		double currentLongitude = prefs.getLong("longitude", -1);
		
		useGps = prefs.getBoolean("gpsEnable", false);
		useNetwork = prefs.getBoolean("networkEnable", false);
		
		long cellSignal = prefs.getLong("cell_id", -1);
		
        // Needs at least one cached latitude, longitude or cell id; otherwise the method returns
        // false without looking at the rows.
        if(currentLatitude != -1 || currentLongitude != -1 || cellSignal != -1){
    		
        	// only for 2 decimal place
            DecimalFormat df = new DecimalFormat("0.00");
    		int index = 0;
    		int prefix = 0;
    		
    		String distanceStr = "";
    		
        	if(ruleValues != null)
            {
    			try {
    				if (ruleValues.moveToFirst()) {		            
    		            do {
    		            	int id = ruleValues.getInt(ruleValues.getColumnIndex("_id"));
    		            	
    		            	String coordinate = ruleValues.getString(ruleValues.getColumnIndex("rule_condition1"));
    		            	
    		            	// for location_store
    		            	prefix = 0;
    		            	// A "location_store:<key>" value is replaced by the stored entry: type
    		            	// 1000 becomes "location_coordinate:" plus its list, any other type becomes
    		            	// "cell_id:" plus its location list.
    		            	if(coordinate.contains(":"))
    		            		prefix = coordinate.indexOf(":") + 1;    			                	
    		            	
    		            	// Example: "location_store:Home" gives prefix 15, so the stored
    		            	// location named "Home" is looked up.
    		            	if(coordinate.contains("location_store"))
    		            	{
    		            		Cursor cursor = ruleDb.queryLocationByName(coordinate.substring(prefix));
    		            		
    		            		if(cursor != null)
    		            		{
    		            			try {
    			          	            if(cursor.moveToFirst())
    			          	            {
    			          	            	String location_list = cursor.getString(cursor.getColumnIndex("location_list"));
    			          	            	
    			          	            	if(cursor.getInt(cursor.getColumnIndex("location_type")) == 1000)
    			          	            		coordinate = "location_coordinate:" + location_list;
    			          	            	else
    			          	            		coordinate = "cell_id:" + location_list;
    			          	        	}	
    		            			} catch (Exception ignored) {
    		            				
    		            			}finally {
    		            				cursor.close();
    		            			}	
    		            		}
    		            	}
    		            	
    		            	// check for coordinate
    		            	if(coordinate.contains(".") || coordinate.contains("location_coordinate")){    		            		    			                	
    		            		prefix = 0;
    		            		
    		            		if(coordinate.contains(":"))
    		            			prefix = coordinate.indexOf(":") + 1;    			                	
    		            		
    		    		    	//get required cell/coordinate
    		            		coordinate = coordinate.substring(prefix);
    		            		
    	    					try {		            						
    		                    	if(!coordinate.equals("")){		            							
    		                    		index = coordinate.indexOf(",");
    		                			if(index > 0){		            				
    			            				lat = Double.parseDouble(coordinate.substring(0, index));
    			            				lon = Double.parseDouble(coordinate.substring(index + 1, coordinate.length()));
    		                			}
    		                    	}
    					        }catch(Exception ex){
    					        	ex.printStackTrace();
    					        	Log.e("ERROR","Error occured getting coordinate from intent");
    		            		}
    	    					
    	    					// check for distance
    		    				currentLat = ((double)currentLatitude/1e6);
    		    				currentLon = ((double)currentLongitude/1e6);
    		    				
    		    				// distance in meter
    		    				distance = ProfileUtils.distanceMeters(lat, lon, currentLat, currentLon);
    		    				
    		    				// only change to km when accuracy greater than 0
    		    				if(accuracy > 0)
    		    					distanceStr = df.format(distance/1000);
    		    				else
    		    					distanceStr = "";
    		    					
    		    				// Written for every coordinate row before the match test, so the
    		    				// stored distance always reflects the latest check, matched or
    		    				// not.
    		    				this.ruleDb.updateRuleField(id, "rule_condition2", distanceStr);
    		    				
    		    				if(distance < minDistance)
    			    			{
    			    					// threshold depends on the selected location source
    			    					if(useGps || useNetwork){
    			    						float diffAccuracy = 100;
    			    								
    				    					if(useGps)
    				    					{
    				    						int selectedGpsIndex = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("gpsThresholdPref", "0"));
    				    						
    				    						// Index 0 gives 100 m; any other index takes that
    				    						// entry of FeatureFlags.updateIntervals as the
    				    						// distance limit.
    				    						diffAccuracy = (selectedGpsIndex == 0) ? 100 : (float) FeatureFlags.updateIntervals[selectedGpsIndex];
    				    					}else{
    				    						// limit to between 150m to 1.2km
    				    						if(accuracy > 1200){
    				    							diffAccuracy = 1200;
    				    						}else if(accuracy < 150){
    				    							// if lower than 150m
    				    							diffAccuracy = 150;
    				    						}else{
    				    							diffAccuracy = accuracy;
    				    						}
    				    					}
    			    					
    					    				if(distance <= diffAccuracy){
    					    					status = true;
    					    				}
    			    				}
    			    				
    			    				// Updated whether or not the row matched, so a later row must
    			    				// be nearer than this one to be tested at all.
    			    				minDistance = distance;
    			    			}	
    		    			}else{
    		    				// check for cell id
    		    				if(!coordinate.equals("")){
    		    					prefix = 0;
    		    					
    		    					if(coordinate.contains(":"))
    		    						prefix = coordinate.indexOf(":") + 1;
    		    					
    		    					// cell ids are separated by '|'
    		    					String[] cellIds = coordinate.substring(prefix).split("[|]");
    		    					
    		    					for(String cellId : cellIds){
    		    						if(cellId.equals(String.valueOf(cellSignal))){
    		    							Log.d("DEBUG", "cell id match!!!");
    		    							status = true;
    		    							break;
    		    						}
    		    					}
    		    				}
    		    			}
    		            	
    		            	if(status)
    		            		break;
    		            } while (ruleValues.moveToNext());
    				}
    			} catch (Exception ignored) {
    				
    			} finally {
    				ruleValues.close();
    			}
            }
    	}
                
		return status;
	}
	
	/**
	 * Reads only the first row's rule_condition2, the "start,end" window in milliseconds that
	 * updateCalendar stored; an empty string means no upcoming event was found.
	 */
	private boolean checkCalendar(String condition) {
		boolean status = false;
		Cursor ruleValues = ruleDb.queryRulesByTypeAndLabel(5, condition);
		
		if (ruleValues != null)
		{
			try {
				if (ruleValues.moveToFirst()) {
					String ranges = ruleValues.getString(ruleValues.getColumnIndex("rule_condition2"));
					if(isInTimeRange(ranges)){
						inCalendarWindow = true;
						status = true;
						
						Log.d("RuleManager","Calendar within");
					}					
				}
			} catch (Exception ignored) {
				
			} finally {
				ruleValues.close();
			}

		}
		
		return status;
	}
	
	/**
	 * Both ends are exclusive, so now must be strictly after the start and strictly before the
	 * end. An empty string or a missing comma gives false, and a non-numeric part throws to the
	 * caller.
	 */
	private boolean isInTimeRange(String timeRange){
		boolean inRange = false;
		
		// check whether now is in the calendar window (date time range)
		if(!timeRange.equals("")){		
			int index = timeRange.indexOf(",");
			if(index > 0){
				long start = Long.parseLong(timeRange.substring(0, index));
				long end = Long.parseLong(timeRange.substring(index+1, timeRange.length()));
				
				Calendar now = Calendar.getInstance();
				Calendar startTime = Calendar.getInstance();
				Calendar endTime = Calendar.getInstance();
				
				startTime.setTimeInMillis(start);
				endTime.setTimeInMillis(end);
				
				if(startTime.before(now) && now.before(endTime)){
					inRange = true;							
				}
			}
		}	
		
		return inRange;
	}
	
	/**
	 * Runs updateCalendar for each type 5 rule whose scenario has status 1, so rules of inactive
	 * scenarios keep the window they stored earlier. An exception ends the reload quietly and
	 * skips the remaining rules.
	 */
	public void reloadCalendarRules(){				
		if(calendarEvents != null){
			// clear scheduled calendar events
			calendarEvents.clear();
		} 
		
		Cursor ruleCursor = ruleDb.queryRulesByType(5);

		if(ruleCursor != null)
		{	
			try {
				if(ruleCursor.moveToFirst()){
					String label;
					int ruleId; 
					String containsKeyword;
					String availability;
					String ruleCondition1;
					
					do{
						label = ruleCursor.getString(ruleCursor.getColumnIndex("label"));
						ruleId = ruleCursor.getInt(ruleCursor.getColumnIndex("_id"));
						ruleCondition1 = ruleCursor.getString(ruleCursor.getColumnIndex("rule_condition1"));
						availability = ruleCursor.getString(ruleCursor.getColumnIndex("rule_condition3"));
						containsKeyword = ruleCursor.getString(ruleCursor.getColumnIndex("rule_condition4"));
						
						Cursor scenarioCursor = ruleDb.queryByColumn("scenario","scenario_label",label);						

						if(scenarioCursor != null)
						{
							if(scenarioCursor.moveToFirst()){
								// only for active scenarios
								if(scenarioCursor.getInt(scenarioCursor.getColumnIndex("status")) == 1)
								{
									// Trace of the arguments: the lowercased rule_condition1
									// becomes the LIKE text that findNextEventInstance matches
									// against lowercased titles and descriptions. rule_condition3
									// equal to "1" lets all-day events count, and rule_condition4
									// becomes the availability filter.
									updateCalendar(ruleCondition1.toLowerCase(), ruleId, 
											availability.equals("1")?true:false, 
													containsKeyword, label);
								}
							}
							scenarioCursor.close();
						}
					}while (ruleCursor.moveToNext());
				}
			} catch (Exception ignored) {
				
			} finally {
				ruleCursor.close();
			}
		}
		
	}
	
	/**
	 * Searches every calendar linked to the rule and keeps the earliest matching instance in
	 * pendingEvent. It then adds that event to calendarEvents and writes its window, or an empty
	 * string, into the rule's rule_condition2.
	 */
	private void updateCalendar(String calId, int calNameTag, boolean allDayEvent, 
			String keyword, String label){
		Cursor cursor;
		pendingEvent = new ScheduleTime();	
		
		Log.d("RuleManager","update Calendar");
		
		cursor = ruleDb.queryCalendarByRule(calNameTag, true);		
		
		if(cursor != null){
			try {
				if(cursor.moveToFirst()){					
					do {	
						String id = cursor.getString(cursor.getColumnIndex("cal_id"));
						Log.d("RuleManager","Calendar size to update:" + cursor.getCount());
						
						// find the next instance of the event in this calendar
						findNextEventInstance(calNameTag, label, id, calId, allDayEvent, keyword, 0);     			
					}while (cursor.moveToNext());
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				cursor.close();
			}
		}
		
		String time = "";
		
		// A dayOfWeek of -1 on pendingEvent means no instance has been found yet.
		if(pendingEvent.dayOfWeek != -1){
			time = String.valueOf(pendingEvent.startTime.getTimeInMillis()) 
    				+ "," + String.valueOf(pendingEvent.endTime.getTimeInMillis());		
			calendarEvents.add(pendingEvent);
		}
			
		pendingEvent = null;
				
		// An empty time clears the stored window, which makes checkCalendar return false for this
		// rule.
		ruleDb.updateRuleField(calNameTag, "rule_condition2", time);		
	}
	
	/**
	 * Queries the calendar provider's instances between now and the limit, which is now plus 30
	 * days when timeLimit is 0. It keeps the earliest instance in pendingEvent and stores the rule
	 * id in its dayOfWeek. A failed query, including a missing calendar permission, is caught and
	 * leaves pendingEvent as it was.
	 */
	private void findNextEventInstance(int id, String label, String calIndex, String searchStr,
			boolean allDay, String availability, long timeLimit) {

		final String URL_PREFIX = "content://com.android.calendar/instances/when/";		
		Uri uri = null;
		ContentResolver cr = context.getContentResolver();
		Cursor cur = null;	
		Calendar start = Calendar.getInstance();

		// Gives pendingEvent a start time before any instance has been found; it is replaced as
		// soon as one is.
		if(pendingEvent.dayOfWeek == -1) pendingEvent.startTime = start;
			
		long startMillis = start.getTimeInMillis(); 				
		Log.d("RuleManager","Get recurring calendar events");
		Calendar end = Calendar.getInstance();
		String[] selectColumn = new String[]{ "begin","end" };
		
		if(timeLimit == 0){
			// default 30 days
			end.add(Calendar.DAY_OF_YEAR, 30 );
		}else{
			end.setTimeInMillis(timeLimit);
		}		
		
		Log.d("RuleManager","Get recurring calendar events 20");
		
	    try {
	    	uri= Uri.parse(URL_PREFIX + String.valueOf(startMillis) + "/" + String.valueOf(end.getTimeInMillis()));
	    } catch (Exception e) {
			e.printStackTrace();
		}
		
		String selection;
		String[] selectionArgs;
		// The keyword arrives lowercased from reloadCalendarRules so it can match LOWER(title);
		// any "%" or "_" inside it also acts as a LIKE wildcard.
		String likeArg = "%" + searchStr + "%";
		
		// The values "" and "3" skip the availability filter; any other value must equal the
		// instance's availability column.
		if(availability.equals("") || availability.equals("3")){
			selection = "calendar_id=" + calIndex + 
					" AND (LOWER(title) LIKE ? OR LOWER(description) LIKE ?)";
			selectionArgs = new String[]{ likeArg, likeArg };
		}else{
			selection = "calendar_id=" + calIndex + 
					" AND (LOWER(title) LIKE ? OR LOWER(description) LIKE ?) AND availability=?";
			selectionArgs = new String[]{ likeArg, likeArg, availability };
		}
		
		if(!allDay){
			selection = selection + " AND allDay=0";			
		}
		
		Log.d("RuleManager","selection:" + selection);
				
		try {
			// The LIMIT is added through the sort order, so only the instance with the earliest
			// begin comes back.
			cur = cr.query(uri, selectColumn, selection, selectionArgs, "begin LIMIT 1");

			if(cur != null){
		        int size = cur.getCount();
		        Log.d("RuleManager","recurring event size:" +  String.valueOf(size));
		        
				int startIndex=cur.getColumnIndex("begin");
				int endIndex=cur.getColumnIndex("end");	
				
				if(size > 0){
					if(cur.moveToFirst()){
						long begin = cur.getLong(startIndex);
						long end1 = cur.getLong(endIndex);
						Calendar calBegin = Calendar.getInstance();
						calBegin.setTimeInMillis(begin);
						Calendar calEnd = Calendar.getInstance();				
						calEnd.setTimeInMillis(end1);
						
						if(pendingEvent.dayOfWeek == -1){
							pendingEvent.dayOfWeek = id;
							pendingEvent.startTime = calBegin;
							pendingEvent.endTime = calEnd;
							pendingEvent.oneOff = false;
							pendingEvent.label = label;
							
							Log.d("RuleManager","no one off");
						}else{						
							// keep the earliest event
							if(calBegin.before(pendingEvent.startTime)){
								pendingEvent.dayOfWeek = id;
								pendingEvent.startTime = calBegin;
								pendingEvent.endTime = calEnd;
								pendingEvent.oneOff = false;
								pendingEvent.label = label;
							}
						}
					}
				}
			} 
		} catch (Exception ignored) {
			
		}finally{	
			if (cur != null) {
				cur.close();
			}					
		}
	}
	
	/**
	 * Picks the nearest future start or end among calendarEvents and sets one alarm for it. The
	 * first list entry is reused as the result, so its startTime, dayOfWeek, oneOff and label are
	 * overwritten in the list too. startTime then holds the chosen time, which may be an end time.
	 */
	public ScheduleTime scheduleNextCalendarEvent(){
		ScheduleTime selectedEvent = null;	
		boolean isLowerBound = false;
		
		Log.d("RuleManager", "calendar size:" + String.valueOf(this.calendarEvents.size()));
		
		if(this.calendarEvents.size() > 0){
			Iterator<ScheduleTime> calendarItr = this.calendarEvents.iterator();
			
			selectedEvent = calendarItr.next();
			// The first entry's end time is the starting candidate even when it is already past;
			// in that case no alarm is set and the entry is still returned.
			Calendar nearest = selectedEvent.endTime;
			int nearestDayIndex = selectedEvent.dayOfWeek;
			String nearestEventStr = selectedEvent.label;
			boolean oneOff = selectedEvent.oneOff;
			Calendar now = Calendar.getInstance();
			
			if(selectedEvent.startTime.before(nearest) && now.before(selectedEvent.startTime)){
				nearest = selectedEvent.startTime;
				nearestDayIndex = selectedEvent.dayOfWeek;
				oneOff = selectedEvent.oneOff;
				nearestEventStr = selectedEvent.label;
				isLowerBound = true;
				
				Log.d("RuleManager", "if smaller");
			}
			
			// find the nearest upcoming start or end time
			while(calendarItr.hasNext()){
				ScheduleTime event = calendarItr.next();
				
				if(event.startTime.before(nearest) && now.before(event.startTime)){
					nearest = event.startTime;
					nearestDayIndex = event.dayOfWeek;
					oneOff = event.oneOff;
					nearestEventStr = event.label;
					isLowerBound = true;
				}
				
				if(event.endTime.before(nearest) && now.before(event.endTime)){
					nearest = event.endTime;
					nearestDayIndex = event.dayOfWeek;
					oneOff = event.oneOff;
					nearestEventStr = event.label;
					isLowerBound = false;					
				}
			}
			
			selectedEvent.startTime = nearest;
			selectedEvent.dayOfWeek = nearestDayIndex;
			selectedEvent.oneOff = oneOff;
			selectedEvent.label = nearestEventStr;
			
			if(now.before(nearest)){
				Intent calIntent = new Intent(context, CalendarReceiver.class);
				calIntent.setAction("CALENDAR_START_TIME");
				// Request code 0 with the same action and receiver means each call replaces the
				// alarm set before it instead of adding another.
				PendingIntent calPendingIntent = PendingIntent.getBroadcast(context, 0, calIntent, 
						PendingIntent.FLAG_UPDATE_CURRENT);
			    AlarmManager calAlarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			    
			    // From API 19 on, set is inexact, so setExact keeps the alarm on the event
			    // boundary.
			    if (Build.VERSION.SDK_INT >= 19) {
			    	calAlarmManager.setExact(AlarmManager.RTC_WAKEUP, nearest.getTimeInMillis(), calPendingIntent);
			    }else{
			    	calAlarmManager.set(AlarmManager.RTC_WAKEUP, nearest.getTimeInMillis(), calPendingIntent);
			    }
			    
				Log.d("RuleManager", "scheduled next cal: " + nearest.getTime().toString());
				logger.writeLog("RuleManager - Next scheduled calendar: " + nearest.getTime().toString(), true);
			}
			
			// the next scheduled time is an end time, so no event is returned
			if(now.before(nearest) && !isLowerBound){
				selectedEvent = null;
			}
		}

		return selectedEvent;
	}
	
	/**
	 * Only the first row is used, and it matches when its rule_condition1 equals the cached
	 * orientation, which defaults to "non_flat".
	 */
	private boolean checkOrientation(String condition) {
		boolean status = false;
		Cursor ruleValues = ruleDb.queryRulesByTypeAndLabel(10, condition);
		String currentOrientation = prefs.getString("orientation", "non_flat");
		
		if(ruleValues != null)
        {
			try {
				if (ruleValues.moveToFirst()) {
					String ruleOrientation;
					
					ruleOrientation = ruleValues.getString(ruleValues.getColumnIndex("rule_condition1"));
			        
			        if(ruleOrientation.equals(currentOrientation)){
			        	status = true;
			        }
				}
			} catch (Exception ignored) {
				
			} finally {
				ruleValues.close();
			}
        }
            
        return status;        	
	}
	
	/**
	 * Checks only that a row with this type and label exists and then returns dbFlag; the row's
	 * contents are ignored.
	 */
	private boolean checkDbFlag(int ruleType, String condition, boolean dbFlag) {
		boolean status = false;
		Cursor ruleValues = ruleDb.queryRulesByTypeAndLabel(ruleType, condition);
		
		if(ruleValues != null)
        {
			try {
				if (ruleValues.moveToFirst()) {
			        if(dbFlag){
			        	status = true;
			        }
				}
			} catch (Exception ignored) {
				
			} finally {
				ruleValues.close();
			}
        }
            
        return status;        	
	}
	
	/**
	 * True when any rule of the type belongs to a scenario with status 1; the scenario cursor is
	 * closed before the break because the close after the inner block is then skipped.
	 */
	public boolean checkScenarioActive(int ruleType) {
		boolean status = false;
		Cursor ruleCursor = ruleDb.queryRulesByType(ruleType);
		
		if(ruleCursor != null)
		{	
			try {
				if(ruleCursor.moveToFirst()){
					String label;
					
					do{
						label = ruleCursor.getString(ruleCursor.getColumnIndex("label"));	
						
						Cursor scenarioCursor = ruleDb.queryByColumn("scenario","scenario_label",label);						

						if(scenarioCursor != null)
						{
							if(scenarioCursor.moveToFirst()){
								// only for active scenarios
								if(scenarioCursor.getInt(scenarioCursor.getColumnIndex("status")) == 1)
								{
									status = true;
									scenarioCursor.close();
									break;
								}
							}
							scenarioCursor.close();
						}
					}while (ruleCursor.moveToNext());
				}
			} catch (Exception ignored) {
				
			} finally {
				ruleCursor.close();
			}
		}
            
		return status;
	}
	
	public void saveDockStatus(int dockState){		
		SharedPreferences.Editor pref = prefs.edit();
		
		pref.putInt("dockStatus", dockState);
		// commit writes synchronously, so getDockStatus sees the new value at once; its boolean
		// result is not checked.
		pref.commit();
	}
	
	public int getDockStatus(){
		return prefs.getInt("dockStatus", 0);
	}
	
	/**
	 * Safe to call twice because of the null checks, but afterwards every database-backed method
	 * fails, since ruleDb is null.
	 */
	public void release(){
		if(calendarEvents != null){
			calendarEvents.clear();
			calendarEvents = null;
		} 
		
		if(ruleDb != null){
			ruleDb.close();
			ruleDb = null;
		}
	}
	
	/**
	 * Old per-rule check (SingleUpdater.checkRuleList): each enabled rule of this type is checked
	 * under its own label. On the first match its profile is activated when activate is set.
	 */
	public boolean checkRule(int ruleType, boolean activate, boolean reactivate) {
		boolean matched = false;
		int ruleId = -1;
		String label = "", profile = "", nextProfile = "";
		Cursor ruleCursor = ruleDb.queryRulesByType(ruleType);
		
		if(ruleCursor != null)
		{
			try {
				if(ruleCursor.moveToFirst()){
					do{
						label = ruleCursor.getString(ruleCursor.getColumnIndex("label"));
						// The && skips the checker for rows without status 1. The row's own label
						// is passed as the condition, so checkers that query by type and label
						// look at rows sharing this label.
						if(ruleCursor.getInt(ruleCursor.getColumnIndex("status")) == 1 && checkRuleType(ruleType, "", label)){
							ruleId = ruleCursor.getInt(ruleCursor.getColumnIndex("_id"));
							profile = ruleCursor.getString(ruleCursor.getColumnIndex("profile"));
							nextProfile = ruleCursor.getString(ruleCursor.getColumnIndex("next_profile"));
							matched = true;
							break;
						}
					}while (ruleCursor.moveToNext());
				}
			} catch (Exception ignored) {
				
			} finally {
				ruleCursor.close();
			}
		}
		
		// With activate false the method only reports the match. Otherwise it activates the
		// matched row's profile and then stores next_profile in the "ACTIVE_PROFILE" preferences.
		if(matched && activate){
			SingleUpdater.getSingleUpdater(context).activateProfile(profile, -1, ruleId, "", "", label, true, reactivate);
			SharedPreferences.Editor editor = context.getSharedPreferences("ACTIVE_PROFILE", 0).edit();
			editor.putString("nextProfile", nextProfile);
			editor.commit();
		}
		return matched;
	}
}
