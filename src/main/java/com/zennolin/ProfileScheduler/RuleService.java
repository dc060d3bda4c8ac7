/*
 * Runs as a short-lived service for each broadcast or alarm intent it receives: handleIntent
 * matches the action, records related state in the RULE_PREF preferences, and sets a flag when a
 * matching scenario is active. When the flag is set, RuleProfileUpdater.updateFromRules
 * re-evaluates the rules, and the service then stops itself. Location polling is a cycle of
 * LOCATION_UPDATE and LOCATION_CHECK alarms. requestLocation starts provider updates and reads the
 * cell ID, and LocationUpdateListener stores the fix and resets the shared retryCounter and
 * lastUpdate values that decide whether the check retries or goes back to the normal interval.
 */
package com.zennolin.ProfileScheduler;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;

import java.text.DecimalFormat;
import java.util.Calendar;

public class RuleService extends Service {
	
	/**
	 * Fetched lazily in requestLocation and also used by the listener to unregister itself.
	 */
	private LocationManager locationManager = null;
	/**
	 * Static, so it outlives a single service instance; a later start can remove a listener
	 * registered by an earlier one before creating a new one.
	 */
	private static LocationUpdateListener locationListener;
	private DebugLogger logWriter = null;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound and is used only through started
        // intents.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Log.d("RuleService", "onCreate");
        // The logger is needed by handleIntent, requestLocation and the listener, so it must be
        // set before any intent is handled.
        logWriter = DebugLogger.getInstance(this);
    }

    @Override
    public void onDestroy() {

        Log.d("RuleService", "onDestroy");
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        handleIntent(intent);
        // START_NOT_STICKY keeps the system from recreating the service with a null intent after
        // it is killed; each start does its work synchronously and ends with stopSelf.
        return START_NOT_STICKY;
    }
    
    protected void handleIntent(Intent intent) {
    	if(intent == null)
    		Log.d("RuleService", "intent is null");
    	else
    		Log.d("RuleService", "intent is not null");

    	String action = intent.getAction();
    	Log.d("RuleService", action);
    	
    	// Set only by branches whose event matters to an active scenario; it decides whether rules
    	// are re-evaluated after the action is handled.
    	boolean level_input = false;
        
    	RuleManager ruleManager = new RuleManager(this);
    	int dockStatus = 0;
    	
    	
    	RuleProfileUpdater ruleUpdater = new RuleProfileUpdater(this);
    	
    	// When rules are disabled, no action is handled.
    	if(ruleUpdater.isRuleEnabled())
    	{
    		SharedPreferences ruleSetting = getSharedPreferences("RULE_PREF", MODE_PRIVATE);
    		
    		if(action.equals(Intent.ACTION_HEADSET_PLUG))
    		{
    			if (intent.hasExtra("state")) {
    				if(ruleManager.checkScenarioActive(1))
    					level_input = true;

    	        }
    		}
    		else if(action.equals(Intent.ACTION_DOCK_EVENT))
    		{
    			if (intent.hasExtra(Intent.EXTRA_DOCK_STATE)) {
    				// The state defaults to undocked when the extra cannot be read as an int.
    				dockStatus = intent.getIntExtra(Intent.EXTRA_DOCK_STATE, Intent.EXTRA_DOCK_STATE_UNDOCKED);
    				if(ruleManager.checkScenarioActive(9) || ruleManager.checkScenarioActive(3))
    					level_input = true;
    				
    				// The dock state is saved even when neither scenario is active, so later rule
    				// checks see the current value.
    				ruleManager.saveDockStatus(dockStatus);
    			}
    			
    			
    		}
    		else if(action.equals(Intent.ACTION_POWER_CONNECTED))
    		{
    			if(ruleManager.checkScenarioActive(2))
					level_input = true;
    		}
    		else if(action.equals(Intent.ACTION_POWER_DISCONNECTED))
    		{
    			if(ruleManager.checkScenarioActive(2))
					level_input = true;
    		}
    		else if(action.equals(Intent.ACTION_BATTERY_CHANGED))
    		{
    			int rawlevel = intent.getIntExtra("level", -1);
                double scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1); 
                double level = -1;
                if (rawlevel >= 0 && scale > 0) {
                    // Integer product first, then division by the double scale: rawlevel 45 with
                    // scale 50 gives 4500 / 50.0 = 90. Missing extras leave level at -1, which is
                    // then stored as the current level.
                    level =  Math.round(rawlevel * 100 / scale);
                }
                
                logWriter.writeLog("RuleService - Battery level:" + level, true);
                
    			// The previous level defaults to 100, so the first reading below 100 counts as a
    			// change.
    			int levelOld = ruleSetting.getInt("current_battery_level", 100);
    			
    			SharedPreferences.Editor ruleSettingEditor = ruleSetting.edit();
    			ruleSettingEditor.putInt("current_battery_level", (int)level);
                ruleSettingEditor.apply();
                
    			// An unchanged level does not trigger rule evaluation even when scenario 4 is
    			// active.
    			if(ruleManager.checkScenarioActive(4) && (levelOld != level))
					level_input = true;
    		}
    		// ===for wifi change event===
    		else if(action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION) || action.equals(ConnectivityManager.CONNECTIVITY_ACTION))
    		{
    			if(ruleManager.checkScenarioActive(7))
					level_input = true;
    		} 
    		// ==== for getting wifi connection by activity ======
    		else if(action.equals(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION))	
    		{
    			if(ruleManager.checkScenarioActive(7))
					level_input = true;
    		} 
    		// ===for bluetooth=========
    		else if(action.equals(BluetoothAdapter.ACTION_STATE_CHANGED))
    		{
    			if(ruleManager.checkScenarioActive(6))
    				level_input = true;
    		}
    		else if(action.equals(BluetoothDevice.ACTION_ACL_CONNECTED))
    		{
    			Log.d("DEBUG", "BT connected:");
    			if (intent.hasExtra(BluetoothDevice.EXTRA_DEVICE)) {

    				// The device name is stored so the disconnect branch can compare against it;
    				// connecting the device that last disconnected clears the saved disconnected
    				// name.
    				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
    				String deviceName = device.getName();
    				SharedPreferences.Editor ruleSettingEditor = ruleSetting.edit();
    				ruleSettingEditor.putString("connectedBTDevice", deviceName);
    				
    				String lastDisconnectedDeviceName = ruleSetting.getString("disconnectedBTDevice", "");
    				boolean bluetoothEqual = lastDisconnectedDeviceName.equals(deviceName);
    				if(bluetoothEqual)
    				{
    					ruleSettingEditor.putString("disconnectedBTDevice", "");
    					logWriter.writeLog("RuleService: BT device connected - " + deviceName, true);
    				}
    				ruleSettingEditor.apply();
    				if(ruleManager.checkScenarioActive(6))
    					level_input = true;
    				Log.d("DEBUG", "connected:" + deviceName);
    	        }
    			
    		}
    		else if(action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED))
    		{
    			if (intent.hasExtra(BluetoothDevice.EXTRA_DEVICE)) {

    				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
    				String deviceName = device.getName();
    				
    				SharedPreferences.Editor ruleSettingEditor = ruleSetting.edit();
    				// Mirror of the connect branch: this name is recorded as disconnected, and the
    				// connected name is cleared only if it is this same device.
    				ruleSettingEditor.putString("disconnectedBTDevice", deviceName);
    				
    				String lastConnectedDeviceName = ruleSetting.getString("connectedBTDevice", "");
    				boolean bluetoothEqual = lastConnectedDeviceName.equals(deviceName);
    				if(bluetoothEqual)
    				{
    					ruleSettingEditor.putString("connectedBTDevice", "");
    					logWriter.writeLog("RuleService: BT device disconnected - " + deviceName, true);
    				}
    				ruleSettingEditor.commit();
    				if(ruleManager.checkScenarioActive(6))
    					level_input = true;
    	        }
    		}
    		// ==== for location ====
    		// reschedule alarm
    		// get gps and network location
    		else if(action.equals("com.zennolin.action.LOCATION_UPDATE"))
    		{
    			// Each polling round starts by counting one attempt; the check alarm five seconds
    			// later reads this counter to decide on retries.
    			int mRetryCounter = ruleSetting.getInt("retryCounter", 0);
    			mRetryCounter++;

    	        SharedPreferences.Editor ruleSettingEditor = ruleSetting.edit();
    			ruleSettingEditor.putInt("retryCounter", mRetryCounter);
    			ruleSettingEditor.commit();
    			
    			requestLocation();
    			// The check runs five seconds after the request so a fix has time to arrive
    			// through the listener.
    			ruleUpdater.scheduleLocationAlarm("com.zennolin.action.LOCATION_CHECK", 5 * 1000);
    		}
    		else if(action.equals("com.zennolin.action.LOCATION_CHECK"))
    		{
    			SharedPreferences.Editor ruleSettingEditor = ruleSetting.edit();
    			int mRetryCounter = ruleSetting.getInt("retryCounter", 0);
    			long mLastUpdate = ruleSetting.getLong("lastUpdate", 0);
    			Calendar Cal = Calendar.getInstance();
    			
    			// Retries only while no recent fix exists: the listener and a successful cell ID
    			// read reset retryCounter to 0 and lastUpdate to now, which sends the check
    			// straight to the else branch.
    			if(mRetryCounter != 0 && mRetryCounter <= 3 && (Cal.getTimeInMillis()-mLastUpdate) >= 5 * 60 * 1000) 
            	{
            		// The delay grows with each attempt: counter 1 waits 10 s and becomes 2, then
            		// 20 s and 3, then 30 s and 4; at 4 the condition fails and polling returns to
            		// the normal interval.
            		int interval = mRetryCounter * 10 * 1000;
            		ruleUpdater.scheduleLocationAlarm("com.zennolin.action.LOCATION_CHECK", interval);
    				mRetryCounter++;
	               	ruleSettingEditor.putInt("retryCounter", mRetryCounter);
	               	logWriter.writeLog("RuleService: retry location checking..." + String.valueOf(mRetryCounter), true);
            	}
            	else
            	{
            		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
            		// The preference holds milliseconds as a string; the default of 600000
            		// schedules the next request ten minutes later.
            		int locationCheckFreq = Integer.parseInt(pref.getString("locationCheckFreqPref", "600000"));
                	ruleUpdater.scheduleLocationAlarm("com.zennolin.action.LOCATION_UPDATE", locationCheckFreq);
    	            ruleSettingEditor.putInt("retryCounter", 0);
    	            
    	            logWriter.writeLog("RuleService: checked location and sleep", true);
    	            // Rules are evaluated only once the check cycle ends, whether or not a fix was
    	            // obtained.
    	            level_input = true;

            	}
    			ruleSettingEditor.commit();
    		}
    		else if(action.equals("com.zennolin.action.SENSOR_MATCHED"))
    		{
    			Log.d("DEBUG", "orientation matched");
    			// This action always triggers rule evaluation, with no scenario check.
    			level_input = true;
    		}
    		else if(action.equals(Intent.ACTION_AIRPLANE_MODE_CHANGED))
    		{
    			Log.d("DEBUG", "airplane mode change");
    			if(ProfileUtils.isCellIdEnabled(this))
    			{
    				requestLocation();
    				level_input = true;
    			}
    		}
    		else if(action.equals("com.zennolin.action.CALENDAR_CHECK"))
    		{
    			// Calendar rules are reloaded and the next event is scheduled, but this branch
    			// never sets the flag, so no rule update follows.
    			ruleManager.reloadCalendarRules();
    			ruleManager.scheduleNextCalendarEvent();
    			Log.d("LOG", "calendar check");
    		}
    		else if(action.equals(Intent.ACTION_SCREEN_OFF) || action.equals(Intent.ACTION_SCREEN_ON))
    		{
    			SharedPreferences.Editor ruleSettingEditor = ruleSetting.edit();
    			if(action.equals(Intent.ACTION_SCREEN_ON))
    				ruleSettingEditor.putBoolean("screen_state", true);
    			else
    				ruleSettingEditor.putBoolean("screen_state", false);
    			ruleSettingEditor.apply();
    			if(ruleManager.checkScenarioActive(12))
    				level_input = true;
    		}
    		
    		// Released before the rule update because the manager is not used after this point.
    		ruleManager.release();

    		if(level_input)
    		{
    			Log.d("RuleService", "going to check rule:"+action);
    			// The received action is passed along so the updater knows which event caused the
    			// check.
    			ruleUpdater.updateFromRules(action, false, false);
    		}
    		
    	}
    	
    	//stop service
    	stopSelf();
    	

    }
    
    /**
     * Returns true when a provider request was registered or a cell ID was read; also stores
     * provider flags, the cell ID and, on a successful cell read, resets the retry state.
     */
    private boolean requestLocation()
    {
    	boolean active = false;
    	
    	SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
    	// Provider preference "1" and "2" each exclude one provider; the default "0" excludes
    	// neither.
    	String provider = pref.getString("locationProviderPref", String.valueOf(0));
    	
    	boolean gpsEnabled = false;
        boolean networkEnabled = false;
    	
    	Log.d("DEBUG", "getUserLocation");
    	
        Log.d("DEBUG", "checking...");
        logWriter.writeLog("RuleService: checking user location...", true);
        
		PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Keep_CPU_On");
		// Keeps the CPU running until the end of the method, where it is released.
		wl.acquire();

        //retrieve location if map location needs to be detected
        if(ProfileUtils.isMapLocEnabled(this))
        {
        	Log.d("DEBUG", "map location exist");
        	if(locationManager == null)
            	locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

        	// provider preference "1" skips the network provider, "2" skips GPS
            try { 
            	// Any exception from the provider check leaves that provider marked disabled.
            	networkEnabled = locationManager
                		.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                		&& !provider.equals(String.valueOf(1));
            } catch (Exception ex) {}

            try {            
        		gpsEnabled = locationManager
        				.isProviderEnabled(LocationManager.GPS_PROVIDER) 
        				&& !provider.equals(String.valueOf(2));
            } catch (Exception e) {
            	e.printStackTrace();
            } 
        }
        
        if (gpsEnabled || networkEnabled) {
    		active = true;
            
        	// Only one provider is requested, and the network provider wins when both are enabled.
        	// The listener of an earlier request still waiting for a fix is removed first.
        	if (locationListener != null)
        		locationManager.removeUpdates(locationListener);
        	locationListener = new LocationUpdateListener();
        	if(networkEnabled)
        	{
        		
        		// Updates are requested every 60 seconds with no minimum distance; the listener
        		// removes itself after its first fix.
        		locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 60000, 0,
                        locationListener);
        		logWriter.writeLog("RuleService: request location via mobile data", true);
        		
        	}
        	else
        	{
        		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,60000, 0,
                        locationListener);
        		logWriter.writeLog("RuleService: request location via GPS", true);
        	}
        }

        boolean cellIdEnabled 	= ProfileUtils.isCellIdEnabled(this);
        boolean cellIdRecorder	= getSharedPreferences("ACTIVE_PROFILE", MODE_PRIVATE).getBoolean("cellid_recorder", false);
        // -1 marks that no cell ID was read, and is also what gets stored in that case.
        int cell_id = -1;
        // The cell ID is read only when FeatureFlags.isFirstRun is set.
        if((cellIdEnabled || cellIdRecorder) && FeatureFlags.isFirstRun)
        {
        	Log.d("DEBUG", "cell id exist");
        	try {
                TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
            	CellLocation cellLocation = tm.getCellLocation();
            	if(cellLocation instanceof GsmCellLocation)
            	{
            		// GSM networks give the cell ID, while CDMA networks give the base station ID.
            		cell_id = ((GsmCellLocation)tm.getCellLocation()).getCid();
            		logWriter.writeLog("RuleService: cell ID=" + cell_id, true);
            		active = true;
            	}
            	else if(cellLocation instanceof CdmaCellLocation)
            	{
            		cell_id = ((CdmaCellLocation)tm.getCellLocation()).getBaseStationId();
            		logWriter.writeLog("RuleService: cell ID=" + cell_id, true);
            		active = true;
            	}
            } catch (Exception ex) {}
        	
        	// Recording happens only when a cell ID was actually read.
        	if(cellIdRecorder && cell_id != -1)
        	{
    			//insert cell id info into database
    			DbAdapter db = new DbAdapter(this);
                try {
                	Calendar Cal = Calendar.getInstance();
    				db.open();
    				db.insertCellId(cell_id, String.valueOf(Cal.getTimeInMillis()));
        			// The table is trimmed to at most 30 rows by deleting the oldest entries one
        			// at a time.
        			while(db.countRows("cell_ids") > 30)
        				db.deleteOldestCellId();
    			} 
    			catch (SQLException e){}
    			finally
                {
                	// Closed in finally so the database is released even when the insert or trim
                	// fails.
                	db.close();
                }
        	}
        }
        
        SharedPreferences ruleSetting = getSharedPreferences("RULE_PREF", MODE_PRIVATE) ;
        SharedPreferences.Editor ruleSettingEditor = ruleSetting.edit();
        ruleSettingEditor.putBoolean("gpsEnable", gpsEnabled);
        ruleSettingEditor.putBoolean("networkEnable", networkEnabled);
        
        // Stored even when it is -1, so rules never see a stale cell ID from an earlier round.
        ruleSettingEditor.putLong("cell_id", (long)cell_id);

        if(!gpsEnabled && !networkEnabled)
        {
        	// Clearing accuracy when no provider is enabled keeps an old fix from being shown as
        	// current.
        	ruleSettingEditor.putString("accuracy", "");
        }
        // A cell ID read counts as a fresh location, so the next LOCATION_CHECK skips its retries.
        if(cell_id != -1 && cellIdEnabled)
        {
        	Calendar Cal = Calendar.getInstance();
        	ruleSettingEditor.putInt("retryCounter", 0);
        	ruleSettingEditor.putLong("lastUpdate", Cal.getTimeInMillis()); 
        }
        ruleSettingEditor.apply();

        // Released on every normal path before returning, so the wake lock is not held past the
        // request.
        wl.release();
    	
    	return active;
    }
    
    /**
     * Handles only the first fix; the three provider callbacks are left empty.
     */
    public class LocationUpdateListener implements LocationListener {
	    @Override
	    public void onLocationChanged(Location location) {
	
	        try {
	        	//get current point
	    		SharedPreferences ruleSetting = getSharedPreferences("RULE_PREF", MODE_PRIVATE) ;
	    		Calendar Cal = Calendar.getInstance();
	            // Coordinates are kept as scaled integers: a latitude of 51.5 becomes 51500000.
	            int mLat = (int) (location.getLatitude() * 1E6);
	            int mLong = (int) (location.getLongitude() * 1E6);
	            float mAcc = location.getAccuracy();
	    		SharedPreferences.Editor ruleSettingEditor = ruleSetting.edit();
	    		
	            String accuracy = "";
	            // Accuracy 12.34 is stored as "12.3"; an unknown accuracy of 0 leaves the text
	            // empty, while f_accuracy keeps the raw value.
	            if(mAcc > 0) {
	                DecimalFormat df1 = new DecimalFormat("0.0");
	                accuracy = df1.format(mAcc);
	                
	            }
	            Log.d("DEBUG", "on change mLat:"+String.valueOf(mLat));
	            Log.d("DEBUG", "on change mLong:"+String.valueOf(mLong));
	            ruleSettingEditor.putString("accuracy", accuracy);
	            ruleSettingEditor.putFloat("f_accuracy", mAcc);
	            ruleSettingEditor.putLong("latitude", mLat);
	            ruleSettingEditor.putLong("longitude", mLong);
	            // Resetting retryCounter and lastUpdate stops the check alarm from retrying and
	            // tells it a recent fix exists.
	            ruleSettingEditor.putInt("retryCounter", 0);
	            ruleSettingEditor.putLong("lastUpdate", Cal.getTimeInMillis());
	            ruleSettingEditor.commit();
	
	            Log.d("DEBUG", "accuracy latest:"+accuracy);
	
	    		SharedPreferences activeProfile = getSharedPreferences("ACTIVE_PROFILE", MODE_PRIVATE);
	    		SharedPreferences.Editor activeProfileEditor = activeProfile.edit();
	            // Sets a flag in ACTIVE_PROFILE marking that the rules need refreshing after the
	            // new position.
	            activeProfileEditor.putBoolean("refresh_rule", true);
	            activeProfileEditor.commit();

	            logWriter.writeLog("RuleService: Location change Lat="+mLat 
										 + ", Long=" + mLong 
										 + ", accuracy=" + accuracy, true);
	            // remove listening service
	            if(locationManager != null)
	            	locationManager.removeUpdates(this);
	        } 
	        catch (Exception ex) {
	        } 
	    }
	    @Override
	    public void onProviderDisabled(String provider) {
	
	    }
	    @Override
	    public void onProviderEnabled(String provider) {
	
	    }
	    @Override
	    public void onStatusChanged(String provider, int status,
	                         Bundle extras) {
	
	    }
	}
    
}
