/*
 * Wraps AudioManager to read and set the ring, notification and system volumes, the ringer mode
 * and the vibrate settings used when a call comes in. checkWhitelist looks up the caller's contact
 * name and asks getWhitelistMatch whether the active profile whitelists it. On a match, it applies
 * that entry's stored ringer or notification levels. setVolumeVibrateSettings reapplies the active
 * profile's stored levels read through DbAdapter. Both read the active profile name from the
 * ACTIVE_PROFILE preferences, treat a stored -1 as "leave unchanged", and end by sending a
 * volume-update broadcast.
 */
package com.zennolin.ProfileScheduler;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.util.Log;

public class MyPhoneSettings {

	/**
	 * Chooses which stream checkWhitelist adjusts; any type other than TYPE_RINGER is handled as
	 * notification.
	 */
	public static int TYPE_RINGER = 0;
	public static int TYPE_NOTIFICATION = 1;
	
	/**
	 * Used for system services, preferences, the database and the content resolver.
	 */
	private Context mContext;
		
	public MyPhoneSettings(Context c) {
		mContext = c;
	}
	
	/**
	 * ringVol is a stream level, as profiles and whitelist entries store it. ringVibrate 1 picks
	 * vibrate mode when the level is 0; 0 picks silent.
	 */
	public void setRingtoneVol(int ringVol, int ringVibrate)
	{	    
		AudioManager myAM = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);

		int myRingVolume = ringVol;
		
		// The level is set again after a mode change to normal, so the requested level is what
		// remains whatever the mode switch did to it. Example: level 0 and vibrate 1 give vibrate
		// mode; level 5 and vibrate 0 give normal mode at 5.
		myAM.setStreamVolume(AudioManager.STREAM_RING, myRingVolume, AudioManager.FLAG_ALLOW_RINGER_MODES);
		
