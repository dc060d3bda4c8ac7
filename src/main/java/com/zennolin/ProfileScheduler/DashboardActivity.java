/*
 * Shows the home screen: the active profile's name, icon, colour, status line, next profile and
 * stream volumes, plus four shortcut tiles and four connection indicators. onCreate wires the
 * tiles to their listeners, picks the ad ViewSwitcher child, requests an ad, opens the database,
 * then calls loadProfileInfo and then updateConnectionIcons. loadProfileInfo merges the
 * ACTIVE_PROFILE and TIMER_PREFERENCE preferences with the matching profile row and stores that
 * row's volume and connection settings in fields. updateConnectionIcons reads the wifi and
 * bluetooth fields, so it must run after loadProfileInfo.
 */
package com.zennolin.ProfileScheduler;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.NativeExpressAdView;

public class DashboardActivity extends android.support.v7.app.AppCompatActivity {
	private RelativeLayout 		layoutUpper;
	private ImageView 			airplaneIcon;
	private ImageView 			wifiIcon;
	private ImageView 			bluetoothIcon;
	private ImageView 			mobileIcon;
	
	/**
	 * Filled from the active profile's row by loadProfileInfo and left at 0 when no row matches. A
	 * value of -1 makes the volume line show that stream's current system level in parentheses
	 * instead.
	 */
	private int 				ringVolume;
	private int					notifVolume;
	private int					systemVolume;
	private int					alarmVolume;
	private int					mediaVolume;
	private int					voiceVolume;
	
