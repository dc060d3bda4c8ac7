/*
 * Applies a saved sound and device profile to the phone. readProfileSettings copies one database
 * row, looked up by profile name, into the instance fields, and setProfileSettings then pushes
 * those fields to the audio system, radios, location, mobile data, system settings, wallpaper and
 * brightness. The two calls share those fields, so reading must come first. In most fields -1
 * means "leave this setting as it is". The database is opened in the constructor and released by
 * close.
 */
package com.zennolin.ProfileScheduler;

import android.app.Notification;
import android.app.WallpaperManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ProfileManager {

	/**
	 * Opened in the constructor and closed only by close(); it serves the profile lookup in
	 * readProfileSettings.
	 */
	private DbAdapter db;

	private Context mContext;
	boolean mIconStatus;
	
		
	/**
	 * The stored mTimeOut is an index into this nine-entry table, so a value of 2 writes 30000 to
	 * the screen-off timeout.
	 */
	int mTimeOutList[] = {-2,15000,30000,60000,120000,300000,600000,1800000,-1};// maps the stored timeout index to the screen timeout value
	int mMediaVolume;
	int mRingtoneVolume;
	int mAlarmVolume;
	int mNotifVolume;	
	int mSystemVolume;
	int mVoiceVolume;
	int mRingtoneVibration;
	int mNotifVibration;
	int mBluetoothState;
	int mAirplaneMode;
	int mGPSState;
	int mAutoSyncState;
	int mAudibleTouchState;
	int mHapticFeedbackState;
	int mWifiState;
	int mMobileNetworkState;
	int mTwoGNetworkState;
	int mSpeakerState;
	int mBrightness;
	int mTimeOut;
	int mProfileIcon;
	String mWallpaperURI;
	String mRingtoneURI;
	String mNotifURI;
	String mPackageName;

	
	
	
	/**
	 * If opening the database throws SQLException, the exception is ignored and construction still
	 * completes.
	 */
	public ProfileManager(Context context) {
		mContext = context;
		db = new DbAdapter(context);

		try {
			db.open();
		} catch (SQLException e) {
		}
	}

	
	/**
	 * Only the first row of the result is used. If the cursor is null or empty, every field keeps
	 * its earlier value: the defaults (0 or null) on a new instance. The cursor is closed in both
	 * cases.
	 */
	public void readProfileSettings(String profileName){
		Cursor settings = db.queryProfileByName(profileName);
		if (settings != null && settings.moveToFirst()) {
			mRingtoneVolume = settings.getInt(settings
					.getColumnIndex("ring_vol"));
			mNotifVolume = settings.getInt(settings
					.getColumnIndex("notif_vol"));
			mAlarmVolume = settings.getInt(settings
					.getColumnIndex("alarm_vol"));
			mMediaVolume = settings.getInt(settings
					.getColumnIndex("media_vol"));
			mSystemVolume = settings.getInt(settings
					.getColumnIndex("system_vol"));
			mVoiceVolume = settings.getInt(settings
					.getColumnIndex("voice_vol"));
			mRingtoneVibration = settings.getInt(settings
					.getColumnIndex("ring_vibrate"));
			mNotifVibration = settings.getInt(settings
						.getColumnIndex("notif_vibrate"));
			mSpeakerState = settings.getInt(settings
						.getColumnIndex("speaker"));
			mAirplaneMode = settings.getInt(settings
					.getColumnIndex("airplane"));
			mWifiState = settings.getInt(settings
					.getColumnIndex("wifi"));
			mBluetoothState = settings.getInt(settings
					.getColumnIndex("bluetooth"));
			mMobileNetworkState = settings.getInt(settings
					.getColumnIndex("mobile_network"));
			mTwoGNetworkState = settings.getInt(settings
					.getColumnIndex("twoG_network"));
			mGPSState = settings.getInt(settings
					.getColumnIndex("gps"));
			mAutoSyncState = settings.getInt(settings
					.getColumnIndex("autosync"));
			mAudibleTouchState = settings.getInt(settings
					.getColumnIndex("audible"));
			mHapticFeedbackState = settings.getInt(settings
					.getColumnIndex("haptic"));
			mBrightness = settings.getInt(settings
					.getColumnIndex("brightness"));
			mTimeOut = settings.getInt(settings
						.getColumnIndex("screen_timeout"));
			mWallpaperURI = settings.getString(settings
					.getColumnIndex("wallpaper"));
			mRingtoneURI = settings.getString(settings
					.getColumnIndex("ringtone"));
			mNotifURI = settings.getString(settings
						.getColumnIndex("notif"));
			mPackageName = settings.getString(settings
						.getColumnIndex("application"));
			}
		if (settings != null)
			settings.close();
	}
	
	/**
	 * Needs readProfileSettings to have loaded a row first, because the URI and path strings are
	 * used with equals() directly. Steps run in a fixed order: stream volumes, ringer mode and
	 * vibration, tones, a volume broadcast, speaker, airplane mode and radios, GPS, mobile data,
	 * system toggles, wallpaper, and last brightness.
	 */
	public void setProfileSettings(){
		int ringVol = 0;
		int notifVol = 0;
		int systemVol = 0;
		int voiceVol = 0;
		int alarmVol = 0;
		int mediaVol = 0;
		
		AudioManager myAM = (AudioManager) mContext.getSystemService(mContext.AUDIO_SERVICE);
		// Stored volumes use a 0..7 scale (0..15 for media) and are rescaled to each stream's real
		// maximum. For example, alarmMax 7 with a stored 3 gives 21/7 = 3, and ringMax 15 with a
		// stored 4 gives 60/7 = 8 after integer division.
		int alarmMax = myAM.getStreamMaxVolume(AudioManager.STREAM_ALARM); 
	    alarmVol = (alarmMax * mAlarmVolume)/7;
	    int mediaMax = myAM.getStreamMaxVolume(AudioManager.STREAM_MUSIC); 
	    mediaVol = (mediaMax * mMediaVolume)/15;		    
	    int systemMax = myAM.getStreamMaxVolume(AudioManager.STREAM_SYSTEM);
	    systemVol = (systemMax * mSystemVolume)/7;
	    int voiceMax = myAM.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
	    voiceVol = (voiceMax * mVoiceVolume)/7;   
	    int notifMax = myAM.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
	    notifVol = (notifMax * mNotifVolume)/7;
	    int ringMax = myAM.getStreamMaxVolume(AudioManager.STREAM_RING);
	    ringVol = (ringMax * mRingtoneVolume)/7;
		
		// A stored -1 scales to a negative number, so each stream is written only when its stored
		// value is not -1.
		if(mAlarmVolume != -1)
		    myAM.setStreamVolume(AudioManager.STREAM_ALARM, alarmVol, 2);
		if(mMediaVolume !=-1)
		    myAM.setStreamVolume(AudioManager.STREAM_MUSIC, mediaVol, 2);
		
		    if(mSystemVolume != -1)
		    myAM.setStreamVolume(AudioManager.STREAM_SYSTEM,  systemVol, 2);
		    if(mVoiceVolume != -1)
	    myAM.setStreamVolume(AudioManager.STREAM_VOICE_CALL, voiceVol, 2);
	    
	         
	    
	    try{
	    	   // When notification and ring levels differ, this clears the system link between the
	    	   // two streams before the notification volume is written, so the two can hold
	    	   // separate values. When the levels match, the link setting is left alone. Any
	    	   // failure is ignored.
	    	   if(mNotifVolume != mRingtoneVolume){
	    		   Settings.System.putInt(mContext.getContentResolver(), "notifications_use_ring_volume", 0);
	    	   }
	           
	    }catch(Exception e){
	    	
	    }
	    if(mNotifVolume!=-1)
	        myAM.setStreamVolume(AudioManager.STREAM_NOTIFICATION, notifVol, 2);
	   
	   if(mRingtoneVolume != -1)
	        myAM.setStreamVolume(AudioManager.STREAM_RING, ringVol, 2);
		    
	    // The mode comes from the scaled ring and notification volumes. Both 0 with ring vibration
	    // 1 gives vibrate; both 0 with vibration 0 gives silent; anything else, including a -1
	    // setting that scales below zero, gives normal.
	    if(ringVol == 0 && notifVol == 0 && mRingtoneVibration == 1){
	    	myAM.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);//vibrate mode
	    	Log.d("ProfileManager", "vibrate mode");
	    }
	    else if(ringVol == 0 && notifVol == 0 && mRingtoneVibration == 0){
	    	myAM.setRingerMode(AudioManager.RINGER_MODE_SILENT);//silent mode
	    	Log.d("ProfileManager", "silent mode");
	    }
	    else{
	    	myAM.setRingerMode(AudioManager.RINGER_MODE_NORMAL);//normal mode
	    	Log.d("ProfileManager", "normal mode");
	    }
	    // The stored vibration values are passed straight through as the vibrate setting for each
	    // type.
	    myAM.setVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION, mNotifVibration);
	    myAM.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, mRingtoneVibration);
	    
	    // The ringtone is written only when the stored URI string differs from the
	    // default-ringtone URI. An empty string clears it to null, and any failure is logged and
	    // skipped.
	    if(!mRingtoneURI.equals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE).toString())){
	    	try{
	    			if(!mRingtoneURI.equals(""))
	    				RingtoneManager.setActualDefaultRingtoneUri(mContext, RingtoneManager.TYPE_RINGTONE, Uri.parse(mRingtoneURI));
	    			else{
	    				RingtoneManager.setActualDefaultRingtoneUri(mContext, RingtoneManager.TYPE_RINGTONE, null);
	    				Log.d("ProfileManager", "ringtone uri = null!");
	    			}
	    			}	
	    	catch(Exception e){
	        		e.printStackTrace();
	        		Log.d("ProfileManager", "set actual default ringtone exception");
	        	}
	    }
	    
	    // Same rule as the ringtone: skipped when the stored string equals the default
	    // notification URI, set to null when empty, and errors are only printed.
	    if(!mNotifURI.equals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString())){
	    	try{
	    			if(!mNotifURI.equals(""))
	    				RingtoneManager.setActualDefaultRingtoneUri(mContext, RingtoneManager.TYPE_NOTIFICATION, Uri.parse(mNotifURI));
	    			else
	    				RingtoneManager.setActualDefaultRingtoneUri(mContext, RingtoneManager.TYPE_NOTIFICATION, null);
	    			}	
	    	catch(Exception e){
	        		e.printStackTrace();
	        	}
	    }
	    // Announces the volume change by broadcast, with all three extras set to -9999.
	    Intent notificationIntent =
	    	    new Intent("org.openintents.audio.action_volume_update");
	 
	    	notificationIntent.putExtra(
	    	    "org.openintents.audio.extra_stream_type",
	    	    -9999);
	    	notificationIntent.putExtra(
	    	    "org.openintents.audio.extra_volume_index", -9999);
	    	notificationIntent.putExtra(
	    	    "org.openintents.audio.extra_ringer_mode", -9999);
	     
	    	mContext.sendBroadcast(notificationIntent, null);
		    	
	    	// The speakerphone is switched only when its current state differs from the target,
	    	// and -1 leaves it alone.
	    	if(!(mSpeakerState == -1)){
	    		if(myAM != null){
	    			if(myAM.isSpeakerphoneOn()){
	    				if(mSpeakerState == 0){
	    				myAM.setSpeakerphoneOn(false);
	    				}
	    			}
	    			else{
	    				if(mSpeakerState == 1){
	    			    	myAM.setSpeakerphoneOn(true);
	    				}
	    			}    	
	    		}
	    	}    	
	    	
	    	
	    	
	    	// In every branch, a radio that must end up off is switched before airplane mode is
	    	// turned on, and a radio that must end up on is switched after it. Any value other
	    	// than 0 or 1 skips the airplane change and only applies the radio targets.
	    	if(mAirplaneMode == 1){
//      the order of the airplane, wifi and bluetooth calls depends on the target wifi and bluetooth states
	    		 if(mWifiState == 1 && mBluetoothState == 1){
	    			setAirplaneMode(mContext, true);
	    			setWifi(mContext);
	    			setBluetooth(mContext);	    			
	    		}
	    		
	    		else if(mWifiState == 1 && mBluetoothState == 0){
	    			setBluetooth(mContext);
	    			setAirplaneMode(mContext, true);
	    			setWifi(mContext);
	    		}
	    		
	    		else if(mWifiState == 0 && mBluetoothState == 1){
	    			setWifi(mContext);
	    			setAirplaneMode(mContext, true);
	    			setBluetooth(mContext);
	    		}
	    		
	    		else if(mWifiState == 0 && mBluetoothState == 0){
	    			setBluetooth(mContext);
	    			setWifi(mContext);
	    			setAirplaneMode(mContext, true);
	    		}
	    	}
	    	else if(mAirplaneMode == 0){
	    		setAirplaneMode(mContext, false);
	    		setWifi(mContext);
	    		setBluetooth(mContext);
	    	}
	    	else{		    		
		    		setWifi(mContext);
		    		setBluetooth(mContext);

	    	}
	    				    	
	    	// GPS is toggled only when it is out of step with the target. The current state is
	    	// checked both through isProviderEnabled and through the allowed-providers string. The
	    	// toggle itself is a broadcast to the settings widget.
	    	LocationManager myLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
	    	if(!(mGPSState == -1)){
		    	
		    	if(myLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
		    		
		    		if(mGPSState == 0){
		    				if (Settings.Secure.getString(mContext.getContentResolver(),
		    		                Settings.Secure.LOCATION_PROVIDERS_ALLOWED).contains("gps")) {
		    		             final Intent poke = new Intent();
		    		             poke.setClassName("com.android.settings", "com.android.settings.widget.SettingsAppWidgetProvider"); 
		    		             poke.addCategory(Intent.CATEGORY_ALTERNATIVE);
		    		             poke.setData(Uri.parse("custom:3"));
		    		             mContext.sendBroadcast(poke);
		    		             
		    				}
		    		}
		    	}
		    	else{
	    			if(mGPSState == 1){
	    					if (!Settings.Secure.getString(mContext.getContentResolver(),
	    			                Settings.Secure.LOCATION_PROVIDERS_ALLOWED).contains("gps")) {
	    			            final Intent poke = new Intent();
	    			            poke.setClassName("com.android.settings", "com.android.settings.widget.SettingsAppWidgetProvider"); 
	    			            poke.addCategory(Intent.CATEGORY_ALTERNATIVE);
	    			            poke.setData(Uri.parse("custom:3"));
	    			            mContext.sendBroadcast(poke);
	    					}
	    			}
	    		}
		    	// Sent whenever the GPS target is not -1, even if no toggle was needed, so
		    	// listeners re-read provider state.
		    	Intent gpsIntent = new Intent();
		    	gpsIntent.setAction("android.location.PROVIDERS_CHANGED");
		    	mContext.sendBroadcast(gpsIntent);
	    	}
	    
	    // setMobileDataEnabled is looked up by name and called through reflection with the target
	    // flag. Any reflection failure, including a missing method, is printed and the mobile-data
	    // step is skipped without stopping the rest of the profile.
	    if(!(mMobileNetworkState == -1)){
	    try {
	          ConnectivityManager myConnManager = (ConnectivityManager) mContext.getSystemService(mContext.CONNECTIVITY_SERVICE);  
	         
	          if(myConnManager != null) {
	              Method m1 = ConnectivityManager.class.getDeclaredMethod("setMobileDataEnabled", boolean.class);   
	              m1.setAccessible(true);
	              if(mMobileNetworkState == 0){
	            	 
	            	  m1.invoke(myConnManager, false);
	              }
	              else if(mMobileNetworkState==1){    		
                      m1.invoke(myConnManager, true);
	              }          
	          }
	          
	      } catch (SecurityException e) {  		
	    	  e.printStackTrace();
	      } catch (NoSuchMethodException e) {
	          e.printStackTrace();
	      } catch (IllegalArgumentException e) {
	          e.printStackTrace();
	      } catch (IllegalAccessException e) {        
	          e.printStackTrace();
	      } catch (InvocationTargetException e) {
	    	  e.printStackTrace();
	      }
	      catch(Exception e){
	    		e.printStackTrace(); 


	      }
	    
	    }	
	     // A timeout index of 0 leaves the screen timeout alone; any other index goes through
	     // mTimeOutList.
	     if(mTimeOut != 0) 
    	    	setTimeout(mContext);
	    
	     if(!(mAudibleTouchState == -1))
	    	 setTouchTone(mContext,mAudibleTouchState == 1);
	     
	     if(!(mHapticFeedbackState == -1))
	    	 setHapticFeedback(mContext,mHapticFeedbackState == 1);
	     
	     if(!(mAutoSyncState == -1))
	    	 setSyncMode(mAutoSyncState == 1);
	     // The stored wallpaper value is opened as a file path, and an empty string keeps the
	     // current wallpaper. The stream is closed in finally whether or not setStream succeeds.
	     InputStream in = null;
	     if(!mWallpaperURI.equals("")){
			try {
				in = new BufferedInputStream(new FileInputStream(mWallpaperURI));
				WallpaperManager myWallpaper = WallpaperManager.getInstance(mContext);
				myWallpaper.setStream(in);				
				
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			finally{
				
				if(in!=null){
					try {
						in.close();
						
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
	     }
	     // Brightness is applied last, through a separate activity.
	     setBrightness(mContext);
	    
	}
	
    /**
     * FLAG_ACTIVITY_NEW_TASK is needed because the stored context may not be an Activity. The
     * target brightness and the stored application package name travel as extras for the activity
     * to act on.
     */
    private void setBrightness(Context context){
    	Intent activity = new Intent(context, UpdateBrightnessActivity.class) ;  
    	activity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	activity.putExtra("brightness", mBrightness); 
    	activity.putExtra("packageName", mPackageName); 
    	
    	context.startActivity(activity);  
    }
	
	
	
	/**
	 * Wi-Fi is toggled only when its current state differs from mWifiState, and -1 leaves it
	 * alone. Any exception, such as a refused permission, is swallowed.
	 */
	private void setWifi(Context context){
		 try{    
			 WifiManager myWM = (WifiManager) mContext.getSystemService(mContext.WIFI_SERVICE);	    	
		     if(!(mWifiState == -1)){
					
					if(myWM.isWifiEnabled()){
						
					    	if(mWifiState == 0)
							myWM.setWifiEnabled(false);
					}
					else
					{			 
				    	if(!myWM.isWifiEnabled() && mWifiState == 1){
				    		myWM.setWifiEnabled(true);
				    	}
				    	
					}
		     }
		 }
	    	   catch(Exception e){
		    	 
		     }
		 
	
	}
	
	
	private void setBluetooth(Context context){
		// getDefaultAdapter returns null on devices without Bluetooth, and in that case nothing is
		// changed.
		BluetoothAdapter myBluetooth = BluetoothAdapter.getDefaultAdapter();
		 
		  if(!(mBluetoothState == -1)){
		     if(myBluetooth !=null){
		    	if (myBluetooth.isEnabled()) {
		    		
		    		if(mBluetoothState == 0){
		    	    	myBluetooth.disable();
		    		}
			    }
			    else{
			    	
			    	if(mBluetoothState == 1){
			    		myBluetooth.enable();
			    	}
			    }
		     }
		  }
		
		
	
	}
	
	
	
    /**
     * mTimeOut must be 1 through 8 to land on a real entry of the nine-slot table; index 0 is
     * filtered out by the caller.
     */
    private void setTimeout(Context context){
    	Settings.System.putInt(context.getContentResolver(), 
    	    		android.provider.Settings.System.SCREEN_OFF_TIMEOUT, 
    	    		mTimeOutList[mTimeOut]);
    }
    
    
    private void setLED(Context context, boolean enable){
    	int ledFlashEnable;
        Notification temp;
        if(enable == false){
            temp = new Notification(R.drawable.transparent, "", System.currentTimeMillis()); 
            temp.ledARGB = 0; 
            temp.ledOnMS = 0; 
            temp.ledOffMS = 0; 
            temp.flags |= Notification.FLAG_SHOW_LIGHTS; 
            ledFlashEnable = temp.flags;
            Settings.System.putInt(context.getContentResolver(), 
	    		Settings.System.NOTIFICATION_LIGHT_PULSE, 
	    		ledFlashEnable);
        }
        else{
    		Settings.System.putInt(context.getContentResolver(), 
    	    		Settings.System.NOTIFICATION_LIGHT_PULSE,  
    	    		4); 
        }
    }
    
    private void setScreenLock(Context context, boolean enabled){
    	
    		Settings.Secure.putInt(context.getContentResolver(), 
    		    		android.provider.Settings.Secure.LOCK_PATTERN_ENABLED, 
    		    		enabled?1:0);
    		
    		
    	
    }
    
    /**
     * Writes the airplane setting, then broadcasts ACTION_AIRPLANE_MODE_CHANGED with the new state
     * so that listeners pick up the change.
     */
    private void setAirplaneMode(Context context, boolean enableAM){
    	Settings.System.putInt(context.getContentResolver(), 
    	android.provider.Settings.System.AIRPLANE_MODE_ON, enableAM?1:0);
    	  Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
    	    intent.putExtra("state", enableAM);
    	    
    	    context.sendBroadcast(intent);
    }
    
    /**
     * Turns the device-wide automatic sync on or off, not sync for a single account.
     */
    private void setSyncMode(boolean enable){
		ContentResolver.setMasterSyncAutomatically(enable);		
    }
    
    private void setHapticFeedback(Context context, boolean enable){
    	Settings.System.putInt(context.getContentResolver(), 
    	    		android.provider.Settings.System.HAPTIC_FEEDBACK_ENABLED, 
    	    		enable?1:0);
    }
    private void setTouchTone(Context context, boolean enable){
    	Settings.System.putInt(context.getContentResolver(), 
    	    		android.provider.Settings.System.DTMF_TONE_WHEN_DIALING, 
    	    		enable?1:0);
    }
    
    /**
     * Safe to call even if the constructor never created the adapter, because of the null check.
     */
    protected void close() {
		if (db != null)
			db.close();
	}
}