		// Only a level of 0 selects vibrate or silent mode. Any other level forces normal
		// mode.
		if ( myRingVolume == 0 && ringVibrate == 1 ) {
			myAM.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		} else if ( myRingVolume == 0 && ringVibrate == 0 ) {
			myAM.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		} else {
			// Switching the ringer's vibrate setting off only happens when the phone was in
			// vibrate mode before this call.
			if ( ringVibrate == 0 ) {
				if ( myAM.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE ) {
					Log.d("DEBUG","turning off vibration");
					myAM.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, AudioManager.VIBRATE_SETTING_OFF);
				}
			}
			myAM.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
			myAM.setStreamVolume(AudioManager.STREAM_RING, myRingVolume, AudioManager.FLAG_ALLOW_RINGER_MODES);
		}
	}

	/**
	 * Mirrors setRingtoneVol for the notification stream. A level of 0 still changes the global
	 * ringer mode, so it also affects ringing.
	 */
	public void setNotifVol(int notifVol, int notifVibrate)
	{
		AudioManager myAM = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);

		int myNotifVolume = notifVol;
		
		myAM.setStreamVolume(AudioManager.STREAM_NOTIFICATION, myNotifVolume, AudioManager.FLAG_ALLOW_RINGER_MODES);

		if ( myNotifVolume == 0 && notifVibrate == 1 ) {
			myAM.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		} else if ( myNotifVolume == 0 && notifVibrate == 0 ) {
			myAM.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		} else {
			myAM.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
			if ( notifVibrate == 0 ) {
				if ( myAM.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE )
					myAM.setVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION, AudioManager.VIBRATE_SETTING_OFF);
			} 
			myAM.setStreamVolume(AudioManager.STREAM_NOTIFICATION, myNotifVolume, AudioManager.FLAG_ALLOW_RINGER_MODES);
		}

	}

	/**
	 * The value goes straight to setVibrateSetting, so it must be one of AudioManager's
	 * VIBRATE_SETTING values.
	 */
	public void setRingtoneVibrateMode(int ringVibrate)
	{
		AudioManager myAM = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
		myAM.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, ringVibrate);

	}
	
	public int getRingtoneVol()
	{
		AudioManager myAM = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
		int ringtoneVolume = myAM.getStreamVolume(AudioManager.STREAM_RING);
		return ringtoneVolume;
	}

	/**
	 * The ringer mode (0 silent, 1 vibrate, 2 normal) is what profiles and whitelist entries store
	 * as their vibrate value.
	 */
	public int getRingerMode()
	{
		AudioManager myAM = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
		return myAM.getRingerMode();
	}

	public int getSystemVol()
	{
		AudioManager myAM = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
		return myAM.getStreamVolume(AudioManager.STREAM_SYSTEM);
	}

	/**
	 * Puts back levels read earlier with the getters above.
	 */
	public void restore(int ringerVol, int notifVol, int systemVol, int ringerMode)
	{
		AudioManager myAM = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
		myAM.setStreamVolume(AudioManager.STREAM_SYSTEM, systemVol, AudioManager.FLAG_ALLOW_RINGER_MODES);
		// The ringer mode is passed as the vibrate flag to both setters; the ringer call runs
		// last, so its ringer-mode choice is the one left in effect.
		setNotifVol(notifVol, ringerMode);
		setRingtoneVol(ringerVol, ringerMode);
	}

	public int getRingtoneVibrateMode()
	{
		AudioManager myAM = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
		int vibrateMode = myAM.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER);
		return vibrateMode;
	}
	
	/**
	 * Sets only the level, without touching the ringer mode or vibrate setting.
	 */
	public void setNotifVol(int notifVol) 
	{	    
		AudioManager myAM = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);

		myAM.setStreamVolume(AudioManager.STREAM_NOTIFICATION, notifVol, AudioManager.FLAG_ALLOW_RINGER_MODES);
	}

	public void setNotifVibrateMode(int notifVibrate) 
	{
		AudioManager myAM = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
		myAM.setVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION, notifVibrate);

	}

	protected void broadcastVolChangeIntent()
	{

		Intent notificationIntent = new Intent("org.openintents.audio.action_volume_update");
		notificationIntent.putExtra("org.openintents.audio.extra_stream_type", -9999);
		notificationIntent.putExtra("org.openintents.audio.extra_volume_index", -9999);
		notificationIntent.putExtra("org.openintents.audio.extra_ringer_mode", -9999);
		// A null permission means any registered receiver of this action gets the broadcast.
		mContext.sendBroadcast(notificationIntent, null);
	}
	
	public int getNotifVol()
	{
		AudioManager myAM = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
		int notifVolume = myAM.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
		return notifVolume;
	}

	public int getNotifVibrateMode()
	{
		AudioManager myAM = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
		int vibrateMode = myAM.getVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION);
		return vibrateMode;
	}

	/**
	 * Looks the number up through PhoneLookup and returns the first row's name. No row, a null
	 * name or any exception all give "".
	 */
	public String getDisplayNameFromNumber(String incomingNumber)
	{
		boolean bFound = false;
		String displayName = "";
    	Cursor cursor = null;
    	
    	try {

    		// Uri.encode keeps characters such as '+' or '#' in the number intact inside the path
    		// segment.
    		Uri lookUpContactUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(incomingNumber));
    		cursor = mContext.getContentResolver().query(lookUpContactUri, new String[] { ContactsContract.Contacts.DISPLAY_NAME }, null,null,null);
    		if ( cursor.moveToFirst() ) {

    			displayName = cursor.getString(0);

    			if ( displayName != null )
    				bFound = true;
    		}    

    	} catch (Exception e) {

    		displayName = "";

    	} finally {
    		if (cursor != null) {
    			cursor.close();
    		}
    	}
    	
    	if ( !bFound ) {
    		displayName = "";
    	}
    	
    	return displayName;
	}
	
	/**
	 * Defaults are the current levels and the current ringer mode, so without a match those values
	 * are written back unchanged. Returns true only when a whitelist row was actually read.
	 */
	public boolean checkWhitelist(String incomingNumber, int type)
	{
		DbAdapter db = new DbAdapter(mContext);
		boolean bMatch = false;
		int ringtoneVol = this.getRingtoneVol();
		int ringtoneVibrate = this.getRingerMode();
		int notifVol = this.getNotifVol();
		int notifVibrate = this.getRingerMode();
		String displayName = "";

		try { 
			db.open(); 
		} catch (SQLException e) 
		{
		}
    	
		displayName = this.getDisplayNameFromNumber(incomingNumber);
		// Callers with no matching contact are looked up as the "unknown caller" entry.
		if ( displayName.equals("") )
			displayName = mContext.getString(R.string.unknown);
	
		if ( !displayName.equals("") ) {
		
			// The matched entry is the contact itself or a group holding it.
			String matchName = getWhitelistMatch(displayName);
			if ( !matchName.equals("") ) {
			
				Cursor c = db.queryWhitelistByDisplayName(matchName);
				if ( c != null ) {
					try {
						if ( c.moveToFirst() ) {
							// The stored name replaces the looked-up one but is only used in the
							// log line below.
							displayName = c.getString(c.getColumnIndex("display_name"));
							ringtoneVol = c.getInt(c.getColumnIndex("ringtone_vol"));
							ringtoneVibrate = c.getInt(c.getColumnIndex("ringtone_vibrate")); 
							notifVol = c.getInt(c.getColumnIndex("notif_vol")); 
							notifVibrate = c.getInt(c.getColumnIndex("notif_vibrate"));
	
							Log.d("DEBUG",displayName+" ringtone vibrate:"+String.valueOf(ringtoneVibrate));
							bMatch = true;
						}
					} catch (Exception e) { 
					}
					finally { 
						c.close();
					}
				}
			}
		}
		
		// -1 means the setting is left unchanged
		if ( type == TYPE_RINGER ) {
			// The vibrate setting is written before the volume because the volume setter may then
			// switch the ringer mode based on that vibrate value.
			if ( ringtoneVibrate != -1 )
				this.setRingtoneVibrateMode(ringtoneVibrate);
			if ( ringtoneVol != -1 )
				this.setRingtoneVol(ringtoneVol, ringtoneVibrate);
		}
		else {
			if ( notifVibrate != -1 )
				this.setNotifVibrateMode(notifVibrate);
			if ( notifVol != -1 )
				this.setNotifVol(notifVol, notifVibrate);
		}
		
		// Sent whether or not an entry matched.
		broadcastVolChangeIntent();
		
		if (db != null) 
			db.close();
		
		return bMatch;
	}
	
	private void stopVibration() {
		Vibrator myVib = (Vibrator)mContext.getSystemService(Context.VIBRATOR_SERVICE);
		myVib.vibrate(10L);
	}
	
	/**
	 * Defaults of 4 for both levels and 0 for both vibrate values apply when the profile row is
	 * missing or the query fails. The old levels are used only where the profile stores -1.
	 */
	public void setVolumeVibrateSettings(int oldRingerVol, int oldNotifVol) {

		AudioManager myAM = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
		int ringerVol, notifVol, ringerVibrate, notifVibrate;
		
		ringerVol = 4;
		notifVol = 4;
		ringerVibrate = 0;
		notifVibrate = 0;
		
		SharedPreferences activeProfilePref = mContext.getSharedPreferences("ACTIVE_PROFILE",0);
        // Falls back to the profile named by R.string.normal when no active profile has been
        // saved.
        String profileName = activeProfilePref.getString("name",mContext.getString(R.string.normal));

    	DbAdapter db = new DbAdapter(mContext);
    	Cursor c = null;

		try {
			db.open();
			c = db.queryProfileByName(profileName);
    		if ( c != null && c.moveToFirst() ) {
				ringerVol = c.getInt(c.getColumnIndex("ring_vol"));
				ringerVibrate = c.getInt(c.getColumnIndex("ring_vibrate"));
				notifVol = c.getInt(c.getColumnIndex("notif_vol"));
				notifVibrate = c.getInt(c.getColumnIndex("notif_vibrate"));
    		} 
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
    		if ( c != null )
    			c.close();
    	}
		
		db.close();
		
		// Example: a stored ring_vol of -1 with oldRingerVol 6 gives ringerVol 6.
		ringerVol = ( ringerVol != -1 ) ? ringerVol : oldRingerVol;
		notifVol = ( notifVol != -1 ) ? notifVol : oldNotifVol;
		
		
		// When the two levels differ, notifications_use_ring_volume is turned off so the
		// notification level is kept separate. Any exception is swallowed, so the volumes below
		// are still applied.
		if ( notifVol != ringerVol ) {
			try {
				Settings.System.putInt(mContext.getContentResolver(), "notifications_use_ring_volume", 0);
			} catch (Exception e) {
			}
		}
		
		myAM.setStreamVolume(AudioManager.STREAM_NOTIFICATION, notifVol, AudioManager.FLAG_ALLOW_RINGER_MODES);
		myAM.setStreamVolume(AudioManager.STREAM_RING, ringerVol, AudioManager.FLAG_ALLOW_RINGER_MODES);

		// Vibrate or silent mode needs both levels at 0. Example: ringer 0 with notification 3
		// gives normal mode.
		if ( ringerVol == 0 && notifVol == 0  && ringerVibrate == 1 ) {
			myAM.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		} else if ( ringerVol == 0 && notifVol == 0  && ringerVibrate == 0 ) {
			myAM.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		} else {
			myAM.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		}

		// The vibrate settings are written after the mode switch, so the profile's values are the
		// ones left.
		myAM.setVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION, notifVibrate);
		myAM.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, ringerVibrate);

		broadcastVolChangeIntent();
	}
	
	/**
	 * Returns the whitelist entry name (the contact or a group holding it) only when the active
	 * profile has whitelisting enabled and the entry is selected in it; otherwise "". A missing
	 * profile or an SQL error gives "".
	 */
	public String getWhitelistMatch(String displayName)
	{
		String whitelistStatus = "";

    	SharedPreferences activeProfilePref = mContext.getSharedPreferences("ACTIVE_PROFILE",0);
        String profileName = activeProfilePref.getString("name",mContext.getString(R.string.normal));

    	DbAdapter db = new DbAdapter(mContext);
    	Cursor c = null;
    	
    	try {
    		db.open();
    		c = db.queryProfileByName(profileName);
    		if ( c != null && c.moveToFirst() ) {
        		// A zero enable_whitelist skips the lookup, leaving the result as "".
        		if ( c.getInt(c.getColumnIndex("enable_whitelist")) != 0 ) {
            		whitelistStatus = db.findWhitelistMatch(profileName, displayName);
        		}
    		}
    	} catch (SQLException e) {
    		e.printStackTrace();
    	} finally {
    		if ( c != null )
    			c.close();
    	}
    	
    	db.close();
    	
    	return whitelistStatus;
    	
	}
}
