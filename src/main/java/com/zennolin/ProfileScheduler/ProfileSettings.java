/*
 * Edits one stored profile on an Android screen. onCreate opens the database and loads the row
 * named by the launching intent, or fills in defaults for a new profile. It then writes a summary
 * into each row view and wires a click handler to each row. Settings change through managed
 * dialogs built in onCreateDialog, through tri-state toggles, and through child screens whose
 * results arrive in onActivityResult; all of these write into the activity's fields. The profile
 * row is written only when Done sets bSave and onPause inserts or updates it. A rename rewrites
 * scheduler, rule and whitelist references at once, and onPause rolls them back when the screen is
 * left without Done.
 */
package com.zennolin.ProfileScheduler;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.Cursor;
import android.database.SQLException;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.InputFilter;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

/**
 * The helpers setTitle, setSummary, setState, setCheckBox, toggleCheckBox, threeState and getPath
 * used on the row views are not declared here and come from the superclass chain.
 */
public class ProfileSettings extends MySettings {

	/**
	 * Ids passed to showDialog; onCreateDialog switches on them. Volume has no dialog of its own,
	 * because the volume row opens VolumeSettingsActivity instead.
	 */
	private static final int DIALOG_PROFILE_NAME = 0;
	private static final int DIALOG_PROFILE_ICON = 1;
	private static final int DIALOG_VOLUME = 2;
	private static final int DIALOG_VIBRATION = 3;
	private static final int DIALOG_BRIGHTNESS = 4;
	private static final int DIALOG_TIMEOUT = 5;
	private static final int DIALOG_WALLPAPER = 6;
	       
	/**
	 * Request codes for startActivityForResult. The sound pickers use
	 * RingtoneManager.TYPE_RINGTONE and TYPE_NOTIFICATION as their codes, so these values must
	 * stay different from those for onActivityResult to route each result to the right branch.
	 */
	static final int SELECT_PICTURE = 4;
	static final int SELECT_APP = 5;
	static final int VOLUME_SETTINGS = 6;
	static final int SELECT_WHITELIST = 7;
	/**
	 * Sentinels stored in mBrightness in place of a level; levels set on this screen come from the
	 * seek bar and are 0 or more, so they never clash with these.
	 */
	static final int USE_DEFAULT_BRIGHTNESS = -1;
	static final int USE_AUTO_BRIGHTNESS = -2;
	static final int VOLUME_SEEKBAR_MAX = 7;
	static final int MEDIA_VOLUME_SEEKBAR_MAX = 15;
	/**
	 * Range of the brightness seek bar and the number shown after the slash in its label, as in
	 * "128/255".
	 */
	static final int BRIGHTNESS_SEEKBAR_MAX = 255;
	/**
	 * Stored notification volume meaning "same as ringtone"; onCreate replaces it when loading,
	 * e.g. ring 5 and notification -2 load as 5 and 5, and that 5 is what gets saved.
	 */
	static final int USE_RINGTONE_VOLUME = -2;
	
	/**
	 * Level the brightness seek bar starts from: the saved level, or mDefaultBrightness when the
	 * profile uses the auto or default mode.
	 */
	private int mActualBrightness;
	/**
	 * System brightness read once in onCreate; it stays 0 if the setting cannot be read.
	 */
	private int mDefaultBrightness;
	/**
	 * Ten density-independent pixels in real pixels, shared with ImageAdapter to size the icon
	 * grid; e.g. density 1.5 gives (int)(15 + 0.5) = 15.
	 */
	public static int dip;
	
	/**
	 * Row id of an existing profile, passed to updateProfile in onPause; a new profile never sets
	 * it.
	 */
	private int mId;
	/**
	 * Set only by Done. onPause writes the profile row only when this is true, so pausing for a
	 * picker and leaving by Cancel or Back write nothing.
	 */
	private boolean bSave = false;
	private Dialog dialog;
	/**
	 * Working copy for the vibration dialog: index 0 is incoming-call vibration and index 1 is
	 * notification vibration. The check boxes edit it, and OK copies it into the fields.
	 */
	private boolean[] mClickedDialogEntryIndices = new boolean[2];
	private String mPackageName = "";
	private boolean isNew;
	private boolean mIconStatus = true;
	/**
	 * Index into ProfileValues.mListIcons; the grid dialog sets mStatusBarIcon to the same
	 * position.
	 */
	private int mProfileIcon = 0;
	private int mStatusBarIcon = 0;
	/**
	 * Stored stream volumes. A value of -1 makes the summaries show the device's current stream
	 * level in parentheses instead of a number.
	 */
	private int mRingtoneVolume = 3;
	private int mNotifVolume = 3;
	private int mAlarmVolume = 3;
	private int mMediaVolume = 5;
	private int mSystemVolume = 2;
	private int mActualNotifVolume = 3;
	private int mVoiceVolume = 3;
	/**
	 * Vibration flags, saved as 1 or 0. mAlarmVibration is loaded and saved, but the vibration
	 * dialog offers only the call and notification entries.
	 */
	private boolean mRingtoneVibration = false;
	private boolean mNotifVibration = false;
	private boolean mAlarmVibration = false;
	/**
	 * Loaded from enable_whitelist; turning it on from the row opens the selection screen, and a
	 * selection returned empty turns it back off.
	 */
	private boolean mWhitelist = true;
	/**
	 * Index into timeoutItems; the starting value 1 gives a new profile the second timeout entry.
	 */
	private int mTimeOut = 1;
	/**
	 * Brightness level 0..255, or USE_DEFAULT_BRIGHTNESS, or USE_AUTO_BRIGHTNESS.
	 */
	private int mBrightness = -1;
	/**
	 * mBrightness when the brightness dialog was last opened; Cancel puts it back.
	 */
	private int mBrightnessOnOpen;
	/**
	 * Tri-state settings. Row clicks pass them through threeState, and they are saved as they are;
	 * -1 is the starting value for a new profile.
	 */
	private int mWifiState = -1;
	private int mBluetoothState = -1;
	private int mMobileNetworkState = -1;
	private int mTwoGNetworkState = -1;
	private int mGPSState = -1;
	private int mAutoSyncState = -1;
	private int mSpeakerState = -1;
	private int mAudibleTouchState = -1;
	private int mHapticFeedbackState = -1;
	/**
	 * Saved row order: the stored row_order, or mId when that is -1, or the number of profile rows
	 * for a new profile.
	 */
	private int mOrder = -1;
	/**
	 * Airplane mode state, starting at 0 rather than -1. Its handler also pushes the wifi,
	 * bluetooth and mobile network states when it becomes 1.
	 */
	private int mAirplaneState = 0;
	/**
	 * No handler on this screen changes mKeyword, so it is saved as the empty string;
	 * mTwoGNetworkState likewise is saved as -1.
	 */
	private String mKeyword = "";
	/**
	 * Wallpaper image path from getPath, or empty for the default wallpaper. Summaries show only
	 * the part after the last slash.
	 */
	private String mWallpaperURI = "";
	/**
	 * An empty string means silent. The value is null until onCreate sets it, which
	 * onPrepareRingtonePickerIntent checks before preselecting.
	 */
	private String mRingtoneURI;	
	private String mNotifURI;
	private int mCount;
	/**
	 * Labels of R.array.entries_timeout. mTimeOut indexes this array, so a stored screen_timeout
	 * outside its range throws when loaded.
	 */
	private CharSequence[] timeoutItems;
	/**
	 * Label of the timeout choice; the timeout dialog's OK copies it into the row summary.
	 */
	private String mTimeOutSummary;
	private DbAdapter db;
	private View mProfileNameView;
	private String mProfileName;
	private View mProfileIconView;
	private View mIconStatusView;
	private View mVolumeView;
	private View mVibrationView;
	private View mRingtoneView;
	private View mNotificationView;
	private View mSpeakerView;
	private View mAirplaneModeView;
	private View mWifiView;
	private View mBluetoothView;
	private View mMobileNetworkView;
	private View mGPSView;
	private View mAutoSyncView;
	private View mAudibleTouchView;
	private View mHapticFeedbackView;
	private View mBrightnessView;
	private View mTimeOutView;
	private View mWallpaperView;
	private View mApplicationView;
	private View mWhitelistView;
	private View mSelectWhitelistView;
	private ImageView mIconImage;
	/**
	 * Timeout index tapped in the open dialog. It is copied into mTimeOut only on OK, so Cancel
	 * keeps the old timeout.
	 */
	private int mTempItem;
	private boolean bSaveProfileWhitelist = false;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // The orientationPref preference allows sensor-driven rotation; without it the screen is
        // held in portrait.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        boolean orientationPref = settings.getBoolean("orientationPref", false);
        if (orientationPref == true)
        	setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        else
        	setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        	
        setContentView(R.layout.profile_setting_layout);

