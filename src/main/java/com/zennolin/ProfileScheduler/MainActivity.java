package com.zennolin.ProfileScheduler;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Main screen: a navigation drawer over one fragment container, R.id.frame. Each launch reapplies
 * rules, alarms and the active profile before showing any UI.
 */
public class MainActivity extends android.support.v7.app.AppCompatActivity
				          implements NavigationView.OnNavigationItemSelectedListener, ProfileMarker {

    // boolean to signal that the Scenario Fragment needs to be refreshed 
	protected static boolean needsFragmentRefresh = false;
	protected AdView adView;
	
	private FirebaseAnalytics analytics;
	private DebugLogger logger;
	private SharedPreferences activeProfilePrefs;
	/**
	 * Holds the stored "name" from ACTIVE_PROFILE. Empty means none is stored, and onCreate then
	 * activates the normal profile.
	 */
	private String lastActiveProfile = "";
	
	int tipIndex = 0;
	/**
	 * -1 means nothing is pending. It is set in onActivityResult and consumed in onPostResume,
	 * because a fragment transaction committed in onActivityResult can run before the activity
	 * state is restored and throw IllegalStateException.
	 */
	private int pendingFragmentId = -1;
	/**
	 * Registered in onResume and unregistered in onPause, so profile activations are only received
	 * while this screen is in front.
	 */
	private BroadcastReceiver profileActivationReceiver = new ProfileActivationReceiver(this);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        android.support.v7.app.ActionBarDrawerToggle toggle = new android.support.v7.app.ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        //the Bundle type defines a set of values that an Intent can carry around, 
        //it can just be empty 
        Bundle bundle = new Bundle();
        // Obtain the FirebaseAnalytics instance.
        this.analytics = FirebaseAnalytics.getInstance(this);
        //log an event
        analytics.logEvent(FirebaseAnalytics.Event.APP_OPEN, bundle);

        adView = (AdView) findViewById(R.id.adMob);

        loadAd(); //checks debug mode and loads an ad 

        logger = DebugLogger.getInstance(this);
        logger.writeLog("MainActivity: launch application", true);

		activeProfilePrefs = getSharedPreferences("ACTIVE_PROFILE", 0);
        SharedPreferences.Editor editor = activeProfilePrefs.edit();
        // Every launch clears manual_trigger before any rule or profile activation below runs.
        editor.putBoolean("manual_trigger", false);
        editor.apply();
        // Runs before any rule setup or profile activation in this method.
        migrateRingerModes();

        ProfileListFragment firstFragment = new ProfileListFragment();
        //Support Fragment Manager: to interact with fragments associated with activities 
        android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.frame, firstFragment);
        transaction.commit();
        
        RuleProfileUpdater pu = new RuleProfileUpdater(this);
        DbAdapter dba = new DbAdapter(this);
        dba.open();
        if (dba.countRows("profiles") == 0) {
        	pu.createDefaultProfiles();
        }
        dba.close();
        
        //retrieves a SharedPreferences object for accessing preferences that are shared
        // across an entire app
        SharedPreferences prefs = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(this);
        // The service starts if the user enabled it or any background rule exists. The pref is
        // then forced to true so the setting matches the running service.
        if (prefs.getBoolean("enableBgServicePref", false) || pu.resolveScenarioState() != 0) {
        	startService(new Intent(this, PSService.class));
        	SharedPreferences.Editor prefEditor = prefs.edit();
			prefEditor.putBoolean("enableBgServicePref", true);
			prefEditor.apply(); 
        }
        
        // MyStartUpService runs the same steps, but schedules alarms before restoring rule states.
        pu.resolveScenarioState();
        pu.saveBatteryLevel();
        pu.clearLocationRecords();
        pu.updatePeriodicRules();
        AlarmScheduler alarm = new AlarmScheduler(this);
        alarm.getNextSchedule(false);
        alarm.close();
        pu.updateLocationType();
        
        pu.scheduleLocationAlarm("com.zennolin.action.LOCATION_UPDATE",
        		   5000);
        
        lastActiveProfile = activeProfilePrefs.getString("name", "");
        
        // If a LAUNCH_APP scenario handled the launch, no profile is activated here. Otherwise the
        // last stored profile is reapplied, or the normal profile if none is stored.
        if(pu.updateFromRules("com.zennolin.action.LAUNCH_APP", false,
        		    false) == false) {
        	//start the default profile if there is no last active profile
        	if(lastActiveProfile.equals("")) {
        		pu.activateProfile(getString(R.string.normal), "", "", -1, "", true, true);	
        	}
        	else { //start the last active profile
        		pu.activateProfile(lastActiveProfile, "", "", -1, "", true, true);
        		System.out.println("activate profile:" + lastActiveProfile);
        	}
			logger.writeLog("MainActivity: Activate profile", true);			
        }
        
        pu.updateWidgets();
        

        //if it is the first time, run the intro, otherwise show the tip 
        if(activeProfilePrefs.getBoolean("first_time", true)) {
        	Intent intent = new Intent(this, IntroActivity.class);
        	startActivity(intent);

        }
        else if(prefs.getBoolean("quickTipPref", true)) {
     		showQuickTip();
         }
	
     	// Also rechecked after every activity result, so the dialog reappears until the permission
     	// is granted.
     	checkWriteSettingsPermission();
	}

	@Override
	public void onPostResume() {
		super.onPostResume();

		if (pendingFragmentId != -1) {
			showPendingFragment();

		}
	}
	
    /**
     * Ids other than the four listed leave the current fragment in place. Unlike
     * onNavigationItemSelected, nav_whitelist is not checked for telephony here.
     */
    public void showPendingFragment() {
    	
    	if(pendingFragmentId == R.id.nav_profile) {
    		ProfileListFragment fragment = new ProfileListFragment();
    		android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction(); 
            transaction.replace(R.id.frame, fragment);
            transaction.commit();
    	}
    	else if(pendingFragmentId == R.id.nav_rule) {
    		ScenarioFragment fragment = new ScenarioFragment();
    		android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction(); 
            transaction.replace(R.id.frame, fragment);
            transaction.commit();
    	}
    	else if(pendingFragmentId == R.id.nav_whitelist) {
    		WhitelistFragment fragment = new WhitelistFragment();
    		android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction(); 
            transaction.replace(R.id.frame, fragment);
            transaction.commit();
    	}
    	else if(pendingFragmentId == R.id.nav_location) {
    		LocationListFragment fragment = new LocationListFragment();
    		android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction(); 
            transaction.replace(R.id.frame, fragment);
            transaction.commit();    		
    	}
		// Cleared whether or not an id matched, so a pending id is acted on at most once.
		pendingFragmentId = -1; 
	    
    }

    //one-time migration of the ringer mode values
    //this method calls db queries to update the profiles and whitelist database 
	public void migrateRingerModes() {
		DbAdapter dba = new DbAdapter(this);
		
		try {
			dba.open();
		}
		catch(SQLException sqlEx) {
		}
		
		// The flag key must stay spelled exactly as stored, or existing installs run the migration
		// again.
		if(activeProfilePrefs.getBoolean("mgirate_ringer_mode2", false)
				 == false) {
		
			Cursor c = dba.queryTable("profiles", true);
			if(c != null) {
				if(c.moveToFirst()) {
					do {
						String profileName = c.getString(c.getColumnIndex("name"));
						int ringVolume = c.getInt(c.getColumnIndex("ring_vol"));
						
						int notifVolume = c.getInt(c.getColumnIndex("notif_vol"));

						//profiles with a muted ring or notification volume get ring_vibrate 0,
						//all others get 2
						if(ringVolume == 0 || notifVolume == 0) {
							// Example: ring_vol 5 with notif_vol 0 gives ring_vibrate 0; ring_vol
							// 5 with notif_vol 3 gives 2.
							dba.updateIntByColumn("profiles", "name", profileName, "ring_vibrate", 0);
						}
						else {
							dba.updateIntByColumn("profiles", "name", profileName, "ring_vibrate", 2);
						}							
					} while(c.moveToNext());
				}
				c.close();
			}
			Cursor c2 = dba.queryTable("whitelist", true);
			if(c2 != null) {
				if(c2.moveToFirst()) {
					do {
						int rowId = c2.getInt(c2.getColumnIndex("_id"));
						// Every whitelist row gets 2, whatever its current value.
						dba.updateIntById("whitelist", rowId, "ringtone_vibrate", 2);

					} while(c2.moveToNext());
				}
				c2.close();
			}
			
			//set a boolean of converting ringer modes so the program will not run
			//this again next time
			SharedPreferences.Editor e = activeProfilePrefs.edit();
			// Written only after both tables are updated. A crash before this point repeats the
			// whole migration, which rewrites the same fixed values.
			e.putBoolean("mgirate_ringer_mode2", true);
			e.apply();
		}
		
		dba.close();
	}
	

    @Override
    public void onResume() {
        super.onResume();
        System.out.println("on resume");
        
        IntentFilter intentFilter =new IntentFilter("com.zennolin.action.ACTIVATE_PROFILE");
        android.support.v4.content.LocalBroadcastManager.getInstance(this).registerReceiver(profileActivationReceiver, 
        								  intentFilter);

        // Only ScenarioFragment and ProfileListFragment are refreshed. The flag is cleared even
        // when another fragment is showing, so that refresh is dropped.
        if(MainActivity.needsFragmentRefresh) {
        	// refresh if needed
        	Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.frame);
        	if(fragment != null && fragment instanceof ScenarioFragment) {
        		System.out.println("updating scenario fragment");
        		((ScenarioFragment)fragment).refreshList();
        	}
        	else if(fragment != null && fragment instanceof ProfileListFragment) {
        		System.out.println("updating profile fragment");
        		((ProfileListFragment)fragment).refreshMode();
        	}
        	MainActivity.needsFragmentRefresh = false;
        } 
    }
    
    @Override
    public void onPause() {
    	// Pairs with the registration in onResume. Unregistering an unregistered receiver is a
    	// no-op in LocalBroadcastManager.
    	android.support.v4.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(profileActivationReceiver);
    	super.onPause();
    }
    
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Back closes an open drawer first and only leaves the activity when the drawer is already
        // closed.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

 

	@Override
	public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        if (id == R.id.nav_profile) {
    		ProfileListFragment firstFragment = new ProfileListFragment();
        	
          	android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction(); // the Support Fragment Manager
          	transaction.replace(R.id.frame, firstFragment);
          	transaction.commit();
          	
        } else if (id == R.id.nav_rule) {
          	ScenarioFragment fragment = new ScenarioFragment();
          	
          	android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction(); // the Support Fragment Manager
          	transaction.replace(R.id.frame, fragment);
          	transaction.commit();
        } else if (id == R.id.nav_whitelist) {
            // The whitelist needs telephony. Without it the current fragment stays and only a
            // toast is shown.
            if(ProfileUtils.hasTelephony(this)) {
                WhitelistFragment fragment = new WhitelistFragment();

                android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction(); // the Support Fragment Manager
                transaction.replace(R.id.frame, fragment);
                transaction.commit();
            }
            else {
                Toast.makeText(this, R.string.no_telephony, Toast.LENGTH_SHORT).show();
            }
        } else if (id == R.id.nav_location) {
            LocationListFragment fragment = new LocationListFragment();

            android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction(); // the Support Fragment Manager
            transaction.replace(R.id.frame, fragment);
            transaction.commit();
        } else if (id == R.id.nav_settings) {
        	//open settings activity 
	    	Intent intent = new Intent(this, ProfilePreferences.class);
	    	// Request code 0 selects the settings branch in onActivityResult.
	    	startActivityForResult(intent, 0);
        } else if (id == R.id.nav_help) {
        	Intent intent = new Intent(this, HelpActivity.class);
        	startActivity(intent);

        } else if (id == R.id.nav_iap) {
        	openPlusPurchase();
        } 

        // The drawer closes for every item, including a refused whitelist and the plus dialog.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }
    
    //loads an ad unless debug mode is on, in which case the ad view is hidden 
    private void loadAd() {
    		// In debug mode no ad is requested and the view is hidden.
    		if(FeatureFlags.isDebug == false) {
    			try {
    					AdRequest adRequest = new AdRequest.Builder().build();

    		           // Start loading the ad in the background.
    		           adView.loadAd(adRequest);
    				}
    				catch(Exception ex) {
    					// A failed ad request is only printed, and the view stays visible.
    					ex.printStackTrace();
    				}
    	      	}
    	      	else {
    	      		adView.setVisibility(View.GONE);
    	      	}
    		}  
    
  //executes when the plus item in the navigation drawer is selected 
    public void openPlusPurchase() {
    	// Stays empty if psplus.txt cannot be opened. The plus dialog is still shown, with empty
    	// text.
    	String result = "";
    	
    	BufferedReader inputReader = null;
    	
     	try {
     		//trying to open the file psplus.txt in assets folder 
     		inputReader = new BufferedReader(new InputStreamReader((getAssets().open("psplus.txt")))); 

     		String inputString;
     		while ((inputString = inputReader.readLine()) != null) {
     			// Each line gets a trailing newline, so "a" and "b" become "a\nb\n".
     			result += inputString + "\n";
     		}	
     	} catch (Exception e) {
     		e.printStackTrace();
     	}
     	finally {
     		//close the BufferedReader
     		if(inputReader != null) {
         		try {
     				inputReader.close();
     			} catch (IOException e1) {
     				e1.printStackTrace();
     			}
     		}
     	}

    	ProfileUtils.showPlusDialog(this, this, getString(R.string.go_plus), result);
	}
    
    
    @Override
    //request code 0 is used when exiting the Settings activity, request code 1 returns
    //the fragment that should be shown next 
    protected void onActivityResult(int requestCode, int responseCode, Intent data) {
    	// Only RESULT_OK results are handled. Request code 2 from the write-settings screen has no
    	// branch, but the permission recheck below runs for every result.
    	if(responseCode == RESULT_OK) {
    		System.out.println("onActivityResult1");
    		System.out.println("request code:" + requestCode);
    		if(requestCode == 0) {
    			System.out.println("request code = settings");
	            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.frame);
	            if (fragment != null && fragment instanceof ScenarioFragment) {
	                ((ScenarioFragment) fragment).refreshList();
	            }
    		}
    		else if(requestCode == 1) {
    			// A missing extra falls back to the profile list. The transaction is deferred to
    			// onPostResume.
    			pendingFragmentId = data.getIntExtra("fragment", R.id.nav_profile);
    		}
    	
    	}
    	
    	checkWriteSettingsPermission();
    	super.onActivityResult(requestCode, responseCode, data);
    } 
    
    
    /**
     * Below API 23, WRITE_SETTINGS is granted at install and there is no runtime check, so this
     * returns true.
     */
    private boolean checkWriteSettingsPermission() {
    	
    	  //if android version is marshmallow or higher and user is not
    	     //allowed to write system settings, ask for the permission 
    	    if (Build.VERSION.SDK_INT >= 23)
    	    {
    	      boolean canWrite = Settings.System.canWrite(this);
    	      if (!canWrite)
    	      {
    	    	  showWriteSettingsDialog();
    	      } 
    	      return canWrite;
    	    }
    	    return true;
    }
    
    
    public void showWriteSettingsDialog() {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.permission));
		builder.setMessage(getString(R.string.permission_msg));
		
		builder.setCancelable(false)
		       .setPositiveButton(getString(R.string.ok), new WriteSettingsDialogListener(MainActivity.this));
		
		builder.show();

    }
  
    /**
     * Request code 2 comes back through onActivityResult, where the permission is checked again.
     */
    @TargetApi(23)
    final void requestWriteSettingsPermission()
    {
      Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
      // The package URI opens this app's own entry on the write-settings screen.
      i.setData(Uri.parse("package:" + getPackageName()));
      startActivityForResult(i, 2);
    }
    

  //Quick Tip to help people with activating each of the options in the app 
    public void showQuickTip() {
    	LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	View tipView = inflater.inflate(R.layout.quicktip_dialog, (ViewGroup) findViewById(R.id.layout_tip));

    	TextView tipTextView = (TextView)tipView.findViewById(R.id.text_tip);
    	// tipIndex must stay within FeatureFlags.optionTitles, or this throws
    	// ArrayIndexOutOfBoundsException.
    	tipTextView.setText(FeatureFlags.optionTitles[tipIndex]);
    	//Creates a checkbox which allows the user to customize whether pop-up of tips will occur
    	//whenever the app is launched
    	CheckBox showOnLaunchCheckBox = (CheckBox) tipView.findViewById(R.id.checkbox_show);
    	
    	//have an Alert Dialog box pop up with specific information about 'Quick Tips'. User can 
    	//then go to the next Tip or dismiss it 
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setView(tipView);
    	builder.setTitle(getString(R.string.quick_tips));

    	builder.setCancelable(true)
    		   .setNegativeButton(getString(R.string.dismiss_button), 
    				   new QuickTipDismissListener2(this, showOnLaunchCheckBox))
    		   .setPositiveButton(getString(R.string.next_button), 
    				   new QuickTipNextListener(MainActivity.this));
    	builder.show();
    }


}
