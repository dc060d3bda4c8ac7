/*
 * Reacts to phone call state changes. On a ringing call it applies either the caller's whitelist
 * settings or the current levels. When the call goes idle or off-hook, it starts a background
 * restore of the active profile's sound settings after 200 ms. bRestore is set by the ringing
 * branch and cleared after one restore, so each later idle or off-hook callback restores at most
 * once. bCheck is cleared once the ringing branch runs, and that branch is skipped while it stays
 * false.
 */
package com.zennolin.ProfileScheduler;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

public class MyPhoneStateListener extends PhoneStateListener{

	private boolean bCheck = true;
	/**
	 * Starts true, so the first idle or off-hook callback restores even without a ring before it.
	 */
	private boolean bRestore = true;
	private Context mContext;
	
	public MyPhoneStateListener(Context context) {
		super();
		this.mContext = context;
	}
	
	@Override
    public void onCallStateChanged(int state, String incomingNumber)
    {
		MyPhoneSettings myPhoneSettings = new MyPhoneSettings(mContext);

		int ringerVol, ringerVibrate, notifVol;

		// Current levels are read on every callback; the restore branches pass them as fallbacks
		// for profile values of -1.
		ringerVol = myPhoneSettings.getRingtoneVol();
		ringerVibrate = myPhoneSettings.getRingerMode();
		notifVol = myPhoneSettings.getNotifVol();
		myPhoneSettings.getNotifVibrateMode();
		
		boolean bEnableWhitelist = false;

		Log.d("DEBUG","incoming call");
		Log.d("DEBUG","At receiver ringer:"+String.valueOf(ringerVol));
		
		switch( state )
		{

		case TelephonyManager.CALL_STATE_IDLE:
			Log.d("DEBUG","CALL_STATE_IDLE");
			if ( bRestore ) {
				// Example: a profile ring_vol of -1 with a current ringer level of 5 leaves the
				// ringer at 5 after the restore.
				restoreSoundSettings(ringerVol, notifVol, true);
				bRestore = false;
			}
			break;
		case TelephonyManager.CALL_STATE_OFFHOOK:
			if ( bRestore ) {
				restoreSoundSettings(ringerVol, notifVol, true);
				bRestore = false;
			}
			break;
		case TelephonyManager.CALL_STATE_RINGING:
			if ( bCheck ) {

				bRestore = true;
				SharedPreferences uiPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
				// Whitelisting counts as enabled when the preference has never been set.
				bEnableWhitelist = uiPreferences.getBoolean("enableWhitelistPref", true);
				if ( bEnableWhitelist ) {

					myPhoneSettings.checkWhitelist(incomingNumber, MyPhoneSettings.TYPE_RINGER);	
				}
				else {

					// Without whitelisting, the current ringer mode and level are written back and
					// the update is broadcast.
					if ( ringerVibrate != -1 ) {
						myPhoneSettings.setRingtoneVibrateMode(ringerVibrate);
						Log.d("DEBUG","set vibrator");
					}

					if ( ringerVol != -1 ) {
						myPhoneSettings.setRingtoneVol(ringerVol, ringerVibrate);
						Log.d("DEBUG","change ringtone");
					}
					myPhoneSettings.broadcastVolChangeIntent();
				}

				bCheck = false;
			}
			break;
		}
	}

	// Restores the active profile's sound settings on a background thread, optionally after a short delay
	private void restoreSoundSettings(final int ringerVol, final int notifVol, final boolean bDelay)
	{
		final int duration;
		if ( bDelay )
			duration = 200;
		else
			duration = 0;

		// The restore runs on its own thread so the callback returns without waiting out the
		// delay; an interrupted sleep goes straight on to the restore.
		Thread t = new Thread() {
			@Override
			public void run() {
				try {
					sleep(duration);
				} catch (InterruptedException e) {
				}
				MyPhoneSettings myPhoneSettings = new MyPhoneSettings(mContext);
				myPhoneSettings.setVolumeVibrateSettings(ringerVol, notifVol);
				Log.d("DEBUG","ringtone settings restored");
			}
		};
		t.start();
	}
}