	/**
	 * Opened in onCreate and released in onDestroy; loadProfileInfo uses its own separate adapter.
	 */
	private DbAdapter 			database;
	/**
	 * The profile's wifi and bluetooth settings from loadProfileInfo. updateConnectionIcons treats
	 * 1 as on and -1 as following the system setting. Locals with the same names shadow these
	 * there, hence the this. prefix.
	 */
	private int 				wifiState;
	private int 				bluetoothState;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.dashboard_layout);
		NativeExpressAdView adView = (NativeExpressAdView)findViewById(R.id.adView);

		layoutUpper = (RelativeLayout) findViewById(R.id.layout_upper);
		
		RelativeLayout profileButton 	= (RelativeLayout) findViewById(R.id.profile_button);		
		RelativeLayout ruleButton 		= (RelativeLayout) findViewById(R.id.rule_button);
		RelativeLayout locationButton 	= (RelativeLayout) findViewById(R.id.location_button);
		RelativeLayout whitelistButton 	= (RelativeLayout) findViewById(R.id.whitelist_button);
		
		// Each tile reuses the child ids imageview_icon and textview_title, so the lookups are
		// scoped to the tile's own layout.
		ImageView 		profileIcon = (ImageView) profileButton.findViewById(R.id.imageview_icon);
		ImageView 		ruleIcon 	= (ImageView) ruleButton.findViewById(R.id.imageview_icon);
		ImageView 		locationIcon= (ImageView) locationButton.findViewById(R.id.imageview_icon);
		ImageView 		whitelistIcon= (ImageView) whitelistButton.findViewById(R.id.imageview_icon);
		
		airplaneIcon	= (ImageView) findViewById(R.id.imageview_airplane);
		bluetoothIcon	= (ImageView) findViewById(R.id.imageview_bluetooth);
		wifiIcon		= (ImageView) findViewById(R.id.imageview_wifi);
		mobileIcon		= (ImageView) findViewById(R.id.imageview_mobile);

		TextView	profileTitle	= (TextView) profileButton.findViewById(R.id.textview_title);
		TextView	ruleTitle	= (TextView) ruleButton.findViewById(R.id.textview_title);
		TextView	locationTitle	= (TextView) locationButton.findViewById(R.id.textview_title);
		TextView	whitelistTitle	= (TextView) whitelistButton.findViewById(R.id.textview_title);
		
		profileIcon.setImageResource(R.drawable.ic_list_vol_normal);	
		ruleIcon.setImageResource(R.drawable.ic_rule_unchecked);	
		locationIcon.setImageResource(R.drawable.ic_list_z_places);
		whitelistIcon.setImageResource(R.drawable.ic_menu_whitelist);
		
		profileTitle.setText(getString(R.string.profile));
		ruleTitle.setText(getString(R.string.rule));
		locationTitle.setText(getString(R.string.location));
		whitelistTitle.setText(getString(R.string.whitelist));

		// Click handlers are set on each tile's icon view, not on the tile layout.
		profileIcon.setOnClickListener(new ProfileClickListener(this));
		ruleIcon.setOnClickListener(new RuleClickListener(this));	
		whitelistIcon.setOnClickListener(new WhitelistClickListener(this));
		locationIcon.setOnClickListener(new LocationClickListener(this));
		
		final ViewSwitcher viewSwitcher = (ViewSwitcher) findViewById(R.id.viewSwitcher_ad);
		// Both branches still go on to load the ad below; only the displayed switcher child
		// differs.
		if (FeatureFlags.isDebug) {
			viewSwitcher.setDisplayedChild(1);
		} else {
			viewSwitcher.setDisplayedChild(0);
		}
		
		// addTestDevice registers one device id so that device is served test ads.
		AdRequest adRequest = new AdRequest.Builder()
		.addTestDevice("35F40D130FA1ECEA10D7A027D36881AB").build();
		adView.loadAd(adRequest);
		
		database = new DbAdapter(this);
		try {
			database.open();
		} catch (SQLException e) {
		}
		// Order matters: loadProfileInfo sets wifiState and bluetoothState, which
		// updateConnectionIcons reads.
		loadProfileInfo();
		updateConnectionIcons();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {	
		// The action bar's up button acts like the back key.
		case android.R.id.home:
			onBackPressed(); 
			result = true;
			break;      
		default: 
			result = super.onOptionsItemSelected(item);
			break;
		}  
		return result;
	}
	
	@Override
	protected void onDestroy() {
		// Nulling the field after close makes a repeated call skip the close.
		if (database != null) {
			database.close();
			database = null;
		}
		super.onDestroy();
	}

	/**
	 * Every preference string defaults to empty and scenarioId to -1. The profile name is looked
	 * up in the database, so the timer override below must happen before the query. Values not
	 * found leave the icon at index 0, the colour at the first palette entry, and the volume and
	 * state fields unchanged.
	 */
	private void loadProfileInfo() {
		ImageView 	listIcon 		= (ImageView) findViewById(R.id.imageview_icon);
		TextView 	textviewNow 	= (TextView) findViewById(R.id.textview_profile_now);
		TextView 	textviewNext	= (TextView) findViewById(R.id.textview_profile_next);
		TextView 	textviewNowText = (TextView) findViewById(R.id.textview_profile_now_text);
		TextView	textviewVolume	= (TextView) findViewById(R.id.textview_volume);

		ProfileTimer profileTimer = new ProfileTimer(this);

		SharedPreferences 	activeProfilePref = getSharedPreferences("ACTIVE_PROFILE", 0);
		SharedPreferences 	timerPref = getSharedPreferences("TIMER_PREFERENCE", 0);
		
    	String 	name			= activeProfilePref.getString("name", "");
		String   condition		= activeProfilePref.getString("condition", "");
		String	nextCondition = activeProfilePref.getString("nextCondition", "");
		String	scenarioLabel	= activeProfilePref.getString("scenarioLabel", "");
		String	nextProfile	 = activeProfilePref.getString("nextProfile", "");
		String	nextScheduledProfile	 = activeProfilePref.getString("nextScheduledProfile", "");

		String	nextScenarioLabel	= activeProfilePref.getString("nextScenarioLabel", "");
		int 	scenarioId		= activeProfilePref.getInt("scenarioId", -1);
		
		if (scenarioId == -1) { //If it's default profile, don't show next scenario
			nextProfile = nextScheduledProfile;
		}
		
		int 	icon 			= 0;
		int		color		= FeatureFlags.profileColors[0];
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		
		// Prefixes are added only to non-empty values so the joined label stays empty when both
		// are missing. For example, scenarioLabel "Work" and condition "22:00" become " (Work) "
		// and "| 22:00", which join to " (Work) | 22:00".
		if (!condition.equals(""))	{
			condition = "| " + condition;
		}

		if (!scenarioLabel.equals(""))	{
			scenarioLabel = " (" + scenarioLabel + ") ";
		}
		
		// A running timer replaces the name and next profile, and falls back to the preference
		// values when the timer keys are absent.
		if (profileTimer.isRunning())	{
			name = timerPref.getString("timerCountdownProfile", name); //Overwrite name with timer
			nextProfile = timerPref.getString("timerNextProfile", nextProfile);

			//Show timer on status if rule information is not available
			if (condition.equals("")) {
				// One millisecond is subtracted before splitting into hours and minutes. For
				// example, 5,400,000 ms becomes 5,399,999: hrs = 1 and min = 89 % 60 = 29. The
				// minutes string goes through ProfileUtils.padLeft with width 2.
				long timeToEnd = profileTimer.remainingMillis()-1;
				long hrs = timeToEnd/(1000*60*60);
				long min = (timeToEnd/(60*1000)) % 60;
				condition = String.valueOf(hrs) + ":" + ProfileUtils.padLeft(String.valueOf(min), 2);
			}
		} else {
			// When the rule preference was never saved it counts as enabled. A non-empty
			// nextCondition rebuilds the line from the scheduled profile, for example "Night
			// (Weekday) | 23:00".
			if (settings.getBoolean("enableRulePref", true)) {   //Only use next profile if rule mode is enabled
				Log.d("DEBUG", "Next:" + nextProfile);
				
				if (!nextCondition.equals(""))	{
					nextProfile = nextScheduledProfile + " (" + nextScenarioLabel + ") | " + nextCondition;
				}
			} else {
				// With rules off, the next line shows only the disabled notice in parentheses.
				nextProfile = " (" + getString(R.string.rule_disable) + ")";
			}
		}
		
		// This second adapter is opened and closed inside this method, independent of the field
		// opened in onCreate.
		DbAdapter dbAdapter = new DbAdapter(this);
		try {
			dbAdapter.open();
		} catch (SQLException e) { }
		
		Cursor cur = dbAdapter.queryProfileByName(name);
		
		try {			
			// An empty or unknown name yields no row, so all defaults set above stay in place.
			if(cur!= null && cur.moveToFirst()) { //Check if there are results				
				icon = cur.getInt(cur.getColumnIndex("icon"));
				color = cur.getInt(cur.getColumnIndex("color"));
				//Apply color based on position if default
				if (color == -1) {
					// The row's _id modulo the palette length picks the colour, so ids wrap round
					// the palette; with five colours, _id 7 gives index 2.
					color = FeatureFlags.profileColors[cur.getInt(cur.getColumnIndex("_id")) % FeatureFlags.profileColors.length];
				}
				
				ringVolume = cur.getInt(cur.getColumnIndex("ring_vol"));
				notifVolume = cur.getInt(cur.getColumnIndex("notif_vol"));
				alarmVolume = cur.getInt(cur.getColumnIndex("alarm_vol"));
				mediaVolume = cur.getInt(cur.getColumnIndex("media_vol"));
				systemVolume = cur.getInt(cur.getColumnIndex("system_vol"));
				voiceVolume = cur.getInt(cur.getColumnIndex("voice_vol"));
				
				wifiState = cur.getInt(cur.getColumnIndex("wifi"));
				bluetoothState = cur.getInt(cur.getColumnIndex("bluetooth"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
		dbAdapter.close();
		
    	textviewNow.setText(name);
    	AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

    	// Each stream shows either the profile's level or, for -1, the device's current level in
    	// parentheses, for example "Ring=(5), Alarm=3".
    	String volumeMessage = getString(R.string.text_ringtone) + "=" + String.valueOf((ringVolume==-1)?"(" + audioManager.getStreamVolume(AudioManager.STREAM_RING) + ")":ringVolume) + ", " +
    			getString(R.string.text_notification) + "=" + String.valueOf((notifVolume==-1)?"(" + audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) + ")":notifVolume) + ", " +
    			getString(R.string.text_alarm) + "=" + String.valueOf((alarmVolume==-1)?"(" + audioManager.getStreamVolume(AudioManager.STREAM_ALARM) + ")":alarmVolume) + ", " +
    			getString(R.string.text_media) + "=" + String.valueOf((mediaVolume==-1)?"(" + audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) + ")":mediaVolume) + ", " +
    			getString(R.string.text_system) + "=" + String.valueOf((systemVolume==-1)?"(" + audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM) + ")":systemVolume) + ", " +
    			getString(R.string.text_voice) + "=" + String.valueOf((voiceVolume==-1)?"(" + audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL) + ")":voiceVolume);
    	
    	textviewVolume.setText(getString(R.string.volume_pref) + ": " + volumeMessage);

		// The icon number indexes FeatureFlags.listIcons, and the SRC_IN filter tints the drawable
		// solid white.
		listIcon.setImageResource(FeatureFlags.listIcons[icon]);
		listIcon.setColorFilter(getResources().getColor(android.R.color.white), android.graphics.PorterDuff.Mode.SRC_IN);

		// The upper panel and the status bar share the profile colour.
		layoutUpper.setBackgroundColor(color);
		setStatusBar(color);
		
		String profileLabelText = scenarioLabel + condition;
		textviewNowText.setText(profileLabelText);
		// INVISIBLE keeps the view's space in the layout, so the panel does not shift when the
		// label is empty.
		if (profileLabelText.equals("")) {
			textviewNowText.setVisibility(View.INVISIBLE);
		} else {
			textviewNowText.setVisibility(View.VISIBLE);
		}
		// The text is set before the check, so an empty nextProfile hides the whole line, prefix
		// included.
		textviewNext.setText(getString(R.string.widget_next) + " " + nextProfile);
		if (nextProfile.equals("")) {
			textviewNext.setVisibility(View.INVISIBLE);
		} else {
			textviewNext.setVisibility(View.VISIBLE);
		}	
	}
	
	/**
	 * Each indicator is tinted white when on and semi_white when off. Airplane mode and mobile
	 * data come only from the system. Wifi and bluetooth follow the profile's field when it is 1
	 * and use the system value only when it is -1, so a profile value of 0 always shows them
	 * dimmed.
	 */
	private void updateConnectionIcons() {
		int airplaneState = 0, wifiState = 0, bluetoothState = 0, mobileState = 0;
		
		// Settings.Global holds these keys from API 17 on; older devices read the same keys from
		// Settings.System. A missing key reads as 0.
		if (Build.VERSION.SDK_INT >=Build.VERSION_CODES.JELLY_BEAN_MR1) {
			airplaneState = Settings.Global.getInt(getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
			wifiState = Settings.Global.getInt(getContentResolver(), Settings.Global.WIFI_ON, 0);
			bluetoothState = Settings.Global.getInt(getContentResolver(), Settings.Global.BLUETOOTH_ON, 0);
		} else {
			airplaneState = Settings.System.getInt(getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0);
			wifiState = Settings.System.getInt(getContentResolver(), Settings.System.WIFI_ON, 0);
			bluetoothState = Settings.System.getInt(getContentResolver(), Settings.System.BLUETOOTH_ON, 0);
		}
        ConnectivityManager conMgr = (ConnectivityManager) getSystemService(this.CONNECTIVITY_SERVICE);
        if (conMgr != null) {
	        NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
	        // Type 0 is ConnectivityManager.TYPE_MOBILE, so the mobile indicator lights only when
	        // the active network is a connected cellular one; an active Wi-Fi link leaves it
	        // dimmed.
	        if (activeNetwork != null && activeNetwork.getType() == 0 && activeNetwork.isConnected()) {
	        	mobileState = 1;
	        }
        }
        
    	if (airplaneState == 1) {
			airplaneIcon.setColorFilter(getResources().getColor(android.R.color.white), android.graphics.PorterDuff.Mode.SRC_IN);
		} else {
			airplaneIcon.setColorFilter(getResources().getColor(R.color.semi_white), android.graphics.PorterDuff.Mode.SRC_IN);
		}
    	
		if (this.wifiState == 1 || (this.wifiState == -1 && wifiState == 1)) {
			wifiIcon.setColorFilter(getResources().getColor(android.R.color.white), android.graphics.PorterDuff.Mode.SRC_IN);
		} else {
			wifiIcon.setColorFilter(getResources().getColor(R.color.semi_white), android.graphics.PorterDuff.Mode.SRC_IN);
		}
		if (this.bluetoothState == 1 || (this.bluetoothState == -1 && bluetoothState == 1)) {
			bluetoothIcon.setColorFilter(getResources().getColor(android.R.color.white), android.graphics.PorterDuff.Mode.SRC_IN);
		} else {
			bluetoothIcon.setColorFilter(getResources().getColor(R.color.semi_white), android.graphics.PorterDuff.Mode.SRC_IN);
		}
		if (mobileState == 1) {
			mobileIcon.setColorFilter(getResources().getColor(android.R.color.white), android.graphics.PorterDuff.Mode.SRC_IN);
		} else {
			mobileIcon.setColorFilter(getResources().getColor(R.color.semi_white), android.graphics.PorterDuff.Mode.SRC_IN);
		}
    }
    
    private void setStatusBar(int color) {
		// The check is strictly greater than LOLLIPOP, so it runs on API 22 and up. The
		// translucent flag must be cleared and the system-bar-background flag added for
		// setStatusBarColor to take effect.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(color);
         }

	}
}
