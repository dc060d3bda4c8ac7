package com.zennolin.ProfileScheduler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

/**
 * Routes call-state and incoming SMS broadcasts to their handlers.
 */
public class MyPhoneStateReceiver extends BroadcastReceiver {
	
	private static MyPhoneStateListener sPhoneListener;
	
	@Override
    public void onReceive(Context context, Intent intent) {
		//if it is for the telephone call state 
        if (intent.getAction().equals("android.intent.action.PHONE_STATE")){
        	TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE); // TelephonyManager object
            if (sPhoneListener != null) {
            	telephony.listen(sPhoneListener, PhoneStateListener.LISTEN_NONE);
            }
            MyPhoneStateListener customPhoneListener = new MyPhoneStateListener(context);
            // A new MyPhoneStateListener is registered on each PHONE_STATE broadcast. The
            // previously registered listener is removed first.
            telephony.listen(customPhoneListener, PhoneStateListener.LISTEN_CALL_STATE); //PhoneStateListener object
            sPhoneListener = customPhoneListener;


        }
        
        else if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) {
        	Intent smsIntent = new Intent(context, ReceiveSMSIntentService.class);
        	// The extras are copied so the service receives the SMS payload of the broadcast.
        	smsIntent.putExtras(intent);
        	context.startService(smsIntent);
        }
        
        
    }

}
