/*
 * Lets the user edit one profile's settings on a screen of rows, each with a label and a summary
 * of its current value. onCreate reads the profile name and new-profile flag from the starting
 * intent, then loads the stored row from DbAdapter or fills in defaults. It writes each summary
 * through RowUtils and attaches to each row a listener object built with this activity. The show*
 * dialogs and the pickers started for a result change the fields, and onActivityResult sends
 * returned data by request code back into those fields and refreshes the matching summary. Nothing
 * is written until back or the home arrow sets savePending, after which onPause inserts or updates
 * the whole profile row; the cancel menu item clears savePending and puts back the stored name on
 * whitelist entries and scenarios.
 */
package com.zennolin.ProfileScheduler;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.InputFilter;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.List;

/**
 * Many fields and the show* methods have package access, so listener objects in the same package
 * that are constructed with this activity can read and change them.
 */
public class ProfileSettingsActivity extends android.support.v7.app.AppCompatActivity {
	ImageView profileIconImage;
	ImageView profileColorImage;
	private View profileColorPref, airplaneInfo, dividerWhitelist;
	View profileNamePref;
	private View profileIconPref, iconStatusbarPref, volumePref, ringerModePref,
	phoneRingtonePref, notificationSoundPref, speakerStatusPref, 
	airplanePref, gpsPref, autosyncPref, audibleTouchPref, hapticPref, startAppPref,
	profileWhitelistPref, selectWhitelistPref, autorotatePref, closeAppPref;
	View wifiPref, mobileDataPref, wallpaperPref, bluetoothPref, brightnessPref, timeoutPref;
	/**
	 * Set true only in onBackPressed and false on cancel; onPause writes the profile only while it
	 * is true.
	 */
	private boolean savePending = false;
	/**
	 * appComponent and killApp hold "package,class" strings built from picker results 5 and 8;
	 * getAppLabel turns a value without a comma into the "none" placeholder label.
	 */
	private String appComponent = "",		// component name of application to start with this profile
			killApp = "",
			ringtoneUri, notifUri,      // uri for user-selected ringtone
			autosyncExtra = "";
	/**
	 * profileId comes from the loaded row and is the key for updateProfile; ringerState,
	 * mobileNetworkExtra, extraA and extraB stay at -1 in this class and are only passed through
	 * to the database.
	 */
	private int profileId, rowOrder = -1, mobileNetworkExtra = -1, extraA = -1, extraB = -1,
			notifVibrate = -1, ringerState = -1;
	String timeoutLabel, profileName;
	boolean iconStatus = true;
	Dialog currentDialog;
	/**
	 * For the six volumes, -1 makes the summary show the live stream level in parentheses.
	 * screenTimeout is an index into timeoutEntries. brightness is -1 for no change, -2 for auto,
	 * or a level from 0 to 255. color has no initializer, so it is 0 until it is loaded or
	 * assigned.
	 */
	int color, icon = 0, originalIcon = 0, ringVibrate = 2,
			ringVolume = 3, notifVolume = 3, alarmVolume = 3, mediaVolume = 5, systemVolume = 2, voiceVolume = 3,
			screenTimeout = 1, displayBrightness2,
			haptic = -1, audible = -1, speaker = -1, autosync = -1, gps = -1, wifi = -1, bluetooth = -1, mobileNetwork = -1, brightness = -1,
		autoRotate = -1, airplane = 0, systemBrightness, displayBrightness;
	/**
	 * newProfile decides between insert and update in onPause; whitelistChanged becomes true once
	 * the whitelist selector returns RESULT_OK.
	 */
	private boolean newProfile, whitelistChanged = false;
	boolean enableWhitelist = true;
	String wallpaper = "";
	DbAdapter database;
	CharSequence[] timeoutEntries;
	/**
	 * Pixel size of 10dp on this screen, used to size the icon grid cells and columns.
	 */
	private int	dpUnit;  
	
	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );

		setContentView( R.layout.profile_setting_layout );

		// add back arrow to toolbar
		android.support.v7.app.ActionBar actionBar = getSupportActionBar();
		// Home-as-up is enabled so that onOptionsItemSelected receives android.R.id.home and
		// treats it like back.
		actionBar.setTitle(R.string.profile);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back);

		// used to scale icons
		dpUnit = (int) (android.util.TypedValue.COMPLEX_UNIT_DIP) * (10);
		// COMPLEX_UNIT_DIP is 1, so the line above gives 10, and this scales it by density and
		// rounds; for example, density 2.0 gives 20 and density 1.5 gives 15 pixels.
		dpUnit = (int) (dpUnit * getResources().getDisplayMetrics().density + 0.5f);
		
		profileNamePref = findViewById( R.id.profile_name );
		profileIconPref = findViewById( R.id.profile_icon );
		profileColorPref = findViewById( R.id.profile_color );
		profileColorImage = (ImageView)profileColorPref.findViewById(R.id.profile_color_image);
		iconStatusbarPref =  findViewById(R.id.icon_statusbar);
		volumePref =  findViewById(R.id.volume_pref);
		phoneRingtonePref =  findViewById(R.id.phone_ringtone);
		ringerModePref =  findViewById(R.id.ringer_mode);
		notificationSoundPref =  findViewById(R.id.notification_sound);
		speakerStatusPref =  findViewById(R.id.speaker_status);
		airplanePref =  findViewById(R.id.airplane_mode);
		wifiPref =  findViewById(R.id.wifi_pref);
		bluetoothPref =  findViewById(R.id.bluetooth_pref);
		mobileDataPref = findViewById( R.id.mobiledata_pref );
		profileWhitelistPref = findViewById( R.id.profile_whitelist );
		selectWhitelistPref = findViewById( R.id.select_whitelist );
		gpsPref = findViewById( R.id.gps_pref );
		brightnessPref = findViewById( R.id.brightness_pref );
		timeoutPref = findViewById( R.id.timeout_pref );
		wallpaperPref = findViewById( R.id.wallpaper_pref );
		autosyncPref =  findViewById(R.id.autosync_pref);
		autorotatePref =  findViewById(R.id.autorotate_pref);
		audibleTouchPref =  findViewById(R.id.audible_touch);
		hapticPref =  findViewById(R.id.haptic_feedback);
		profileIconImage = (ImageView)profileIconPref.findViewById(R.id.profile_icon_image);
		startAppPref = findViewById(R.id.start_app_pref);
		closeAppPref = findViewById(R.id.close_app_pref);
		airplaneInfo = findViewById(R.id.airplane_info);
		dividerWhitelist = findViewById(R.id.divider_whitelist);

		// reset toggle states
		wifi = -1;
		bluetooth = -1;
		mobileNetwork = -1;
		mobileNetworkExtra = -1;
		gps = -1;
		autosync = -1;
		autoRotate = -1;
		extraA = -1;
		
		// get current brightness set in system
		try {
			// If the read fails, systemBrightness keeps its int default of 0, and that is what the
			// brightness summary and dialog fall back to.
			systemBrightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
		} catch (Exception e) {
			Log.d("Bright", "toggleBrightness: " + e);
		}

		
		// make limitations based on feature flag
		if (!FeatureFlags.hasTelephony) {
			// hide whitelist prefs
			profileWhitelistPref.setVisibility( View.GONE );
			// Devices without telephony hide the whitelist toggle, its divider and the selector
			// row.
			dividerWhitelist.setVisibility( View.GONE );
			selectWhitelistPref.setVisibility( View.GONE );
		}
		
		// The mobile data row stays visible only while FeatureFlags.isFirstRun is true.
		if( !FeatureFlags.isFirstRun ){
			// hide mobile data pref
			mobileDataPref.setVisibility( View.GONE );
		}

		// populate time interval array
		timeoutEntries=getResources().getStringArray(R.array.entries_timeout);
		
 	    // get database handles
 	    database = new DbAdapter( this );
 	    // An SQLException from open is caught and ignored, so the screen still builds.
 	    try {
 	    	database.open();
 	    }
 	    catch( SQLException e ) {
 	    	
 	    }
 	    
		// get intent that started this activity to get profile info
		Intent intent = getIntent();
		// The intent's profileName is both the lookup key here and the reference name that cancel
		// compares against to detect a rename.
		profileName = intent.getStringExtra("profileName");
		// A missing "isNew" extra is treated as a new profile.
		newProfile = intent.getBooleanExtra("isNew", true);

		// populate profile labels
		setLabels();
		
		// show profile name
		RowUtils.setSummary( profileNamePref, profileName );

		// set defaults
		// load saved values if existing profile selected to edit
		if (!newProfile) {
			// Only the first matching row is read; if there is none, the fields keep their initial
			// values.
			Cursor cursor = database.queryProfileByName(profileName);
			if(cursor != null) {
				if (cursor.moveToFirst()) {
					profileId = cursor.getInt(cursor.getColumnIndex("_id"));
					rowOrder = cursor.getInt(cursor.getColumnIndex("row_order"));
					icon = cursor.getInt(cursor.getColumnIndex("icon"));
					// originalIcon keeps the icon as loaded, and both values are passed to the
					// database on save.
					originalIcon = icon;
					color = cursor.getInt(cursor.getColumnIndex("color"));
					iconStatus = cursor.getInt(cursor.getColumnIndex("icon_status")) != 0;
					enableWhitelist = cursor.getInt(cursor.getColumnIndex("enable_whitelist")) != 0;
					ringVolume = cursor.getInt(cursor.getColumnIndex("ring_vol"));
					notifVolume = cursor.getInt(cursor.getColumnIndex("notif_vol"));
					alarmVolume = cursor.getInt(cursor.getColumnIndex("alarm_vol"));
					mediaVolume = cursor.getInt(cursor.getColumnIndex("media_vol"));
					systemVolume = cursor.getInt(cursor.getColumnIndex("system_vol"));
					voiceVolume = cursor.getInt(cursor.getColumnIndex("voice_vol"));
					
					// safety check for row order
					if( rowOrder == -1)
						rowOrder = profileId;
					
					// assign a color if none is stored
					if( color == -1 ){
						// A stored color of -1 is replaced by a palette entry chosen from the id;
						// with 8 colors, for example, id 11 picks index 3.
						int colorIndex = profileId % FeatureFlags.profileColors.length;
						color = FeatureFlags.profileColors[colorIndex];
					}
					
					// fall back to ring volume for -2 notification volume
					if( notifVolume == -2 ){
						// A stored notification volume of -2 is shown and saved as the ring
						// volume.
						notifVolume = ringVolume;
					}
					
					// The remaining toggle and setting columns are read after the volume fallbacks
					// and do not depend on them.
					ringVibrate = cursor.getInt(cursor.getColumnIndex("ring_vibrate"));
					notifVibrate = cursor.getInt(cursor.getColumnIndex("notif_vibrate"));
					airplane = cursor.getInt(cursor.getColumnIndex("airplane"));
					wifi = cursor.getInt(cursor.getColumnIndex("wifi"));
					bluetooth = cursor.getInt(cursor.getColumnIndex("bluetooth"));
					mobileNetwork = cursor.getInt(cursor.getColumnIndex("mobile_network"));
					gps = cursor.getInt(cursor.getColumnIndex("gps"));
					autosync = cursor.getInt(cursor.getColumnIndex("autosync"));
					autoRotate = cursor.getInt(cursor.getColumnIndex("auto_rotate"));
					speaker = cursor.getInt(cursor.getColumnIndex("speaker"));
					audible = cursor.getInt(cursor.getColumnIndex("audible"));
					haptic = cursor.getInt(cursor.getColumnIndex("haptic"));
					brightness = cursor.getInt(cursor.getColumnIndex("brightness"));
					screenTimeout = cursor.getInt(cursor.getColumnIndex("screen_timeout"));
					ringtoneUri = cursor.getString(cursor.getColumnIndex("ringtone"));
					notifUri = cursor.getString(cursor.getColumnIndex("notif"));
					wallpaper = cursor.getString(cursor.getColumnIndex("wallpaper"));
					appComponent = cursor.getString(cursor.getColumnIndex("application"));
					killApp = cursor.getString(cursor.getColumnIndex("kill_app"));
				}
				// The cursor is closed whether or not a row was found.
				cursor.close();
			}
		}
		else {
			// new profile default values
			iconStatus = true;
			// New profiles start with every volume at -1 and with the whitelist off.
			enableWhitelist = false;
			ringVolume = -1;
			notifVolume = -1;
			alarmVolume = -1;
			mediaVolume = -1;
			systemVolume = -1;
			voiceVolume = -1;
			ringVibrate = 2;
			notifVibrate = -1;
			airplane = -1;
			wifi = -1;
			bluetooth = -1;
			mobileNetwork = -1;
			gps = -1;
			autosync = -1;
			speaker = -1;
			audible = -1;
			haptic = -1;
			screenTimeout = 0;
			autoRotate = -1;
			wallpaper = "";
			// -2 makes a new profile's brightness summary read "auto".
			brightness = -2;
			appComponent = "";
			killApp = "";
			icon = 0;
			originalIcon = 0;
			// Default URIs, rather than empty strings, make a new profile's summaries show the
			// default sound titles instead of the silent label.
			ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE).toString();
			notifUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString();
			// new profile is assigned new color and highest row order
			// if not initialized
			rowOrder = database.countRows("profiles");
			if( color == -1 || color == 0 ){
				int colorIndex = rowOrder % FeatureFlags.profileColors.length;
				color = FeatureFlags.profileColors[colorIndex];
			}
		}
		
		// get system volume levels if equal to minus one
		AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
		// Each stream prints as its stored level, or as the live level in parentheses when the
		// stored level is -1; a ring volume of 3 prints "=3", while -1 with the device at 5 prints
		// "=(5)".
		String volumeText = getString(R.string.text_ringtone) + "=" + (ringVolume == -1 ? "(" + am.getStreamVolume(AudioManager.STREAM_RING) + ")" :  ringVolume) + 
				", " + getString(R.string.text_notification) + "=" + (notifVolume == -1 ? "(" + am.getStreamVolume(AudioManager.STREAM_NOTIFICATION) + ")" : notifVolume) + 
				", " + getString(R.string.text_alarm) + "=" + (alarmVolume == -1 ? "(" + am.getStreamVolume(AudioManager.STREAM_ALARM) + ")" : alarmVolume) + 
				", " + getString(R.string.text_media) + "=" + (mediaVolume == -1 ? "(" + am.getStreamVolume(AudioManager.STREAM_MUSIC) + ")" : mediaVolume) +
				", " + getString(R.string.text_system) + "=" + (systemVolume == -1 ? "(" + am.getStreamVolume(AudioManager.STREAM_SYSTEM) + ")" : systemVolume) +
				", " + getString(R.string.text_voice) + "=" + (voiceVolume == -1 ? "(" + am.getStreamVolume(AudioManager.STREAM_VOICE_CALL) + ")" : voiceVolume);
		RowUtils.setSummary( volumePref, volumeText );

		// if ringer vibrate setting is -1 default to 2
		if( ringVibrate == -1 )
			ringVibrate = 2;

		// ringVibrate has been forced from -1 to 2 just above, so the ringer mode summary never
		// receives -1.
		RowUtils.setRingerModeSummary( this, ringerModePref, ringVibrate );

		// get previous ringtone selection
		String ringtoneDisplayName = getString(R.string.silent);
		// An empty URI keeps the silent label; a NullPointerException from the lookup gives the
		// "default (silent)" label instead.
		if( !ringtoneUri.equals("") ) {
			try {
				Ringtone rt = RingtoneManager.getRingtone(this, Uri.parse(ringtoneUri));
				ringtoneDisplayName = rt.getTitle(this);
			}
			catch( NullPointerException e ){
				ringtoneDisplayName = getString(R.string.default_ringtone) + " (" + getString(R.string.silent) + ")";
			}
		}

		// get previous notification selection
		String notifDisplayName = getString(R.string.silent);
		// Same lookup for the notification sound, with the same empty-URI and exception fallbacks.
		if( !notifUri.equals("") ){
			try {
				Ringtone rt = RingtoneManager.getRingtone(this, Uri.parse(notifUri));
				notifDisplayName = rt.getTitle(this);
			}
			catch( NullPointerException e ){
				notifDisplayName = getString(R.string.default_ringtone) + " (" + getString(R.string.silent) + ")";
			}
		}

		// show airplane mode info only on API 18 or higher
		if (Build.VERSION.SDK_INT >= 18){
			// On API 18 and above the airplane info row is shown, and the airplane row stays
			// usable only when ProfileUtils.isRooted reports true.
			airplaneInfo.setVisibility(View.VISIBLE);

			// airplane mode only settable on devices with root access
			if( ProfileUtils.isRooted() ){
				airplanePref.setEnabled( true );
			}
			else {
				airplanePref.setEnabled( false );
				((TextView)airplanePref.findViewById( R.id.title )).setEnabled( false );
				// Without root the row is disabled and airplane is forced to -1, which is the
				// value onPause then saves.
				airplane = -1;
			}
		}
		else {
			airplaneInfo.setVisibility(View.GONE);
		}

		// set ringtone preference summary
		RowUtils.setSummary( phoneRingtonePref, ringtoneDisplayName );

		// set notification preference summary
		RowUtils.setSummary( notificationSoundPref, notifDisplayName );

		// show profile icon
		profileIconImage.setImageResource(FeatureFlags.listIcons[icon]);
		// The icon resource is tinted with the accent color; icon must be a valid index into
		// FeatureFlags.listIcons.
		profileIconImage.setColorFilter(getResources().getColor(R.color.colorAccent), PorterDuff.Mode.SRC_IN);

		// set display of setting summaries
		
		// toggle states

		RowUtils.setToggleSummary( this, wifiPref, wifi );
		// Each toggle row's summary is chosen by RowUtils from the field's int state.
		RowUtils.setToggleSummary( this, airplanePref, this.airplane );
		RowUtils.setToggleSummary( this, bluetoothPref, this.bluetooth );
		RowUtils.setToggleSummary( this, mobileDataPref, this.mobileNetwork );
		RowUtils.setToggleSummary( this, gpsPref, this.gps );
		RowUtils.setToggleSummary( this, autosyncPref, this.autosync );
		RowUtils.setToggleSummary( this, autorotatePref, this.autoRotate );
		RowUtils.setToggleSummary( this, speakerStatusPref, this.speaker );
		RowUtils.setToggleSummary( this, audibleTouchPref, this.audible );
		RowUtils.setToggleSummary( this, hapticPref, this.haptic );

		// status bar checkbox
		RowUtils.setChecked( iconStatusbarPref, iconStatus );

		// The whitelist checkbox reflects enableWhitelist, which is false for new profiles.
		RowUtils.setChecked( profileWhitelistPref, this.enableWhitelist );
		
		// color preview
		profileColorImage.setBackgroundColor(color);

		// show selected timeout
		RowUtils.setSummary( timeoutPref, timeoutEntries[screenTimeout].toString() );

		// Start and close application rows show the launcher label that matches the stored
		// component, or the "none" placeholder.
		RowUtils.setSummary( startAppPref, getAppLabel( appComponent ) );

		RowUtils.setSummary( closeAppPref, getAppLabel( killApp ) );

		// set brightness string according to setting
		if( brightness == -1 ){
			// For -1 and -2 the dialog later starts from the system brightness, and the summary
			// shows a word instead of a number.
			displayBrightness = systemBrightness;
			RowUtils.setSummaryResource( brightnessPref, R.string.state_no_change );
		}
		else if( brightness == -2 ){
			displayBrightness = systemBrightness;
			RowUtils.setSummaryResource( brightnessPref, R.string.state_auto );
		}
		else {
			displayBrightness = brightness;
			RowUtils.setSummary( brightnessPref, String.valueOf(displayBrightness) );
		}

		// set wallpaper summary
		if (wallpaper.equals("no_wallpaper")){
			RowUtils.setSummaryResource( wallpaperPref, R.string.no_wallpaper );
		}
		else if (!wallpaper.equals("")) {
			// use the filename from the path as summary
			int secondToLastIndex = wallpaper.lastIndexOf("/" );
			String wallpaperName = wallpaper.substring(secondToLastIndex + 1);
			RowUtils.setSummary( wallpaperPref, wallpaperName );
		}
		else {
			RowUtils.setSummaryResource( wallpaperPref, R.string.state_no_change );
		}
		
		// set respective rows to open associated dialogs
		
		// profile name
		profileNamePref.setOnClickListener(new ProfileSettingsQClickListener(this));
		
		// profile icon
		profileIconPref.setOnClickListener(new ProfileActionClickListenerC(this));

		// profile color
		profileColorPref.setOnClickListener(new ProfileActionClickListenerE(this));
				
		// status bar icon check box
		iconStatusbarPref.setOnClickListener(new ToggleCheckListener(this));

		// The whitelist checkbox row and the row that opens the selector each get a listener built
		// with this activity.
		profileWhitelistPref.setOnClickListener( new ToggleRefreshListener(this) );
		
		selectWhitelistPref.setOnClickListener(new RefreshClickListener(this));
		
		// open volume settings menu
		volumePref.setOnClickListener(new VolumeSettingsLauncher(this));

		// ringer mode
		ringerModePref.setOnClickListener(new VolumeSettingsButtonListener(this));

		// open ringtone picker
		phoneRingtonePref.setOnClickListener(new RingtonePickerListener(this));

		// open notification picker
		notificationSoundPref.setOnClickListener(new RingtonePickerClickListener(this));

		// toggle settings when preference tapped

		// ringing speaker
		speakerStatusPref.setOnClickListener( new ProfileToggleClickListenerA(this) );

		// airplane mode
		airplanePref.setOnClickListener( new ProfileToggleClickListenerB(this) );
		
		// wi-fi
		wifiPref.setOnClickListener(new DayOneToggleClickListener(this));

		// bluetooth
		bluetoothPref.setOnClickListener(new DayTwoToggleClickListener(this));

		// mobile data
		mobileDataPref.setOnClickListener(new DayThreeToggleClickListener(this));

		// gps
		gpsPref.setOnClickListener(new ProfileToggleClickListenerC(this));

		// Brightness and timeout rows are wired to listener objects that take this activity;
		// showBrightnessDialog and showTimeoutDialog build those dialogs.
		brightnessPref.setOnClickListener( new ProfileActionClickListenerA(this) );
		
		// open timeout selection dialog
		timeoutPref.setOnClickListener( new ProfileActionClickListenerB(this) );

		// autosync
		autosyncPref.setOnClickListener( new ProfileToggleClickListenerD(this) );

		// auto orientation
		autorotatePref.setOnClickListener( new ProfileToggleClickListenerE(this) );

		// Audible touch and haptic feedback rows, whose summaries were set above from audible and
		// haptic.
		audibleTouchPref.setOnClickListener( new ProfileToggleClickListenerF(this) );

		hapticPref.setOnClickListener( new ProfileToggleClickListenerG(this) );

		// Wallpaper row; showWallpaperDialog offers no change, no wallpaper or picking a picture.
		wallpaperPref.setOnClickListener( new ProfileActionClickListenerD(this) );

		// Start and close application rows; results for these pickers are read in onActivityResult
		// under request codes 5 and 8.
		startAppPref.setOnClickListener( new FiveMinuteClickListener(this) );

		closeAppPref.setOnClickListener( new EightMinuteClickListener(this) );
	}
	
	@Override
	public boolean onCreateOptionsMenu( Menu menu ){
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate( R.menu.cancel_menu, menu );
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected( MenuItem item ){
		boolean isHandled;

		// The home arrow goes through onBackPressed, so it also sets savePending and saves on
		// pause.
		switch( item.getItemId() ){
		    case android.R.id.home:
			    onBackPressed();
			    isHandled = true;
			    break;

			case R.id.menu_cancel:
				// Cleared before finish so that the onPause that follows writes nothing.
				savePending = false;
				
				// For an unsaved new profile, whitelist rows written by the selector are removed,
				// since no profile row will be inserted.
				if( newProfile && whitelistChanged ){
					database.deleteProfileWhitelistByProfile( profileName );
				}
				// The name dialog renamed whitelist entries and scenarios at once; they take back
				// the stored name.
				String storedName = getIntent().getStringExtra("profileName");
				// renameWhitelistEntries and renameScenarios look up rows under the current
				// profileName and set them to storedName, which undoes a rename made in this
				// session.
				if( !profileName.equals(storedName) ){
					renameWhitelistEntries(storedName);
					renameScenarios(storedName);
				}
				
				finish();
				isHandled = true;
				break;

			default:
				isHandled = super.onOptionsItemSelected(item);
		}
		return isHandled;
	}

	@Override
	public void onBackPressed(){
		// pass profile name back to the caller
		Intent intent = new Intent();
		// The caller receives the possibly renamed name under "profileNameUpdate".
		intent.putExtra("profileNameUpdate", profileName);
	
		setResult(RESULT_OK, intent);

		// Set before super.onBackPressed finishes the activity, so the onPause that follows sees
		// it and saves.
		savePending = true;

		super.onBackPressed();
	}
	
	public void showColorPicker() {
		// inflate layout and get handles for controls
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		// The grid_dialog layout supplies the color grid and an arrow image tinted grey below.
		LinearLayout colorLayout = (LinearLayout) inflater.inflate(R.layout.grid_dialog, (ViewGroup) findViewById(R.id.colorgrid_layout));
		GridView gridview = (GridView)colorLayout.findViewById(R.id.gridview);
		ImageView arrowView = (ImageView) colorLayout.findViewById(R.id.arrow);
		arrowView.setColorFilter(getResources().getColor(R.color.grey), PorterDuff.Mode.SRC_IN);
		
		Dialog colorDialog = new Dialog(this);
		colorDialog.setContentView(colorLayout);
		colorDialog.setTitle(getString(R.string.color));

		final ColorAdapter colorAdapter = new ColorAdapter(this);
		gridview.setAdapter(colorAdapter);
		
		// The item listener gets the adapter, to map a position to a color, and the dialog.
		gridview.setOnItemClickListener(new ColorItemClickListener(this, colorAdapter, colorDialog));

		// expand dialog for color picker
		arrowView.setOnClickListener(new ColorPickerOpenClickListener(this, colorDialog));

		colorDialog.show();
	}

	/**
	 * Sets the title text of every row; onCreate calls it before any summaries are written.
	 */
	private void setLabels() {

		RowUtils.setLabel( profileNamePref, R.string.profile_name );
		RowUtils.setLabel( profileIconPref, R.string.icon_name );
		RowUtils.setLabel( profileColorPref, R.string.color );

		RowUtils.setLabel( iconStatusbarPref, R.string.icon_statusbar );
		RowUtils.setLabel( volumePref, R.string.volume_pref );
		RowUtils.setLabel( phoneRingtonePref, R.string.phone_ringtone );
		RowUtils.setLabel( notificationSoundPref, R.string.notification_sound );
		RowUtils.setLabel( speakerStatusPref, R.string.speaker_pref );
		RowUtils.setLabel( airplanePref, R.string.airplane_mode );
		RowUtils.setLabel( wifiPref, R.string.wifi_pref );
		RowUtils.setLabel( bluetoothPref, R.string.bluetooth_pref );
		RowUtils.setLabel( mobileDataPref, R.string.mobilenetwork_pref );
		RowUtils.setLabel( brightnessPref, R.string.brightness_pref );
		RowUtils.setLabel( timeoutPref, R.string.timeout_pref );
		RowUtils.setLabel( gpsPref, R.string.gps_pref );
		RowUtils.setLabel( autosyncPref, R.string.autosync_pref );
		RowUtils.setLabel( autorotatePref, R.string.orientation_pref_title );
		RowUtils.setLabel( wallpaperPref, R.string.wallpaper_pref );
		RowUtils.setLabel( audibleTouchPref, R.string.audible_touch_pref );
		RowUtils.setLabel( hapticPref, R.string.haptic_pref );
		RowUtils.setLabel( startAppPref, R.string.application_pref_title );
		RowUtils.setLabel( closeAppPref, R.string.close_app );
		RowUtils.setLabel( profileWhitelistPref, R.string.enable_whitelist_title );
		RowUtils.setLabel( selectWhitelistPref, R.string.select_whitelist_title );
		RowUtils.setLabel( ringerModePref, R.string.ringer_mode );
		
	}

	final void showWallpaperDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this); 
		LayoutInflater inflater=(LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		// choice list for wallpaper dialog: no change, no wallpaper or select picture
		String[] choiceList = {getString(R.string.state_no_change), getString(R.string.no_wallpaper), getString(R.string.select_picture)};

		builder.setTitle(R.string.select_wallpaper_title);
		// -1 leaves no choice preselected.
		builder.setSingleChoiceItems(choiceList, -1, new WallpaperChoiceDialogListener(this)); 
		// The shown dialog is kept in currentDialog, a field with package access.
		currentDialog = builder.show();
	}

	final void showTimeoutDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater inflater=(LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);

		// set label for default timeout alert
		timeoutLabel = timeoutEntries[screenTimeout].toString();
		 
		// timeout has a single choice dialog
		builder.setSingleChoiceItems(R.array.entries_timeout, screenTimeout, new RingtoneChoiceDialogListener(this)); 
		// The list preselects screenTimeout, so that index must be in range of entries_timeout.
		builder.setTitle(getString(R.string.timeout_pref));
		// OK and Cancel have separate listeners built with this activity.
		builder.setPositiveButton(R.string.ok, new RingtoneConfirmDialogListener(this)); 
		builder.setNegativeButton(R.string.cancel, new CancelDialogListenerB(this));
		currentDialog = builder.show();
	}

	final void showBrightnessDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		// 255 is both the seek bar maximum and the text shown after the slash.
		final String maxBrightness = String.valueOf(255);

		View view = inflater.inflate(R.layout.brightness_layout, (ViewGroup)findViewById(R.id.layout_brightness));
		final TextView brightnessText = (TextView)view.findViewById(R.id.text_brightness);
		final SeekBar seekBarBrightness = (SeekBar)view.findViewById(R.id.seekbar_brightness);
		final CheckBox autoButton = (CheckBox)view.findViewById(R.id.checkbox_auto);
		final CheckBox defaultButton = (CheckBox)view.findViewById(R.id.checkbox_default);

		// The seek bar runs from 0 to 255, the same range as the stored manual brightness.
		seekBarBrightness.setMax(255);

		// set initial states based on existing/no existing brightness level
		if( brightness == -2 ) {
			autoButton.setChecked(true);
			defaultButton.setChecked(false);
			displayBrightness = systemBrightness;
			defaultButton.setVisibility(View.GONE);
			seekBarBrightness.setVisibility(View.GONE);
			brightnessText.setVisibility(View.GONE);
		}
		else if( brightness == -1 ) {
			autoButton.setChecked(false);
			defaultButton.setChecked(true);
			displayBrightness = systemBrightness;
			seekBarBrightness.setProgress( displayBrightness );
			seekBarBrightness.setVisibility(View.GONE);
			brightnessText.setVisibility(View.GONE);
		}
		else {
			autoButton.setChecked(false);
			defaultButton.setChecked(false);

			seekBarBrightness.setVisibility(View.VISIBLE);
			brightnessText.setVisibility(View.VISIBLE);
			displayBrightness = brightness;
		}
		// Progress is set after the branches, so every case starts at displayBrightness, which is
		// the system level for -1 and -2.
		seekBarBrightness.setProgress( displayBrightness );
		// For example, progress 128 reads "128/255".
		brightnessText.setText(String.valueOf(seekBarBrightness.getProgress()) + "/" + maxBrightness);

		// The seek bar listener gets the text view and the max string to refresh the same "n/255"
		// text.
		seekBarBrightness.setOnSeekBarChangeListener(new BrightnessSeekBarListener(this, brightnessText, maxBrightness));

		// Each checkbox listener gets the other checkbox and the seek bar and text it shows or
		// hides.
		autoButton.setOnCheckedChangeListener(new AutoBrightnessCheckListener(this, defaultButton, seekBarBrightness, brightnessText));

		defaultButton.setOnCheckedChangeListener(new ManualBrightnessCheckListener(this, seekBarBrightness, brightnessText, autoButton));

		// set dialog parameters and display
		builder.setView(view);
		builder.setTitle(getString(R.string.brightness_pref));
		// The OK listener reads the final state from both checkboxes and the seek bar.
		builder.setPositiveButton(R.string.ok, new BrightnessDialogConfirmListener(this, autoButton, defaultButton, seekBarBrightness));
		// The cancel listener gets brightness as it was when the dialog opened.
		builder.setNegativeButton(R.string.cancel, new CancelDialogListenerC(this, brightness));
		currentDialog = builder.show();
	}

	final void showNameDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater inflater=(LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE); 

		// limit name to 15 characters
		InputFilter[] filterArray = new InputFilter[1];
		// LengthFilter blocks input past 15 characters, and the preset name is filtered the same
		// way.
		filterArray[0] = new InputFilter.LengthFilter(15);

		EditText profileNameInput = new EditText(this); 
		profileNameInput.setText(profileName);
		profileNameInput.setFilters(filterArray); 
		// Puts the cursor after the last character of the current name.
		profileNameInput.setSelection(profileName.length());

		builder.setTitle(this.getString(R.string.profile_name));
		builder.setView(profileNameInput);
		// The OK listener gets the EditText to read the new name.
		builder.setPositiveButton(R.string.ok, new RenameProfileListener(this, profileNameInput)); 
		builder.setNegativeButton(R.string.cancel, new CancelDialogListener4(this));
		currentDialog = builder.show();
	}
	
	final void showIconDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this); 

		LayoutInflater inflater=(LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE); 

		LinearLayout layout = new LinearLayout(this);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		layout.setLayoutParams(params);
		// Minimum width is 400 pixels, not dp.
		layout.setMinimumWidth(400);
		int pad = 15;
		layout.setPadding(pad,pad,pad,pad);

		GridView gridview = new GridView(this);
		gridview.setLayoutParams(new GridView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		gridview.setGravity(Gravity.CENTER);
		// Four columns, each at least dpUnit * 8 pixels (80dp) wide and stretched to fill the row.
		gridview.setNumColumns(4);
		gridview.setVerticalSpacing(16);
		gridview.setHorizontalSpacing(16);
		gridview.setColumnWidth(dpUnit * 8);
		gridview.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		gridview.setPadding(12,12,12,12);

		final IconAdapter iconAdapter = new IconAdapter(this);
		gridview.setAdapter(iconAdapter);

		// The listener gets the adapter so that a tapped position can be turned into an icon
		// through getIcon.
		gridview.setOnItemClickListener(new IconPickerListener(this, iconAdapter));

		// set dialog params and display
		layout.addView(gridview);

		builder.setView(layout);
		builder.setTitle(R.string.icon_name);
		builder.setNegativeButton(R.string.cancel, new CancelAlertListener(this));
		currentDialog = builder.show();
	}
	
	/**
	 * Every profile_whitelist row whose profile equals the current profileName is set to newName;
	 * profileName itself is left unchanged, and no matches means no updates.
	 */
	void renameWhitelistEntries( String newName ) {
		// rename the profile field in profile_whitelist entries
		Cursor cursor = database.queryByColumn("profile_whitelist", "profile", profileName);
		int id;
		
		if(cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					id = cursor.getInt(cursor.getColumnIndex("_id"));
					database.updateProfileWhitelistProfile( id, newName );
				} 
				while (cursor.moveToNext());
			}
			cursor.close();
		}
	}

	/**
	 * Two passes: rows matching on the profile column, then rows matching on next_profile; a
	 * scenario that matches both is updated in both columns.
	 */
	void renameScenarios( String newName ) {
		// update prev and next profile name in scenarios
		Cursor cursor = database.queryByColumn("scenario", "profile", profileName);
		int id;
		
		if(cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					id = cursor.getInt(cursor.getColumnIndex("_id"));
					database.updateScenarioProfile(id, newName);
				} 
				while (cursor.moveToNext());
			}
			cursor.close();
		}
		
		cursor = database.queryByColumn("scenario", "next_profile", profileName);
		if(cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					id = cursor.getInt(cursor.getColumnIndex("_id"));
					database.updateScenarioStringField(id, "next_profile", newName);
				} 
				while (cursor.moveToNext());
			}
			cursor.close();
		}
	}
	
	/**
	 * Opens image picker for user to choose desired wallpaper image.
	 */
	public void pickWallpaper() {
		Intent wallpaperIntent = new Intent();
		wallpaperIntent.setType("image/*");
		wallpaperIntent.setAction(Intent.ACTION_GET_CONTENT);
		// Request code 4 is read in onActivityResult, where the picked URI is turned into a file
		// path.
		startActivityForResult(Intent.createChooser(wallpaperIntent, getString(R.string.select_wallpaper_title)), 4);
	}
	
	/**
	 * Opens the application list activity with the given request code
	 * for the start app or close app picker.
	 */
	public void startApplicationPicker( int requestId ) {
		// launch application picker activity
		Intent appIntent = new Intent(this, ApplicationListActivity.class);
		// The request code is returned unchanged to onActivityResult, where 5 sets appComponent
		// and 8 sets killApp.
		startActivityForResult(appIntent, requestId);
	}
	
	/**
	 * Adds ringtone picker extras to the given intent for the
	 * specified ringtone type.
	 */
	protected void putRingtoneExtras(Intent intent, int type) {
		// Used as the picker title only when type is neither a ringtone nor a notification.
		String titleString = "Ringtones";

		// The picker lists default and silent entries; choosing silent returns a null picked URI.
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true );
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true );

		if (type == RingtoneManager.TYPE_RINGTONE) {
			titleString = getString(R.string.ringtones);
			// A non-null current URI is passed as the existing one so the picker preselects it.
			if (ringtoneUri != null) {
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(ringtoneUri) );
			}
		}
		else if (type == RingtoneManager.TYPE_NOTIFICATION) {
			titleString = getString(R.string.notifications);
			if (notifUri != null) {
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(notifUri) );
			}
		}
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, (CharSequence) titleString);
		// The default URI matches type, so notification pickers offer the default notification
		// sound.
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, RingtoneManager.getDefaultUri(type) );
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, type);
	}
	
	@Override
	public void onActivityResult( int 		requestCode,
			int 		resultCode,
			Intent 		data){

		// Only RESULT_OK results are used; cancelled pickers leave every field as it was.
		Uri uri;

		// only continue if user didn't cancel an activity
		if (resultCode == RESULT_OK) {

			// ringtone picker request
			if (requestCode == 1) {

				// check for null data intent when silent or default option is picked
				if (data != null) {
					// A null picked URI means silent, stored as an empty ringtoneUri, which
					// onCreate reads back as silent.
					uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
					String ringtoneDisplayName = getString(R.string.silent);

					if ( uri != null ) {
						ringtoneUri = uri.toString();
						// A default URI that cannot be resolved gets the "default (silent)" label;
						// a failed lookup of any other URI keeps the silent label.
						if( RingtoneManager.isDefault(uri) ){
							try {
								Ringtone rt = RingtoneManager.getRingtone(this, Uri.parse(ringtoneUri));
								ringtoneDisplayName = rt.getTitle(this);
							} catch (NullPointerException e) {
								ringtoneDisplayName = getString(R.string.default_ringtone) + " (" + getString(R.string.silent) + ")";
							}
						} else {
							try {
								Ringtone rt = RingtoneManager.getRingtone(this, Uri.parse(ringtoneUri));
								ringtoneDisplayName = rt.getTitle(this);
							} catch (NullPointerException e){
								
							}
						}
					}
					else {
						ringtoneUri = "";
					}
					// The summary is only updated when the result carries an intent.
					RowUtils.setSummary( phoneRingtonePref, ringtoneDisplayName );
				}
			}

			// notification picker request
			else if (requestCode == 2) {

				// check for null data intent when silent or default option is picked
				if (data != null) {
					// Same handling as request 1, storing into notifUri and labelling the
					// notification row.
					uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);

					String ringtoneDisplayName = getString(R.string.silent);

					if ( uri != null ) {
						notifUri = uri.toString();
						if( RingtoneManager.isDefault(uri) ){
							try {
								Ringtone rt = RingtoneManager.getRingtone(this, Uri.parse(notifUri));
								ringtoneDisplayName = rt.getTitle(this);
							} catch (NullPointerException e) {
								ringtoneDisplayName = getString(R.string.default_ringtone) + " (" + getString(R.string.silent) + ")";
							}
						} else {
							try {
								Ringtone rt = RingtoneManager.getRingtone(this, Uri.parse(notifUri));
								ringtoneDisplayName = rt.getTitle(this);
							} catch (NullPointerException e) {
								
							}
						}
					}
					else {
						notifUri = "";
					}
					RowUtils.setSummary( notificationSoundPref, ringtoneDisplayName );
				}
			}

			// user picks photo, intent returns it with path in data string
			else if( requestCode == 4 ){
				// The whole wallpaper result is inside a try, so any exception is printed and the
				// field and summary are left as they were.
				try {
					// fetch image uri from onActivityResult
					Uri imageFileUri = data.getData();

					System.out.println("uri:" + imageFileUri.getPath());

					// If no path can be resolved, wallpaper keeps its previous value and its name
					// is shown again.
					String imagePath = imageFileUri != null ? getPathFromUri(imageFileUri) : null;
					if (imagePath != null) {
						wallpaper = imagePath;
					}

					String wallpaperName = "";
					// use the filename from the path as summary
					if (wallpaper != null) {
						// The same last-slash split as in onCreate gives the file name for the
						// summary.
						int secondToLastIndex = wallpaper.lastIndexOf("/");
						wallpaperName = wallpaper.substring(secondToLastIndex + 1);
					}
					RowUtils.setSummary( wallpaperPref, wallpaperName );
				}

				catch (Exception e) {
					e.printStackTrace();
				}
			}

			// return from application list to set start app preference label
			else if( requestCode == 5 ){
				// The first read is overwritten; the summary uses "appName", and the stored value
				// joins package and class with a comma, such as "pkg.name,pkg.name.Main".
				String displayName = data.getStringExtra("packageName");
				displayName = data.getStringExtra("appName");
				appComponent = data.getStringExtra("packageName") + "," + data.getStringExtra("className");

				RowUtils.setSummary( startAppPref, displayName );
			}

			else if( requestCode == 8 ){
				// Same as request 5, but stores the component in killApp and updates the close app
				// row.
				String displayName = data.getStringExtra("packageName");
				displayName = data.getStringExtra("appName");
				killApp = data.getStringExtra("packageName") + "," + data.getStringExtra("className");
				Log.d("DEBUG", "processName:" + killApp);
				RowUtils.setSummary( closeAppPref, displayName );
			}

			else if( requestCode == 6 ){
				// set the summary based on volume selections
				ringVibrate = data.getIntExtra("RINGER_MODE",2);
				// A missing volume extra keeps the current value, while a missing ringer mode
				// falls back to 2.
				ringVolume = data.getIntExtra("RINGTONE", ringVolume);
				notifVolume = data.getIntExtra("NOTIFICATION", notifVolume);
				alarmVolume = data.getIntExtra("ALARM", alarmVolume);
				mediaVolume = data.getIntExtra("MEDIA", mediaVolume);
				systemVolume = data.getIntExtra("SYSTEM", systemVolume);
				voiceVolume = data.getIntExtra("VOICE", voiceVolume);

				AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);

				RowUtils.setRingerModeSummary( this, ringerModePref, ringVibrate );

				String volumeText = getString(R.string.text_ringtone) + "=" + (ringVolume == -1 ? "(" + am.getStreamVolume(AudioManager.STREAM_RING) + ")" :  ringVolume) + ", " +
						getString(R.string.text_notification) + "=" + (notifVolume == -1 ? "(" + am.getStreamVolume(AudioManager.STREAM_NOTIFICATION) + ")" : notifVolume) + 
						", " + getString(R.string.text_alarm) + "=" + (alarmVolume == -1 ? "(" + am.getStreamVolume(AudioManager.STREAM_ALARM) + ")" : alarmVolume) +
						", " + getString(R.string.text_media) + "=" + (mediaVolume == -1 ? "(" + am.getStreamVolume(AudioManager.STREAM_MUSIC) + ")" : mediaVolume) +
						", " + getString(R.string.text_system) + "=" + (systemVolume == -1 ? "(" + am.getStreamVolume(AudioManager.STREAM_SYSTEM) + ")" : systemVolume) +
						", " + getString(R.string.text_voice) + "=" + (voiceVolume == -1 ? "(" + am.getStreamVolume(AudioManager.STREAM_VOICE_CALL) + ")" : voiceVolume);
				RowUtils.setSummary( volumePref, volumeText );
			}
			else if( requestCode == 7 ){
				// Any OK return marks the whitelist as changed; a false "profile_whitelist" result
				// also turns the whitelist off and unchecks its row.
				boolean whitelistChangedResult = data.getBooleanExtra("profile_whitelist", false);

				whitelistChanged = true;

				if( !whitelistChangedResult ){
					enableWhitelist = false;
					RowUtils.setChecked( profileWhitelistPref, false );
				}
			}
			// update color preview
			else if( requestCode == 9 ){
				// A missing "color" extra stores -1 and paints the preview with that value.
				color = data.getIntExtra("color", -1 );
				profileColorImage.setBackgroundColor( color );
			}
		}
	}
	
	
	final void openWhitelistSelector(){
		Intent intent = new Intent(this, SelectWhitelistActivity.class);
		boolean whitelistLoadedInDb;
		
		// a new profile whose whitelist hasn't been changed
		// has no whitelist entries stored yet
		if( !whitelistChanged && newProfile ){
			// Only a new profile whose whitelist has not come back from the selector has no
			// entries in the database.
			whitelistLoadedInDb = false;
		}
		else {
			whitelistLoadedInDb = true;
		}
		
		intent.putExtra("profileName", profileName);
		// "isNew" is true only in that case.
		intent.putExtra("isNew", !whitelistLoadedInDb);
		
		// Request code 7 brings back the "profile_whitelist" flag handled in onActivityResult.
		startActivityForResult(intent, 7);
	}
	
	/**
	 * Returns the label of the start or kill application.
	 * @param componentName string containing package and class name of application
	 * @return label
	 */
	private String getAppLabel( String componentName ){
		// A value without a comma, such as "", splits to one element and returns the "none"
		// placeholder.
		String[] components = componentName.split(",");
		String packageName, label = "<" + getString(R.string.state_none) + ">";

		if( components.length > 1 ) {
			// The second comma-separated part is the class name stored by the picker results.
			packageName = components[1];

			PackageManager pm = getPackageManager();
			Intent main = new Intent(Intent.ACTION_MAIN);
			main.addCategory(Intent.CATEGORY_LAUNCHER);

			// Only activities that answer the MAIN and LAUNCHER intent are searched.
			List<ResolveInfo> pkgAppsList = pm.queryIntentActivities(main, PackageManager.GET_META_DATA);

			// match the profile to the activity by the class name
			// when found, use the label to display
			for (ResolveInfo appRes : pkgAppsList) {
				// Every launcher activity whose class name equals the stored part replaces the
				// label, so the last match wins; with no match the placeholder stays.
				label = appRes.activityInfo.name.equals(packageName) ? (String) appRes.activityInfo.loadLabel(pm) : label;
			}
		}
		return label;
	}
	
	@Override
	protected void onPause(){
		super.onPause();
		// if back button pressed or changes saved on exit
		if( savePending ){
			// Writes every field in one call; ringerState, autosyncExtra and the extra values pass
			// through with the values this class gives them.
			if( newProfile ) {
				database.insertProfile( profileName, iconStatus, icon, iconStatus, originalIcon, ringVolume, notifVolume, 
						alarmVolume, mediaVolume, systemVolume, ringVibrate, notifVibrate, ringerState, ringtoneUri, notifUri, 
						airplane, wifi, bluetooth, mobileNetwork, mobileNetworkExtra, 
						gps, brightness, screenTimeout, autosync, autosyncExtra, speaker, 
						wallpaper, audible, haptic, appComponent, rowOrder, enableWhitelist, voiceVolume, autoRotate, 
						extraA, extraB, killApp, color);
				// After the insert, newProfile is false, so any later save in this activity takes
				// the update branch.
				newProfile = false;
			}
			else {
				// The update is keyed by profileId and can also change the stored name.
				database.updateProfile( profileId, profileName, iconStatus, icon, iconStatus, originalIcon, ringVolume, notifVolume, 
						alarmVolume, mediaVolume, systemVolume, ringVibrate, notifVibrate, ringerState, ringtoneUri, notifUri,
						airplane, wifi, bluetooth, mobileNetwork, mobileNetworkExtra, 
						gps, brightness, screenTimeout, autosync, autosyncExtra,
						speaker, wallpaper, audible, haptic, appComponent, rowOrder, enableWhitelist, voiceVolume, 
						autoRotate, extraA, extraB, killApp, color );
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		if( database != null ){
			// The field is set to null after closing so that close runs only once.
			database.close();
			database = null;
		}
		
		super.onDestroy();
	}
	
	/**
	 * Retrieves a file path from an image uri, resolving document uris
	 * returned from the document picker on API 19 and above.
	 * 
	 * @param uri uri to image content or file
	 * @return file path, or null if it could not be resolved
	 */
	@SuppressLint("NewApi")
	public String getPathFromUri( Uri uri ) {
		// selection and selectionArgs stay null unless a media document sets them for the query
		// below.
		String path = null, selection = null;
		String[] selectionArgs = null;

		// DocumentProvider
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri( this, uri )) {
			if (isExternalStorageUri(uri)) {
				final String docId = DocumentsContract.getDocumentId(uri);
				// Document ids from this provider have the form "primary:Pictures/a.jpg", so
				// split[1] is the path relative to the external storage directory; the part before
				// the colon is not checked.
				final String[] split = docId.split(":");

				// Returns the path directly without any content query.
				return Environment.getExternalStorageDirectory() + "/" + split[1];
			}
			else if (isDownloadsUri(uri)) {
				final String id = DocumentsContract.getDocumentId(uri);
				// The document id is parsed as a long and appended to the public downloads URI,
				// which the content query below then resolves.
				uri = ContentUris.withAppendedId(
						Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));
			}
			else if (isMediaUri( uri )) {
				final String docId = DocumentsContract.getDocumentId(uri);
				final String[] split = docId.split(":");
				// For an id such as "image:42", type is "image" and "42" is used as the row id in
				// the selection.
				final String type = split[0];

				if ("image".equals(type)) {
					uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				}
				else if ("video".equals(type)) {
					uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
				}
				else if ("audio".equals(type)) {
					uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
				}

				selection = "_id=?";
				// The query then looks up _id = split[1] in the image, video or audio table; any
				// other type keeps the document URI.
				selectionArgs = new String[]{split[1]};
			}
		}
		// Image content
		if (ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(uri.getScheme())) {
			// The DATA column holds the file path; path stays null if there is no row or the query
			// throws.
			String[] projection = { MediaStore.Images.Media.DATA };
			Cursor cursor = null;
			try {
				cursor = getContentResolver().query(uri, projection, selection, selectionArgs, null);
				int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				if (cursor.moveToFirst()) {
					path = cursor.getString(column_index);
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			finally {
				if (cursor != null) {
					// The cursor is closed in finally, on success or on error.
					cursor.close();
				}
			}
		}
		// File
		else if (ContentResolver.SCHEME_FILE.equalsIgnoreCase(uri.getScheme())) {
			// File URIs already carry the path.
			path = uri.getPath();
		}

		// Returns null for schemes other than content and file.
		return path;
	}

	/**
	 * Returns true if the given Uri is a path to an external storage file.
	 *
	 * @param uri The Uri to check.
	 * @return Whether the Uri authority is ExternalStorageProvider.
	 */
	public static boolean isExternalStorageUri(Uri uri) {
		// Exact authority comparison; a URI with a null authority returns false.
		return "com.android.externalstorage.documents".equals(uri.getAuthority());
	}

	/**
	 * Returns true if the given Uri is a path to a download.
	 *
	 * @param uri The Uri to check.
	 * @return Whether the Uri authority is Downloads.
	 */
	public static boolean isDownloadsUri(Uri uri) {
		// Exact authority comparison, false when the authority is null.
		return "com.android.providers.downloads.documents".equals(uri.getAuthority());
	}

	/**
	 * Returns true if the given Uri is a path to an image/video/audio stored in the
	 * image/video/audio folder of Media provider.
	 *
	 * @param uri The Uri to check.
	 * @return Whether the Uri authority is Media.
	 */
	public static boolean isMediaUri(Uri uri) {
		// Exact authority comparison, false when the authority is null.
		return "com.android.providers.media.documents".equals(uri.getAuthority());
	}

	// adapter for icon picker grid control
	public class IconAdapter extends BaseAdapter {
		private Context context;
		public IconAdapter(Context c) {
			context = c;
		}

		/**
		 * One grid cell for each entry in FeatureFlags.listIcons, so positions are valid icon
		 * indexes.
		 */
		public int getCount() {
			// # of icons available
			return FeatureFlags.listIcons.length;
		}

		public Object getItem(int position) {
			// getItem and getItemId return placeholders; callers get the icon resource through
			// getIcon.
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public int getIcon( int position ){
			return FeatureFlags.listIcons[position];
		}

		// create a new ImageView for each item referenced by the Adapter
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imageView;

			if (convertView == null) {
				imageView = new ImageView(context);
				// Cells are dpUnit * 3 pixels square, which is 30dp.
				imageView.setLayoutParams(new GridView.LayoutParams(dpUnit*3, dpUnit*3));
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				imageView.setPadding(6, 6, 6, 6);
				// The accent tint is set only on newly created views; recycled views keep theirs.
				imageView.setColorFilter(getResources().getColor(R.color.colorAccent), PorterDuff.Mode.SRC_IN);
			} else {
				imageView = (ImageView)convertView;
			}

			// The image resource is set on every call, so recycled cells show the right icon for
			// their position.
			imageView.setImageResource(FeatureFlags.listIcons[position]);
			return imageView;
		}
	}

	// adapter for color picker grid control
	public class ColorAdapter extends BaseAdapter {
		private Context context;

		public ColorAdapter(Context c) {
			context = c;
		}

		/**
		 * One cell for each entry in FeatureFlags.profileColors.
		 */
		public int getCount() {
			// # of colors available
			return FeatureFlags.profileColors.length;
		}

		/**
		 * getItem and getItemId return placeholders; callers get the color value through getColor.
		 */
		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public int getColor( int position ){
			return FeatureFlags.profileColors[position];
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imageView;

			if (convertView == null) {
				// create bitmap image to display in grid cell
				imageView = new ImageView(context);

			} else {
				imageView = (ImageView)convertView;
			}

			// The color_diameter dimension is converted to whole pixels and sets both the bitmap
			// size and the circle size.
			int diameter = (int)getResources().getDimension(R.dimen.color_diameter);

			// A new bitmap is drawn on every call, including for recycled views.
			Bitmap bmp = Bitmap.createBitmap( diameter, diameter, Bitmap.Config.ARGB_8888 );

			// add color here and then fill circle and set image
			Paint p = new Paint();
			p.setAntiAlias(true);
			p.setColor(FeatureFlags.profileColors[position]);
			p.setStyle(Paint.Style.FILL);
			Canvas c = new Canvas( bmp );
			// A filled circle centred in the bitmap with radius diameter / 2, so it touches all
			// four edges; for diameter 48, the centre is (24, 24) and the radius is 24.
			c.drawCircle( bmp.getWidth()/2, bmp.getHeight()/2, diameter/2, p);

			imageView.setImageBitmap( bmp );

			return imageView;
		}
	}
}
