/*
 * Handles an incoming-SMS intent on the IntentService worker thread. It first captures the current
 * ringtone, notification and system volumes and the ringer mode through MyPhoneSettings. Unless a
 * call is off hook, it reads the sender from the message PDUs. When a sender is found, the
 * notification volume is set to the captured value (only for senders that checkWhitelist rejects,
 * when the whitelist preference is on). A VolumeRestoreThread is then started with all captured
 * values. getRingtoneDuration measures the default notification sound in milliseconds.
 */
package com.zennolin.ProfileScheduler;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.util.Log;

public class ReceiveSMSIntentService extends IntentService {
	static String TAG = "ReceiveSMSIntentService";
	
	/**
	 * Static, and reassigned from DebugLogger.getInstance at each intent.
	 */
	static DebugLogger logger;

	
	public ReceiveSMSIntentService() {
		super("ReceiveSMSIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		logger = DebugLogger.getInstance(this);		
		SharedPreferences sysPref = PreferenceManager.getDefaultSharedPreferences(this);
		
		// These values are read before any volume is set here and are passed unchanged to
		// setNotifVol and the restore thread.
		final MyPhoneSettings volumeRestorer = new MyPhoneSettings(this);
		int ringerVolume = volumeRestorer.getRingtoneVol();
		int notifVolume = volumeRestorer.getNotifVol();
		int systemVolume = volumeRestorer.getSystemVol();
		int ringerMode = volumeRestorer.getRingerMode();
		
		TelephonyManager tm = (TelephonyManager) this
				.getSystemService(TELEPHONY_SERVICE);
		// OFFHOOK means a call is active or being dialed; all SMS handling is skipped then.
		int state = tm.getCallState();
		if (state != TelephonyManager.CALL_STATE_OFFHOOK) {


				logger.writeLog(TAG + " - Receive SMS", true);
				
				logger.writeLog(TAG + " - ringer vol:" + ringerVolume + ", notif Vol:" + notifVolume + ", system vol:" + systemVolume, true);
				
			
				Log.d("DEBUG", "At receiver ringer:" + String.valueOf(ringerVolume));
				
				String from = "";
		        Bundle bundle = intent.getExtras();
		        if (bundle != null) {

		          try{
		          // Each PDU is parsed in order, so from ends up as the originating address of the
		          // last one. A missing pdus extra or any parse failure leaves from empty, which
		          // skips every volume change below.
		          Object[] pdus = (Object[]) bundle.get("pdus");
		          final SmsMessage[] messages = new SmsMessage[pdus.length];
		          int i = 0;
		          for (SmsMessage message : messages) {		          
		        	  messages[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
					  from = messages[i].getOriginatingAddress();
					  i++;
				  }

		          }
		          catch (Exception e) {
					from = "";
				  }


				}
		        
		        
		        if (!from.equals("")) {
		        	
		        	
		    		// Treated as enabled when the preference has never been set.
		    		if (sysPref.getBoolean("enableWhitelistPref", true)) {
		    			
		    			logger.writeLog(TAG + ": Whitelist is enabled", true);
		    			
		    			if (!volumeRestorer.checkWhitelist(from, MyPhoneSettings.TYPE_NOTIFICATION)) {
			    			logger.writeLog(TAG + ": Whitelist contact not selected", true);
							volumeRestorer.setNotifVol(notifVolume, ringerMode);
							logger.writeLog(TAG + ": set notif vol=" + notifVolume, true);
		    			}
		    			
		    		}//.....if whitelist is enabled
		    		else {
						volumeRestorer.setNotifVol(notifVolume, ringerMode);
						logger.writeLog(TAG + ": set notif vol=" + notifVolume, true);
		    		}
		    		
					// Started for every message with a sender, whatever the whitelist check
					// decided.
					scheduleRingerRestore(ringerVolume, notifVolume, systemVolume, ringerMode, true);		    			    		
		        	
		        }
		        
		}//.....if not call off hook
		
	}


	
	/**
	 * startService is passed straight to the thread; the only call here passes true.
	 */
	private void scheduleRingerRestore(int ringerVolume, int notifVolume, int systemVolume, int ringerMode, boolean startService) {
			
			new VolumeRestoreThread(this, startService, ringerVolume, notifVolume, systemVolume, ringerMode).start();					
	}
	

    /**
     * Prepares a MediaPlayer on the default notification sound and reads its duration in
     * milliseconds. It returns 0 if any step throws, and the player is released in every case.
     */
    final int getRingtoneDuration()
    {
    	Uri ringtoneUri = RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_NOTIFICATION);        
        int duration = 0;
        MediaPlayer mediaPlayer = null;
        try
        {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setDataSource(this, ringtoneUri);
            mediaPlayer.prepare();
            duration = mediaPlayer.getDuration();
            
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (mediaPlayer != null) {
                mediaPlayer.release();
            }
        }
        
        return duration;
    }	

}