        Button doneButton = (Button) findViewById(R.id.doneButton);
        Button cancelButton = (Button) findViewById(R.id.cancelButton);

        final float scale = this.getResources().getDisplayMetrics().density;
        dip = (int) (10 * scale + 0.5f);

        // Each row is looked up once and kept in a field, so the dialogs and onActivityResult can
        // rewrite its summary later.
        mProfileNameView = findViewById(R.id.profile_name);
        mProfileIconView = findViewById(R.id.profile_icon);
        mIconStatusView = findViewById(R.id.icon_statusbar);
        mVolumeView = findViewById(R.id.volume_pref);
        mVibrationView = findViewById(R.id.vibrate_pref);
        mRingtoneView = findViewById(R.id.phone_ringtone);
        mNotificationView = findViewById(R.id.notification_sound);
        mSpeakerView = findViewById(R.id.speaker_status);
        mAirplaneModeView = findViewById(R.id.airplane_mode);
        mWifiView = findViewById(R.id.wifi_pref);
        mBluetoothView = findViewById(R.id.bluetooth_pref);
        mMobileNetworkView = findViewById(R.id.mobiledata_pref);
        mGPSView = findViewById(R.id.gps_pref);
        mBrightnessView =findViewById(R.id.brightness_pref);
        mTimeOutView = findViewById(R.id.timeout_pref);
        mWallpaperView =findViewById(R.id.wallpaper_pref);
        mAutoSyncView =findViewById(R.id.autosync_pref);
        mAudibleTouchView = findViewById(R.id.audible_touch);
        mHapticFeedbackView= findViewById(R.id.haptic_feedback);
        mWhitelistView = findViewById(R.id.profile_whitelist);
        mSelectWhitelistView = findViewById(R.id.select_whitelist);
        // The icon preview sits inside the icon row, so it is found through that row rather than
        // the whole layout.
        mIconImage = (ImageView)mProfileIconView.findViewById(R.id.profile_icon_image);
        mApplicationView = findViewById(R.id.start_app_pref);
        
        mWifiState = -1;
        mBluetoothState = -1;
        mMobileNetworkState = -1;
        mTwoGNetworkState = -1;
        mGPSState = -1;
        mAutoSyncState = -1;
        
