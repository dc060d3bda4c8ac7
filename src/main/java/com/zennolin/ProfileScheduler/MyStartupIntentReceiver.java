package com.zennolin.ProfileScheduler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

//Forwards the received broadcast, with its action and extras, to MyStartUpService 
public class MyStartupIntentReceiver extends BroadcastReceiver {

	private static String logTag = "MyStartupIntentReceiver";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Handing the work to an IntentService keeps onReceive short and moves it off the main
		// thread.
		Intent myServiceIntent = new Intent(context, MyStartUpService.class);
		myServiceIntent.putExtras(intent);
		


		// putExtras copies only extras, and MyStartUpService branches on the action.
		myServiceIntent.setAction(intent.getAction());

		//the data associated with the event is sent to our own MyStartUpService 
		context.startService(myServiceIntent);
		
		
	}

}
