/*
 * Applies a brightness level from an intent extra to the system settings and to this window. After
 * 500 ms it launches the app named by the packageName extra and finishes.
 */
package com.zennolin.ProfileScheduler;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.WindowManager;

public class UpdateBrightnessActivity extends Activity {
    private String mPackageName = "";
	private static final int SCREEN_MODE_MANUAL = 0;
	private static final int SCREEN_MODE_AUTO = 1;	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
        setContentView(R.layout.profile_scheduler_dummy);

	    Intent i = getIntent();
        // -1 leaves brightness unchanged, -2 switches to automatic, and any other value is written
        // as a manual 0–255 level; the default is 125.
        int brightness = i.getIntExtra("brightness", 125);
        mPackageName = i.getStringExtra("packageName");
	    
	    setBrightness(brightness);	    
	}

    private void setBrightness (int brightness) {
    	try {
    		ContentResolver cr = getContentResolver();
        	WindowManager.LayoutParams lp = getWindow().getAttributes();
        	// Only the -2 and manual branches apply this value to the window; with -1 it is never
        	// set.
        	lp.screenBrightness = 0.1f;
	  	 
	  	    if (brightness == -1) {
	  	    	// leave brightness as is.
	  	    }
	  	    else if (brightness == -2) {	     
	  	    	Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE, SCREEN_MODE_AUTO);	    	
      			// The window uses the stored level scaled to 0..1, so 255 gives 1.0.
      			lp.screenBrightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS) / (float)255;
    	    	// Assigning replaces all other window flags, so touches pass through this window.
    	    	lp.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
	        	getWindow().setAttributes(lp);
	  	    }
	  	    else {
      			Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE, SCREEN_MODE_MANUAL);      			
    	    	Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS, brightness);
    	    	// For example, 128 gives about 0.502.
    	    	lp.screenBrightness = brightness / (float)255;
    	    	if (brightness == 0) {
    	    		
    	    	// use the lowest non-zero window brightness (value 1) instead of 0
    	    		lp.screenBrightness =  1 / (float)255;
    	    	}
    	    	lp.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
    	    	getWindow().setAttributes(lp);	    
	  	    }
	  	    
        	final Activity activity = this;
	        // The delay runs on a background thread, after the window change has been applied;
	        // finish is called from that thread.
	        Thread t = new Thread() {
	        	@Override
	        	public void run() {
	        	      try {
	        	        sleep(500);
	        	      } catch (InterruptedException ie){
	        	      }
	        	      
	        	      launchApp();
	        	      activity.finish();
	        	 }
	        };	        
	        t.start();
    	} catch (Exception e) {
    		Log.d("Bright","setBrightness: " + e);
    	}
    }

    private void launchApp() {
    	try {
       		PackageManager pm = getPackageManager();
       		// If no launch intent is found, startActivity fails inside the catch, and the activity
       		// still finishes.
       		Intent launchIntent = pm.getLaunchIntentForPackage(mPackageName);
       		startActivity(launchIntent);
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }

}