        // Read once. A failure, such as a missing setting, is only logged and leaves
        // mDefaultBrightness at 0.
        try {             
        	mDefaultBrightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);   
        } catch ( Exception e) {  
        	Log.d("Bright","toggleBrightness: " + e);  
        }
        	    
        timeoutItems = getResources().getStringArray(R.array.entries_timeout);
                      
        db = new DbAdapter(this);
        try {        	
        	db.open();
        } catch (SQLException e) {          	       	
		}
        
        // Callers must supply profileName, because later code calls length() and equals() on
        // mProfileName without a null check. isNew defaults to true when the extra is missing.
        Intent myIntent = getIntent();
        mProfileName = myIntent.getStringExtra("profileName"); 
        isNew = myIntent.getBooleanExtra("isNew", true);
        
        setProfileSettingsTitles();
        setSummary(mProfileNameView, mProfileName);
                        
        // An existing profile is loaded from its row. If no row has this name, the fields keep
        // their defaults and only the name summary is set.
        if (!isNew)
        {   
            Cursor c = db.queryProfileByName(mProfileName);
            if (c != null) {
	            if (c.moveToFirst()) {
	            	
	    		    mId = c.getInt(c.getColumnIndex("_id"));
	    		    mOrder = c.getInt(c.getColumnIndex("row_order"));
	    		    mProfileIcon = c.getInt(c.getColumnIndex("icon"));
	    		    mStatusBarIcon = c.getInt(c.getColumnIndex("statusbar_icon"));
	    		    // The assignment inside the call sets the field and the check box together;
	    		    // any non-zero column value counts as true.
	    		    setCheckBox(mIconStatusView, (mIconStatus = c.getInt(c.getColumnIndex("icon_status"))==0?false:true));
	    		    setCheckBox(mWhitelistView, (mWhitelist = c.getInt(c.getColumnIndex("enable_whitelist"))==0?false:true));
	    		    mRingtoneVolume = c.getInt(c.getColumnIndex("ring_vol"));
	    		    mNotifVolume = c.getInt(c.getColumnIndex("notif_vol"));
	    		    mAlarmVolume = c.getInt(c.getColumnIndex("alarm_vol"));
	    		    mMediaVolume = c.getInt(c.getColumnIndex("media_vol"));
	    		    mSystemVolume = c.getInt(c.getColumnIndex("system_vol"));
	    		    mVoiceVolume = c.getInt(c.getColumnIndex("voice_vol"));
	    		    // A stored order of -1 falls back to the row id, e.g. id 4 gives order 4.
	    		    if(mOrder == -1)
        				mOrder = mId;
	    		    
	    		    if (mNotifVolume == USE_RINGTONE_VOLUME)
	    		    	mNotifVolume = mRingtoneVolume;
	    		    
	    		    AudioManager myAM = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
	    		    // Each volume shows its stored number, or for -1 the live stream level in
	    		    // parentheses; e.g. ring -1 with the ring stream at 4 and notification 3 gives
	    		    // "<ringtone label>=(4), <notification label>=3, ...".
	    		    setSummary(
	    		    		mVolumeView, 
	    		    		getString(R.string.text_ringtone)+ "=" + (mRingtoneVolume == -1?"(" + myAM.getStreamVolume(AudioManager.STREAM_RING) + ")": mRingtoneVolume) + ", " +
	    		    		getString(R.string.text_notification)+ "=" + (mNotifVolume == -1?"(" + myAM.getStreamVolume(AudioManager.STREAM_NOTIFICATION) + ")" : mNotifVolume) + ", " +
	    		    		getString(R.string.text_alarm)+ "=" + (mAlarmVolume == -1?"(" + myAM.getStreamVolume(AudioManager.STREAM_ALARM) + ")" : mAlarmVolume) + ", " +
	    		    		getString(R.string.text_media)+ "=" + (mMediaVolume == -1?"(" + myAM.getStreamVolume(AudioManager.STREAM_MUSIC) + ")" : mMediaVolume) + ", " +
	    		    		getString(R.string.text_system)+ "=" + (mSystemVolume == -1?"(" + myAM.getStreamVolume(AudioManager.STREAM_SYSTEM) + ")" : mSystemVolume) + ", " +
	    		    		getString(R.string.text_voice)+ "=" + (mVoiceVolume == -1?"(" + myAM.getStreamVolume(AudioManager.STREAM_VOICE_CALL) + ")" : mVoiceVolume)
	    		    );
	    		    mRingtoneVibration = (c.getInt(c.getColumnIndex("ring_vibrate"))==0?false:true);
	    		    mNotifVibration = (c.getInt(c.getColumnIndex("notif_vibrate"))==0?false:true);
	    		    mAlarmVibration = (c.getInt(c.getColumnIndex("alarm_vibrate"))==0?false:true);
	    		    // Only the call and notification flags form the summary. Both give the two
	    		    // labels joined by a comma, one gives its label alone, and neither gives the
	    		    // off label.
	    		    if (!mRingtoneVibration && !mNotifVibration)
	    		    	setSummary(mVibrationView, getString(R.string.state_off));
	    		    else
	    		    {	    		    	  
	    		    	setSummary(mVibrationView, (mRingtoneVibration?getString(R.string.incoming_call):"") 
	    		    			+ (mRingtoneVibration && mNotifVibration?", ":"")
	    		    			+ (mNotifVibration?getString(R.string.notification):""));
	    		    }
	    		    // setState receives the same value that is stored in the field, so the row
	    		    // display and the value to be saved start in step.
	    		    setState(mAirplaneModeView, mAirplaneState = (c.getInt(c.getColumnIndex("airplane"))));
	    		    setState(mWifiView, mWifiState = (c.getInt(c.getColumnIndex("wifi"))));
	    		    setState(mBluetoothView, mBluetoothState = (c.getInt(c.getColumnIndex("bluetooth"))));
	    		    setState(mMobileNetworkView, mMobileNetworkState = (c.getInt(c.getColumnIndex("mobile_network"))));
	    		    setState(mGPSView, mGPSState = (c.getInt(c.getColumnIndex("gps"))));
	    		    setState(mAutoSyncView, mAutoSyncState = (c.getInt(c.getColumnIndex("autosync"))));
	    		    setState(mSpeakerView, mSpeakerState = (c.getInt(c.getColumnIndex("speaker"))));
	    		    setState(mAudibleTouchView, mAudibleTouchState = (c.getInt(c.getColumnIndex("audible"))));
	    		    setState(mHapticFeedbackView, mHapticFeedbackState = (c.getInt(c.getColumnIndex("haptic"))));
	    		    
	    		    // Both sentinel modes start the seek bar from the system level and show a
	    		    // word; only a real level is shown as a number.
	    		    mBrightness = c.getInt(c.getColumnIndex("brightness"));
	    		    if (mBrightness == ProfileSettings.USE_DEFAULT_BRIGHTNESS)
	    		    {    	
	    		    	mActualBrightness = mDefaultBrightness;
	    		    	setSummary(mBrightnessView, getString(R.string.state_default));
	    		    }
	    		    else if (mBrightness == ProfileSettings.USE_AUTO_BRIGHTNESS)
	    		    {
	    		    	mActualBrightness = mDefaultBrightness;
	    		    	setSummary(mBrightnessView, getString(R.string.state_auto));	
	    		    }
	    		    else
	    		    {
	    		    	mActualBrightness = mBrightness;
	    		    	setSummary(mBrightnessView, String.valueOf(mActualBrightness));
	    		    }
	    		    
	    		    // mProfileIcon must be a valid index into ProfileValues.mListIcons, or this
	    		    // line throws.
	    		    mIconImage.setImageResource(ProfileValues.mListIcons[mProfileIcon]);
	    		    mTimeOut = c.getInt(c.getColumnIndex("screen_timeout"));
	    		    setSummary(mTimeOutView, timeoutItems[mTimeOut].toString());
	    		    // An empty URI shows the silent label. Otherwise the title is looked up; when
	    		    // getRingtone returns null, the NullPointerException from getTitle is turned
	    		    // into the default-ringtone label with the silent note.
	    		    mRingtoneURI = c.getString(c.getColumnIndex("ringtone"));
	    		    String ringtone = getString(R.string.silent);
	    		    if (!mRingtoneURI.equals("")) {
	    		    	try {
	    		    		ringtone = RingtoneManager.getRingtone(this, Uri.parse(mRingtoneURI)).getTitle(this);
	    		    	} catch (NullPointerException e) {
	    		    		ringtone = getString(R.string.default_ringtone)+ " (" + getString(R.string.silent) + ")";
	    		    	}
	    		    }
	    		    setSummary(mRingtoneView, ringtone);
	    		    // The notification sound follows the same rules as the ringtone.
	    		    mNotifURI = c.getString(c.getColumnIndex("notif"));
	    		    String notif = getString(R.string.silent);
	    		    if (!mNotifURI.equals("")) {
	    		    	try {
	    		    		notif = RingtoneManager.getRingtone(this, Uri.parse(mNotifURI)).getTitle(this);
	    		    	} catch (NullPointerException e) {
	    		    		notif = getString(R.string.default_ringtone)+ " (" + getString(R.string.silent) + ")";
	    		    	}
	    		    }
	    		    setSummary(mNotificationView, notif);
	
	    		    // Only the file name is shown, e.g. "/storage/pics/beach.jpg" becomes
	    		    // "beach.jpg". A path without a slash is shown whole, because lastIndexOf
	    		    // returns -1 and substring(0) keeps everything.
	    		    mWallpaperURI = c.getString(c.getColumnIndex("wallpaper"));
	    		    if (!mWallpaperURI.equals("")) {
	    		    	int index = mWallpaperURI.lastIndexOf("/");
	    		    	setSummary(mWallpaperView, mWallpaperURI.substring(index + 1));
	    		    }
	    		    else {
	    		    	setSummary(mWallpaperView, getString(R.string.state_default));
	    		    }
	    		    
	    		    // The stored package name is turned into the app's label; a package that
	    		    // cannot be found shows the none label.
	    		    mPackageName = c.getString(c.getColumnIndex("application"));
	    		    setSummary(mApplicationView, getApplicationName(mPackageName));
	            }
	            c.close();
            }
        }
        else {
        	// A new profile shows each row's generic description and keeps the default values held
        	// in the fields.
        	mTimeOutSummary = timeoutItems[mTimeOut].toString();
        	setSummary(mIconStatusView, getString(R.string.icon_statusbar_summary));
        	setSummary(mWhitelistView, getString(R.string.whitelist_profile_summary));
        	setSummary(mVolumeView, getString(R.string.volume_pref_summary));
		    setSummary(mVibrationView, getString(R.string.vibrate_pref_summary));
		    setSummary(mAirplaneModeView, getString(R.string.airplane_mode_summary));
		    setSummary(mWifiView, getString(R.string.wifi_pref_summary));
		    setSummary(mSpeakerView, getString(R.string.speaker_pref_summary));
		    setSummary(mBluetoothView, getString(R.string.bluetooth_pref_summary));
		    setSummary(mMobileNetworkView, getString(R.string.mobilenetwork_pref_summary));
		    setSummary(mGPSView, getString(R.string.gps_pref_summary));	
		    setSummary(mAutoSyncView, getString(R.string.autosync_pref_summary));
		    setSummary(mTimeOutView, mTimeOutSummary);
		    setSummary(mWallpaperView, getString(R.string.wallpaper_pref_summary));
     		setSummary(mBrightnessView, getString(R.string.brightness_pref_summary));
		    setSummary(mAudibleTouchView, getString(R.string.audible_touch_pref_summary));
		    setSummary(mHapticFeedbackView, getString(R.string.haptic_pref_summary));
		    setSummary(mApplicationView, getString(R.string.application_pref_summary));
		    
		    mIconImage.setImageResource(R.drawable.ic_list_vol_normal);
		    setCheckBox(mIconStatusView, mIconStatus);
		    
		    // A new profile starts with the system default-ringtone and default-notification URIs
		    // rather than silent, and shows those sounds' titles.
		    mRingtoneURI =  RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE).toString();
		    String ringtone = getString(R.string.silent);
		    if (!mRingtoneURI.equals("")) {
		    	try {
		    		ringtone = RingtoneManager.getRingtone(this, Uri.parse(mRingtoneURI)).getTitle(this);
		    	} catch (NullPointerException e) {
		    		ringtone = getString(R.string.default_ringtone)+ " (" + getString(R.string.silent) + ")";
		    	}
		    }
		    setSummary(mRingtoneView, ringtone);
		    mNotifURI = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString();
		    String notif = getString(R.string.silent);
		    if (!mNotifURI.equals("")) {
		    	try {
		    		notif = RingtoneManager.getRingtone(this, Uri.parse(mNotifURI)).getTitle(this);
		    	} catch (NullPointerException e) {
		    		notif = getString(R.string.default_ringtone)+ " (" + getString(R.string.silent) + ")";
		    	}
		    }
		    setSummary(mNotificationView, notif);
    		    
		    if (!mWallpaperURI.equals("")) {
		    	setSummary(mWallpaperView, mWallpaperURI);
		    }
		    else {		    	
		    	setSummary(mWallpaperView, getString(R.string.state_default));
		    }
		    // The new profile takes the current number of profile rows as its order, e.g. 3 when
		    // three profiles exist.
		    mOrder = db.countRows("profiles");
        }
        
        // Dialog rows go through showDialog. onCreateDialog builds each dialog only the first time
        // its id is shown, and the activity reuses that dialog afterwards.
        mProfileNameView.setOnClickListener(new OnClickListener() {

			public void onClick(View v){
				showDialog(DIALOG_PROFILE_NAME);
			}
		});
         
        mProfileIconView.setOnClickListener(new OnClickListener() {

			public void onClick(View v){
				showDialog(DIALOG_PROFILE_ICON);
			}
		});
        
        // The boolean returned by toggleCheckBox becomes the field that onPause saves.
        mIconStatusView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mIconStatus = toggleCheckBox(v);
			}
		});
        
        // Turning the whitelist on opens the selection screen at once; turning it off opens
        // nothing and leaves existing whitelist rows alone.
        mWhitelistView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {	
				mWhitelist = toggleCheckBox(v);	
				if (mWhitelist) {
					selectWhitelist();
				}
			}
		});
        
        mSelectWhitelistView.setOnClickListener(new OnClickListener() {
        	@Override
			public void onClick(View v) {
        		selectWhitelist();
			}
		});
        
        // The six current values go to VolumeSettingsActivity, and its result is read back under
        // the same keys in onActivityResult.
        mVolumeView.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(), VolumeSettingsActivity.class);
	   			i.putExtra("setting_type", 0);
	   			i.putExtra("RINGTONE", mRingtoneVolume);
	   			i.putExtra("NOTIFICATION", mNotifVolume);
	   			i.putExtra("ALARM", mAlarmVolume);
	   			i.putExtra("MEDIA", mMediaVolume);
	   			i.putExtra("SYSTEM", mSystemVolume);
	   			i.putExtra("VOICE", mVoiceVolume);
	   			startActivityForResult(i, VOLUME_SETTINGS);
			}
		});

        mVibrationView.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				showDialog(DIALOG_VIBRATION);
			}
		});

        // The picker's request code is the ringtone type itself, which onActivityResult uses to
        // tell the two sound pickers apart.
        mRingtoneView.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
		   		Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
				onPrepareRingtonePickerIntent(intent, RingtoneManager.TYPE_RINGTONE);
				startActivityForResult(intent, RingtoneManager.TYPE_RINGTONE);
			}
		});                

        mNotificationView.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
		   		onPrepareRingtonePickerIntent(intent, RingtoneManager.TYPE_NOTIFICATION);
		   		startActivityForResult(intent, RingtoneManager.TYPE_NOTIFICATION);
			}
		}); 

        // threeState gets the row and the current value, and its return becomes the new value; the
        // other tri-state rows work the same way.
        mSpeakerView.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				mSpeakerState = threeState(v, mSpeakerState);
			}
		});

        mAirplaneModeView.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
					mAirplaneState = threeState(v, mAirplaneState);
					
					// When airplane mode is enabled, also update the wifi, bluetooth and mobile network states
					if (mAirplaneState == 1)
					{
						// Wifi and bluetooth are passed 1 only when they were 1 or -1, so a state
						// already at 0 is left alone. Mobile network is passed 1 in every case.
						if (mWifiState == 1 || mWifiState == -1)
							mWifiState = threeState(mWifiView, 1);
						if (mBluetoothState == 1 || mBluetoothState == -1)
							mBluetoothState = threeState(mBluetoothView, 1);
						mMobileNetworkState = threeState(mMobileNetworkView, 1);
					}
			}
		});

        mWifiView.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// While airplane mode is 1, a wifi state of 0 or -1 is passed to threeState as -1
				// rather than its own value; bluetooth does the same below.
				if (mAirplaneState == 1 && (mWifiState == 0 || mWifiState == -1))
					mWifiState = threeState(v, -1);
				else
					mWifiState = threeState(v, mWifiState);
			}
		});

        mBluetoothView.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				if (mAirplaneState == 1 && (mBluetoothState == 0 || mBluetoothState == -1))
					mBluetoothState = threeState(v, -1);
				else
					mBluetoothState = threeState(v, mBluetoothState);
			}
		});
                
        mMobileNetworkView.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// Mobile network differs from wifi and bluetooth: under airplane mode, a state of
				// 0 or -1 is passed as 1.
				if (mAirplaneState == 1 && (mMobileNetworkState == 0 || mMobileNetworkState == -1))
					mMobileNetworkState = threeState(v, 1);
				else
					mMobileNetworkState = threeState(v, mMobileNetworkState);
			}
		});
        

        mGPSView.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				mGPSState = threeState(v, mGPSState);
			}
		});
              
        mBrightnessView.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				mBrightnessOnOpen = mBrightness;
				showDialog(DIALOG_BRIGHTNESS);
			}
		});
        
        mTimeOutView.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				showDialog(DIALOG_TIMEOUT);
			}
		});
        
        mAutoSyncView.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				mAutoSyncState = threeState(v, mAutoSyncState);
			}
		});
        
         mAudibleTouchView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mAudibleTouchState = threeState(v, mAudibleTouchState);			}
		});
         
         mHapticFeedbackView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {				
				mHapticFeedbackState = threeState(v, mHapticFeedbackState);
			}
		});
             
       mWallpaperView.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				showDialog(DIALOG_WALLPAPER);
			}
		});
       
       mApplicationView.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				selectApplication();
			}
		});
          
       doneButton.setOnClickListener(new OnClickListener() {
           public void onClick(View v) {
           	// bSave must be set before finish(), because onPause runs while the screen finishes
           	// and reads it to decide whether to save. The result carries the possibly renamed name
           	// under profileNameUpdate.
           	Intent returnIntent = new Intent();
           	returnIntent.putExtra("profileNameUpdate", mProfileName);
           	setResult(Activity.RESULT_OK,returnIntent);
           	bSave = true;
           	finish();                 
           }
       });
        
       cancelButton.setOnClickListener(new OnClickListener() {
           public void onClick(View v) {
        	   bSave = false;
        	   // A new profile never gets a row after Cancel, so any whitelist rows the selection
        	   // screen wrote under its name are deleted here.
        	   if (isNew && bSaveProfileWhitelist)
        		   db.deleteProfileWhitelistByProfile(mProfileName);
        	   finish();
           }
       });       
    }
    
    /**
     * Sets the heading of every row; onCreate and the editors set the summaries separately.
     */
    private void setProfileSettingsTitles() {
    	setTitle(mProfileNameView, getString(R.string.profile_name));
    	setTitle(mProfileIconView, getString(R.string.icon_name));
    	setTitle(mIconStatusView, getString(R.string.icon_statusbar));
    	setTitle(mVolumeView, getString(R.string.volume_pref));
    	setTitle(mVibrationView, getString(R.string.vibrate_pref));
    	setTitle(mRingtoneView, getString(R.string.phone_ringtone));
    	setTitle(mNotificationView, getString(R.string.notification_sound));
    	setTitle(mSpeakerView, getString(R.string.speaker_pref));
    	setTitle(mAirplaneModeView, getString(R.string.airplane_mode));
    	setTitle(mWifiView, getString(R.string.wifi_pref));
    	setTitle(mBluetoothView, getString(R.string.bluetooth_pref));
    	setTitle(mMobileNetworkView, getString(R.string.mobilenetwork_pref));
    	setTitle(mBrightnessView, getString(R.string.brightness_pref));
    	setTitle(mTimeOutView, getString(R.string.timeout_pref));
    	setTitle(mGPSView, getString(R.string.gps_pref));
    	setTitle(mAutoSyncView, getString(R.string.autosync_pref));
    	setTitle(mWallpaperView, getString(R.string.wallpaper_pref));
    	setTitle(mAudibleTouchView, getString(R.string.audible_touch_pref));
    	setTitle(mHapticFeedbackView, getString(R.string.haptic_pref));
    	setTitle(mApplicationView, getString(R.string.application_pref_summary));
    	setTitle(mWhitelistView, getString(R.string.enable_whitelist_title));
    	setTitle(mSelectWhitelistView, getString(R.string.select_whitelist_title));
    }
    
    /**
     * Called by showDialog for an id that has no dialog yet. Each case also stores its dialog in
     * the field dialog, which the icon grid's click handler dismisses. The default case returns
     * null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);

        switch(id) {
        case DIALOG_PROFILE_NAME:
            InputFilter[] fArray = new InputFilter[1]; 
            // Names are limited to 15 characters as they are typed.
            fArray[0] = new InputFilter.LengthFilter(15); 

            final EditText input = new EditText(this);
            input.setText(mProfileName);
            input.setFilters(fArray);
            // The cursor starts after the current name.
            input.setSelection(mProfileName.length());
           	
            builder.setTitle(getString(R.string.profile_name));
            builder.setView(input);
            builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int whichButton) {
            		String profileName = input.getText().toString();
            		// The checks run in order: an empty name, then a name already in profiles,
            		// then the normal profile, which cannot be renamed. Keeping the current name
            		// of a saved profile hits the second check, because its own row already holds
            		// that name.
            		if (profileName.equals(""))
            		{
            			Toast.makeText(getApplicationContext(), R.string.name_empty_dialog_msg, Toast.LENGTH_SHORT).show();
            		} 
            		else if (db.hasRowByColumn("profiles", "name", profileName))
            		{
            			Toast.makeText(getApplicationContext(), getString(R.string.profile_name_summary) + " " + profileName + " " + getString(R.string.name_exist_dialog_msg), Toast.LENGTH_SHORT).show();
            		}
            		else if (mProfileName.equals(getString(R.string.normal)))
            		{
            				Toast.makeText(getApplicationContext(), getString(R.string.cannot_change_profile_msg), Toast.LENGTH_SHORT).show();
            		}
            		else {
            			// These three updates match rows against the old name still held in
            			// mProfileName, so they must run before mProfileName is reassigned below.
            			// The profile row itself takes the new name only when onPause saves it;
            			// leaving without Done renames these rows back in onPause.
            			updateSchedulerProfileName(profileName);      	            			
            			updateRuleProfileName(profileName);    
            			updateWhitelistProfileName(profileName);
            			// Once the rule rows carry the new name, checkRulePriority runs once on an
            			// updater that is closed right after.
            			SingleUpdater myUpdater = SingleUpdater.getSingleUpdater(getApplicationContext());
            			myUpdater.checkRulePriority(true, false);
            			myUpdater.close();         	        			
    					setSummary(mProfileNameView, profileName);
            			mProfileName = profileName;
            		}
           	  }
              });                      
            builder.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int whichButton) {
            		dialog.cancel();
            	}
              });
            dialog = builder.create(); 
            break;
        case DIALOG_PROFILE_ICON:	
        	// The grid sits in a padded layout at least 400 pixels wide: four columns per row,
        	// dip*8 pixels wide and stretched to fill.
        	LinearLayout layout = new LinearLayout(this);
            layout.setLayoutParams(new LinearLayout.LayoutParams(
            	      LinearLayout.LayoutParams.FILL_PARENT, 
            	      LinearLayout.LayoutParams.WRAP_CONTENT));
            layout.setMinimumWidth(400);
            layout.setPadding(10, 10, 10, 10);
 
        	GridView gridview = new GridView(this);
        	gridview.setLayoutParams(new GridView.LayoutParams(GridView.LayoutParams.FILL_PARENT, GridView.LayoutParams.FILL_PARENT));
        	gridview.setGravity(Gravity.CENTER);
            gridview.setNumColumns(4);
            gridview.setVerticalSpacing(10); 
            gridview.setHorizontalSpacing(10);
            gridview.setColumnWidth(dip*8);
            gridview.setStretchMode(GridView.STRETCH_COLUMN_WIDTH); 
            gridview.setPadding(5, 5, 5, 5);
            final ImageAdapter iAdapter = new ImageAdapter(this);
            gridview.setAdapter(iAdapter);

            // The tapped position picks both the list icon and the status bar icon, and the
            // preview updates at once. The dialog closes without an OK, and Cancel changes
            // nothing.
            gridview.setOnItemClickListener(new OnItemClickListener() {

            	public void onItemClick(AdapterView<?> parent,
            		View v, int position, long id) { 
            		mProfileIcon = position;
            		mIconImage.setImageResource(iAdapter.getThumbnail(position));
            		mStatusBarIcon = position;
            		dialog.dismiss();
            	}
            });  
            
            layout.addView(gridview);
            builder.setView(layout);
                     
            builder.setTitle(getString(R.string.icon_name));
            builder.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int whichButton) {
            		dialog.cancel();
            	}
              });
            dialog = builder.create();
            break;
        case DIALOG_VOLUME:
            break;        
        case DIALOG_VIBRATION:
        	CharSequence[] entries = getResources().getStringArray(R.array.entries_vibrate);        	
            // The entries array must have exactly two items, matching the two slots of
            // mClickedDialogEntryIndices; otherwise building the dialog throws.
            CharSequence[] entryValues = {"0","1"};
            // The check boxes start from the saved flags when the dialog is built.
            mClickedDialogEntryIndices[0] = mRingtoneVibration;
            mClickedDialogEntryIndices[1] = mNotifVibration;
        	
            if (entries == null || entryValues == null || entries.length != entryValues.length ) {
                throw new IllegalStateException(
                    "ListPreference requires an entries array and an entryValues array which are both the same length");
            }
            
            // The array supplies the initial checks, and the listener writes each tap back into
            // that same array.
            builder.setMultiChoiceItems(entries, mClickedDialogEntryIndices,
                    new DialogInterface.OnMultiChoiceClickListener() {
                public void onClick(DialogInterface dialog, int which, boolean val) {
                        mClickedDialogEntryIndices[which] = val;
                }
            });
               
            builder.setTitle(getString(R.string.vibrate_pref));
            // OK commits the working copy and rebuilds the summary with the same rules as loading;
            // Cancel leaves both flags untouched.
            builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int whichButton) {
            		   mRingtoneVibration = mClickedDialogEntryIndices[0];
            		   mNotifVibration = mClickedDialogEntryIndices[1];
            		   
            		   if (!mRingtoneVibration && !mNotifVibration)
            			   setSummary(mVibrationView, getString(R.string.state_off));
            		   else
            		   {	    		    	  
            		    	setSummary(mVibrationView, (mRingtoneVibration?getString(R.string.incoming_call):"") 
            		    			+ (mRingtoneVibration && mNotifVibration?", ":"")
            		    			+ (mNotifVibration?getString(R.string.notification):""));
            		    }
            		   dialog.dismiss();
           	  }
              });
            builder.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int whichButton) {
            		dialog.cancel();
            	}
              });
            dialog = builder.create();                                             
            break;
            
        case DIALOG_BRIGHTNESS:
        	final String valueOfBrightnessMax = String.valueOf(BRIGHTNESS_SEEKBAR_MAX);
                    
            // brightness_layout supplies a level seek bar with its "n/255" label and two check
            // boxes, one for auto and one for default.
            final View brightnessLayout = inflater.inflate(R.layout.brightness_layout,
    	            (ViewGroup) findViewById(R.id.layout_brightness));
            final TextView brightnessTextView = (TextView) brightnessLayout.findViewById(R.id.text_brightness);
            final SeekBar brightnessLevel = (SeekBar) brightnessLayout.findViewById(R.id.seekbar_brightness);
            final CheckBox autoBrightnessCheckBox = (CheckBox) brightnessLayout.findViewById(R.id.checkbox_auto);
            final CheckBox defaultBrightnessCheckBox = (CheckBox) brightnessLayout.findViewById(R.id.checkbox_default);
            brightnessLevel.setMax(BRIGHTNESS_SEEKBAR_MAX);
  		
            // The controls open in the profile's mode. Auto hides everything but its own box,
            // default hides the slider, and a level shows the slider at that level.
            if (mBrightness == ProfileSettings.USE_AUTO_BRIGHTNESS)
    		{
            	autoBrightnessCheckBox.setChecked(true);
            	defaultBrightnessCheckBox.setChecked(false);
    	       	mActualBrightness = mDefaultBrightness;
    	       	defaultBrightnessCheckBox.setVisibility(View.GONE);
            	brightnessLevel.setVisibility(View.GONE);
            	brightnessTextView.setVisibility(View.GONE);
    		}
    		else if (mBrightness == ProfileSettings.USE_DEFAULT_BRIGHTNESS)
    		{
    			autoBrightnessCheckBox.setChecked(false);
            	defaultBrightnessCheckBox.setChecked(true);
    	       	mActualBrightness = mDefaultBrightness;
    	       	brightnessLevel.setProgress(mActualBrightness);
            	brightnessLevel.setVisibility(View.GONE);
            	brightnessTextView.setVisibility(View.GONE);
    		}
    		else
    		{
    			autoBrightnessCheckBox.setChecked(false);
    			defaultBrightnessCheckBox.setChecked(false);
    			brightnessLevel.setVisibility(View.VISIBLE);
            	brightnessTextView.setVisibility(View.VISIBLE);
    			mActualBrightness = mBrightness;       
    		}
            
    		brightnessLevel.setProgress(mActualBrightness);
    		brightnessTextView.setText(String.valueOf(brightnessLevel.getProgress()) 
    				+ "/" + valueOfBrightnessMax); 
    		
    		// The label follows the slider as it moves. mBrightness changes only when a box is
    		// toggled or OK is pressed.
    		brightnessLevel.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
    		    public void onStopTrackingTouch(SeekBar seekBar) {
    		           }
    		    public void onStartTrackingTouch(SeekBar seekBar) {
    		           }
    		    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    		    		brightnessTextView.setText(String.valueOf(progress) + "/" + valueOfBrightnessMax);    
    		    	   }
    		});
    		
    		// Unchecking auto shows the default box again, and if that box is also clear, the
    		// slider returns and its position becomes mBrightness. Checking auto hides the other
    		// controls and sets the auto sentinel.
    		autoBrightnessCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

		        public void onCheckedChanged(CompoundButton arg0,
						boolean isChecked) {
		            if (!isChecked)
		            {
		            	defaultBrightnessCheckBox.setVisibility(View.VISIBLE);
		            	if (!defaultBrightnessCheckBox.isChecked())
		            	{
			            	brightnessLevel.setVisibility(View.VISIBLE);
			            	brightnessTextView.setVisibility(View.VISIBLE);
			            	mBrightness = brightnessLevel.getProgress();
			            	mActualBrightness = mDefaultBrightness;
		            	}
		            }
		            else
		            {
		            	defaultBrightnessCheckBox.setVisibility(View.GONE);
		            	brightnessLevel.setVisibility(View.GONE);
		            	brightnessTextView.setVisibility(View.GONE);
		            	mBrightness = USE_AUTO_BRIGHTNESS;
		            	mActualBrightness = mDefaultBrightness;
		            }
		        }
		    });
    		
    		// Checking default clears auto, hides the slider and moves it to the system level.
    		// Unchecking default makes the slider's position the level again.
    		defaultBrightnessCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

		        public void onCheckedChanged(CompoundButton arg0,
						boolean isChecked) {
		            if (!isChecked)
		            {
		            	brightnessLevel.setVisibility(View.VISIBLE);
		            	brightnessTextView.setVisibility(View.VISIBLE);
		            	mBrightness = brightnessLevel.getProgress();
		            	mActualBrightness = mBrightness;
		            }
		            else
		            {
		            	autoBrightnessCheckBox.setChecked(false);
		            	brightnessLevel.setVisibility(View.GONE);
		            	brightnessTextView.setVisibility(View.GONE);
		            	mActualBrightness = mDefaultBrightness;
		            	brightnessLevel.setProgress(mActualBrightness);
		            	mBrightness = USE_DEFAULT_BRIGHTNESS;
		            }
		        }
		    });
    		
            builder.setView(brightnessLayout);
            builder.setTitle(getString(R.string.brightness_pref));
                // The boxes decide the result in the order auto, then default, then slider; e.g.
                // with both boxes clear and the slider at 128, OK saves 128 and shows "128".
                builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                	public void onClick(DialogInterface dialog, int whichButton) {
                       	if (autoBrightnessCheckBox.isChecked())
                       	{
                       		mActualBrightness = mDefaultBrightness;
                       		mBrightness = ProfileSettings.USE_AUTO_BRIGHTNESS;
                       		setSummary(mBrightnessView, getString(R.string.state_auto));
                       	}
                       	else if (defaultBrightnessCheckBox.isChecked())
                       	{
                       		mActualBrightness = mDefaultBrightness;
                       		mBrightness = ProfileSettings.USE_DEFAULT_BRIGHTNESS;
                       		setSummary(mBrightnessView, getString(R.string.state_default));
                       	}
                       	else
                       	{
                       		mActualBrightness = brightnessLevel.getProgress();
                       		mBrightness = mActualBrightness;
                       		setSummary(mBrightnessView, String.valueOf(mActualBrightness));
                       	}
                       	
                       	dialog.dismiss();     	
               	  }
                  });                      
                builder.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
                	public void onClick(DialogInterface dialog, int whichButton) {
                		// The check boxes change mBrightness as they are tapped.
                		mBrightness = mBrightnessOnOpen;
                		dialog.cancel();
                	}
                  });
            dialog = builder.create();
            break;
                       
            case DIALOG_TIMEOUT:
            	// Each time this runs, the pending choice starts from the saved timeout.
            	mTimeOutSummary = timeoutItems[mTimeOut].toString();
            	mTempItem = mTimeOut;
            	 // A tap only records the pending index and label; OK then applies both.
            	 builder.setSingleChoiceItems(R.array.entries_timeout, mTimeOut, new DialogInterface.OnClickListener() {
 				    public void onClick(DialogInterface dialog, int item) {
 				    mTimeOutSummary = timeoutItems[item].toString();
 					mTempItem = item;	    				
 				    }
 				});
 				builder.setTitle(getString(R.string.timeout_pref));

                builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                	public void onClick(DialogInterface dialog, int whichButton) {
               		   setSummary(mTimeOutView, mTimeOutSummary);
               		   mTimeOut = mTempItem;
               		   dialog.dismiss();
               	  }
                  });
                builder.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
                	public void onClick(DialogInterface dialog, int whichButton) {
                		dialog.cancel();
                	}
                  });
            dialog = builder.create();  
            break;
        case DIALOG_WALLPAPER:            	
        	// There are two choices: the first clears the wallpaper path so the default is used,
        	// and the second opens the image picker. Either tap closes the dialog, and no item is
        	// preselected.
        	final String[] wallpaperOption = new String[2];
            wallpaperOption[0] = getString(R.string.state_default);
            wallpaperOption[1] = getString(R.string.select_picture);
    		
            final AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
            builder1.setTitle(R.string.select_wallpaper_title);
            builder1.setSingleChoiceItems(wallpaperOption, -1, new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int item) {
            		dialog.dismiss();
            		if (item == 0)
            		{
            			mWallpaperURI = "";
            			setSummary(mWallpaperView, getString(R.string.state_default));
            		}
            		else	
            			selectWallpaper();
            	}
            });
            dialog = builder1.create();
            
            break;
        default:
            dialog = null;
            break;
        }
        
        return dialog;
    }
    
    /**
     * Scans every row of profile_whitelist and renames those whose profile equals mProfileName.
     * The match uses the field, not the argument. From the name dialog the field still holds the
     * old name; from onPause it holds the edited name, so the same call moves rows back to the
     * stored name.
     */
    private void updateWhitelistProfileName(String profileName) {
    	Cursor c = db.queryTable("profile_whitelist", true);
 
    	if (c != null) {
	    	if (c.moveToFirst()) {
	 			do {	 
	 				int id = c.getInt(c.getColumnIndex("_id"));
	 				String tempProfile  = c.getString(c.getColumnIndex("profile"));
	 				if (tempProfile.equals(mProfileName))
	 					db.updateProfileWhitelistProfile(id, profileName);
	 			} while (c.moveToNext());
	 		
	 		}
	    	c.close();
    	}
    }
    
    /**
     * Renames in two passes: first the profile column of schedulers that match mProfileName, then
     * the next_profile column of every scheduler row. Like the whitelist update, it matches on the
     * field's current value.
     */
    private void updateSchedulerProfileName(String profileName) {
    	Cursor c = db.queryByColumn("schedulers", "profile", mProfileName);
 
    	if (c != null) {
	    	if (c.moveToFirst()) {
	 			do {	 				
	 				int id = c.getInt(c.getColumnIndex("_id"));
	 				String tempProfile  = c.getString(c.getColumnIndex("profile"));
	 				// Only rows whose profile equals the old name exactly are changed, whatever
	 				// queryByColumn returned.
	 				if (tempProfile.equals(mProfileName))
	 					db.updateSchedulerField(id, "profile", profileName);
	 			} while (c.moveToNext());
	 		
	 		}
	    	c.close();
    	}
    	
    	// Update next profile of scheduler
	   	c = db.queryTable("schedulers", false);
	    	 	
		if (c != null) {
	 		if (c.moveToFirst()) {
	 			do {	 
	 				String nextProfileName = c.getString(c.getColumnIndex("next_profile"));
	 				int schedulerIDToModify = c.getInt(c.getColumnIndex("_id"));
	 				if (nextProfileName.equals(mProfileName))
	 					db.updateSchedulerField(schedulerIDToModify, "next_profile", profileName);
	 			} while (c.moveToNext());
	 		
	 		}
	    	c.close();
    	}
    }
    
    /**
     * Runs the same two passes on the rules table. E.g. renaming "Work" to "Office" changes both a
     * rule whose profile is "Work" and one whose next_profile is "Work".
     */
    private void updateRuleProfileName(String profileName) {
    	Cursor c = db.queryByColumn("rules", "profile", mProfileName);
 
    	if (c != null) {
	    	if (c.moveToFirst()) {
	 			do {	 				
	 				int id = c.getInt(c.getColumnIndex("_id"));
	 				String tempProfile  = c.getString(c.getColumnIndex("profile"));
	 				if (tempProfile.equals(mProfileName))
	 					db.updateRuleField(id, "profile", profileName);
	 			} while (c.moveToNext());
	 		
	 		}
	    	c.close();
    	}
    	
    	// Update next profile of Rule
	   	c = db.queryTable("rules", false);
	    	 	
		if (c != null) {
	 		if (c.moveToFirst()) {
	 			do {	 
	 				String nextProfileName = c.getString(c.getColumnIndex("next_profile"));
	 				int ruleIDToModify = c.getInt(c.getColumnIndex("_id"));
	 				if (nextProfileName.equals(mProfileName))
	 					db.updateRuleField(ruleIDToModify, "next_profile", profileName);
	 			} while (c.moveToNext());
	 		
	 		}
	    	c.close();
    	}
    }
    
    /**
     * Opens a chooser for apps that return an image. The result arrives under SELECT_PICTURE, and
     * getPath turns its URI into the stored path.
     */
    public void selectWallpaper() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, getString(R.string.select_wallpaper_title)), SELECT_PICTURE);
    }
    
    /**
     * ApplicationListActivity answers with a package name under launch_intent, read in
     * onActivityResult.
     */
    public void selectApplication() {
   			Intent i = new Intent(getApplicationContext(), ApplicationListActivity.class);
   			startActivityForResult(i, SELECT_APP);
    }
  
    /**
     * Offers default and silent entries, preselects the current sound when one is set, and matches
     * the title and default URI to the type. Other types keep the plain "Ringtones" title and no
     * preselection.
     */
    protected void onPrepareRingtonePickerIntent(Intent ringtonePickerIntent, int ringtoneType) {

   		CharSequence title = "Ringtones";
   		ringtonePickerIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
   		ringtonePickerIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
   		if (ringtoneType == RingtoneManager.TYPE_RINGTONE)
   		{
   			title = getString(R.string.ringtones);
   			if (mRingtoneURI != null)
   				ringtonePickerIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(mRingtoneURI));
   		}
   		else if (ringtoneType == RingtoneManager.TYPE_NOTIFICATION)	   		   
   		{
   			title = getString(R.string.notifications);
   			if (mNotifURI != null)
   				ringtonePickerIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(mNotifURI));   		
   		}
   		ringtonePickerIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, title);
   		ringtonePickerIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, RingtoneManager.getDefaultUri(ringtoneType));
   		ringtonePickerIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, ringtoneType);      
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {    	
        // Only accepted results are handled; a cancelled picker or child screen leaves every field
        // as it was.
        if (resultCode == RESULT_OK) {
        	if (requestCode == RingtoneManager.TYPE_RINGTONE)
        	{
        		if (data != null)
        		{
        			// The picker returns a null URI when Silent is chosen, and that is stored as
        			// the empty string.
        			Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
        			String ringtone = getString(R.string.silent);
        			if (uri != null)
        			{
        				mRingtoneURI = uri.toString();
		        		
		        		// For a default-sound URI whose title cannot be read, the label falls back
		        		// to the default label with the silent note. Any other URI whose lookup
		        		// fails keeps the silent label.
		        		if (RingtoneManager.isDefault(uri))
		        		{
		        			try {		    		
		        				ringtone = RingtoneManager.getRingtone(this, Uri.parse(mRingtoneURI)).getTitle(this);
		        			} catch (NullPointerException e) {
		        				ringtone = getString(R.string.default_ringtone)+ " (" + getString(R.string.silent) + ")";
		        			}
		        		}	
		        		else 
		        		{
		        			try {
		        				ringtone = RingtoneManager.getRingtone(this, Uri.parse(mRingtoneURI)).getTitle(this);
		        			} catch (NullPointerException e) {}
		        		}
        			} else
        			{
        				mRingtoneURI = "";
        				ringtone = getString(R.string.silent);
        			}
        			
	        		setSummary(mRingtoneView, ringtone);
        		}     		
        	}
        	else if (requestCode == RingtoneManager.TYPE_NOTIFICATION)
        	{
        		if (data != null)
        		{
        			// Notification picks follow the ringtone rules but write mNotifURI.
        			Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
        			String ringtone = getString(R.string.silent);
        			if (uri != null)
        			{
	        			mNotifURI = uri.toString();
		        		
		        		if (RingtoneManager.isDefault(uri))
		        		{
		        			try {
		        				ringtone = RingtoneManager.getRingtone(this, Uri.parse(mNotifURI)).getTitle(this);
		        			} catch (NullPointerException e) {
		        				ringtone = getString(R.string.default_ringtone)+ " (" + getString(R.string.silent) + ")";
		        			}
		        		}	
		        		else 
		        		{
		        			try {
		        				ringtone = RingtoneManager.getRingtone(this, Uri.parse(mNotifURI)).getTitle(this);
		        			} catch (NullPointerException e) {}
		        		}
        			} else
        			{
        				mNotifURI = "";
        				ringtone = getString(R.string.silent);
        			}
        			
	         		setSummary(mNotificationView, ringtone);
        		}
        	}
        	else if (requestCode == SELECT_PICTURE)
        	{
        		// If no image URI comes back, the summary is cleared but mWallpaperURI keeps its
        		// previous value.
        		String selectedImage = "";
                Uri selectedImageUri = data.getData();               
                if ( selectedImageUri != null)
                {
	                mWallpaperURI = getPath(selectedImageUri);
	                int index = mWallpaperURI.lastIndexOf("/");
	            	selectedImage = mWallpaperURI.substring(index + 1);
            	}
                setSummary(mWallpaperView, selectedImage);
        	}
        	else if (requestCode == SELECT_APP)
        	{
        		// The returned package is stored as it is and shown by its app label.
        		mPackageName = data.getStringExtra("launch_intent");    
        		setSummary(mApplicationView, getApplicationName(mPackageName));
        	}
        	else if (requestCode == VOLUME_SETTINGS)
        	{
        		// A missing extra keeps the current value, because each read uses the field as its
        		// default.
        		mRingtoneVolume = data.getIntExtra("RINGTONE", mRingtoneVolume);
        		mNotifVolume = data.getIntExtra("NOTIFICATION", mNotifVolume);
        		mAlarmVolume = data.getIntExtra("ALARM", mAlarmVolume);
        		mMediaVolume = data.getIntExtra("MEDIA", mMediaVolume);
        		mSystemVolume = data.getIntExtra("SYSTEM", mSystemVolume);
        		mVoiceVolume = data.getIntExtra("VOICE", mVoiceVolume);
        		
        		AudioManager myAM = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
	    		    // The summary is rebuilt with the same -1 rule used when loading.
	    		    setSummary(
	    		    		mVolumeView, 
	    		    		getString(R.string.text_ringtone)+ "=" + (mRingtoneVolume == -1?"(" + myAM.getStreamVolume(AudioManager.STREAM_RING) + ")": mRingtoneVolume) + ", " +
	    		    		getString(R.string.text_notification)+ "=" + (mNotifVolume == -1?"(" + myAM.getStreamVolume(AudioManager.STREAM_NOTIFICATION) + ")" : mNotifVolume) + ", " +
	    		    		getString(R.string.text_alarm)+ "=" + (mAlarmVolume == -1?"(" + myAM.getStreamVolume(AudioManager.STREAM_ALARM) + ")" : mAlarmVolume) + ", " +
	    		    		getString(R.string.text_media)+ "=" + (mMediaVolume == -1?"(" + myAM.getStreamVolume(AudioManager.STREAM_MUSIC) + ")" : mMediaVolume) + ", " +
	    		    		getString(R.string.text_system)+ "=" + (mSystemVolume == -1?"(" + myAM.getStreamVolume(AudioManager.STREAM_SYSTEM) + ")" : mSystemVolume) + ", " +
	    		    		getString(R.string.text_voice)+ "=" + (mVoiceVolume == -1?"(" + myAM.getStreamVolume(AudioManager.STREAM_VOICE_CALL) + ")" : mVoiceVolume)
	    		    );
        	}
        	else if (requestCode == SELECT_WHITELIST) {
        		boolean bSelected = data.getBooleanExtra("profile_whitelist", false);        		
        		// From here on, the selection screen has written whitelist rows for this profile.
        		// Cancel removes them for a new profile, and selectWhitelist stops reporting the
        		// profile as new. If nothing was selected, the whitelist is switched off.
        		bSaveProfileWhitelist = true; // whitelist was set via the selection screen
        		if (bSelected == false)
        			setCheckBox(mWhitelistView, mWhitelist = false);
        	}
        }
    }

	private void selectWhitelist() {
		Intent i = new Intent(this, SelectWhitelistActivity.class);
		// The name sent is the current one, which differs from the stored name after a rename in
		// the dialog.
		boolean bIsNew = isNew;
		if (bSaveProfileWhitelist)
			bIsNew = false;
		
		i.putExtra("profileName", mProfileName);
		i.putExtra("isNew", bIsNew);		
		startActivityForResult(i, SELECT_WHITELIST);
	}
    
    /**
     * Looks the package up with PackageManager and returns its label. A package that is not
     * installed returns the none label after the stack trace is printed.
     */
    public String getApplicationName(String packageName) {
    	PackageManager pm = getPackageManager();
    	String appName;
    	try {
    		ApplicationInfo ai = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);  		
    		appName = ai.loadLabel(pm).toString();
    	}
    	catch (final NameNotFoundException e) {
    		appName = getString(R.string.state_none); 
    		e.printStackTrace();
    	}
    	return appName;
    }
    
    /**
     * onPause runs both when the screen finishes and when a picker or child screen covers it. Only
     * the Done flag makes it write the profile row, so covering the screen writes nothing.
     */
    protected void onPause() {
    	super.onPause();  
       
    	if (bSave)
    	{
    		// A new profile is inserted and then marked as not new; an existing one is updated by
    		// its row id.
    		if (isNew)
    		{
    			db.insertProfile(mProfileName, mIconStatus, mProfileIcon, mIconStatus, mStatusBarIcon, mRingtoneVolume, 
     				   mNotifVolume, mAlarmVolume, mMediaVolume, mSystemVolume, mRingtoneVibration ? 1 : 0, mNotifVibration ? 1 : 0,
     				   mAlarmVibration ? 1 : 0, mRingtoneURI, mNotifURI, mAirplaneState, mWifiState, mBluetoothState, 
     				   mMobileNetworkState, mTwoGNetworkState, mGPSState, mBrightness, mTimeOut, mAutoSyncState, 
     				   mKeyword, mSpeakerState, mWallpaperURI, mAudibleTouchState, mHapticFeedbackState, 
     				   mPackageName, mOrder, mWhitelist, mVoiceVolume, -1, -1, -1, "", -1);
    			isNew = false;
    		}
    		else
    		{
    			db.updateProfile(mId, mProfileName, mIconStatus, mProfileIcon, mIconStatus, mStatusBarIcon, mRingtoneVolume, 
     				   mNotifVolume, mAlarmVolume, mMediaVolume, mSystemVolume, mRingtoneVibration ? 1 : 0, mNotifVibration ? 1 : 0,
     				   mAlarmVibration ? 1 : 0, mRingtoneURI, mNotifURI, mAirplaneState, mWifiState, mBluetoothState, 
     				   mMobileNetworkState, mTwoGNetworkState, mGPSState, mBrightness, mTimeOut, mAutoSyncState, 
     				   mKeyword, mSpeakerState, mWallpaperURI, mAudibleTouchState, mHapticFeedbackState, 
     				   mPackageName, mOrder, mWhitelist, mVoiceVolume, -1, -1, -1, "", -1);
    		}
    	}
    	// Leaving by Cancel or Back saves nothing, so references renamed by the name dialog take
    	// back the stored name.
    	else if (isFinishing() && !mProfileName.equals(getIntent().getStringExtra("profileName")))
    	{
    		// isFinishing separates leaving from pausing for a child screen, and the name check
    		// limits this branch to renamed profiles. E.g. opened as "Work", renamed to "Office",
    		// then Back: rows naming "Office" go back to "Work".
    		String storedName = getIntent().getStringExtra("profileName");
    		updateSchedulerProfileName(storedName);
    		updateRuleProfileName(storedName);
    		updateWhitelistProfileName(storedName);
    	}
    }
    
   @Override
   protected void onDestroy()
   {
	   // onPause, which still uses db, runs before onDestroy, so this close comes after the last
	   // database call.
	   if( db != null)
	   {
			db.close();
			db = null;
	   }
	   super.onDestroy();
   }
   
   /**
    * Feeds the icon grid with one cell per entry of ProfileValues.mListIcons. The click handler
    * works with positions, so getItem and getItemId return placeholders.
    */
   public class ImageAdapter extends BaseAdapter {
       
       private Context mContext;
       
       public ImageAdapter(Context c) {
           mContext = c;
       }
       
       public int getCount() {
           return ProfileValues.mListIcons.length;
       }

       public Object getItem(int position) {
           return null;
       }

       public long getItemId(int position) {
           return 0;
       }

       /**
        * Same lookup as getView; the grid's click handler uses it to set the preview for the
        * tapped position.
        */
       public int getThumbnail(int position) {
    	   return ProfileValues.mListIcons[position];
       }

       /**
        * Recycled cells are reused as they are, and only their image is replaced. New cells are
        * squares of dip*3 pixels, e.g. 45 at density 1.5.
        */
       public View getView(int position, View convertView, ViewGroup parent) {
           ImageView imageView;     
           if (convertView == null) {
              imageView = new ImageView(mContext);
              imageView.setLayoutParams(new GridView.LayoutParams(dip*3, dip*3));
              imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
              imageView.setPadding(2, 4, 2, 4);
           }
           else  {
               imageView = (ImageView) convertView;
           }
           imageView.setImageResource(ProfileValues.mListIcons[position]);
           return imageView;
       }        
   }
}
