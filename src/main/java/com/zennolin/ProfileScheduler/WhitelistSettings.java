/*
 * Edits the settings of one whitelisted contact: ring and notification volumes, two vibrate flags
 * and a ringtone. onCreate takes the contact from intent extras. For a new entry it fills
 * defaults, using the contact's own ringtone or else the system default. For an existing entry it
 * loads the stored row through DbAdapter. Clicks open a volume activity, a two-item vibrate dialog
 * or the system ringtone picker, and their results update the fields and the summary texts. Done
 * sets bSave and finishes, and onPause then inserts or updates the row. The ringtone choice,
 * however, is written to the contact as soon as it is picked.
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
import android.database.Cursor;
import android.database.SQLException;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class WhitelistSettings extends MySettings {
	/**
	 * Opened in onCreate and closed in onDestroy, so every read and write happens between those
	 * two calls.
	 */
	private DbAdapter db;
	
	private Dialog dialog;
	private TextView mWhitelistContactView;
    private View mWhitelistVolView;
    private View mWhitelistVibrateView;
    private View mWhitelistRingtoneView;
    private ImageView mContactImage;
    private String mContactUri;
    private String mContact;
    /**
     * Set only when an existing row is loaded; it is the key passed to updateWhitelistContact.
     */
    private int mId;
    /**
     * Chooses insert or update in onPause, and is cleared after an insert so a later save goes
     * through the update path.
     */
    private boolean mIsNew;
    /**
     * Only the Done button sets this, so leaving by Cancel or Back discards volume and vibrate
     * edits.
     */
    private boolean bSave=false;
    /**
     * Row position; a new entry takes the current row count, and a stored -1 is replaced by the
     * row id.
     */
    private int mOrder = -1;

    /**
     * A value of -1 is shown in the summary as the device's current stream volume in parentheses.
     */
    private int mRingtoneVol = 5;
	/**
	 * Holds AudioManager.VIBRATE_SETTING_OFF (0) or VIBRATE_SETTING_ON (1); the vibrate dialog
	 * writes these as plain 0 and 1.
	 */
	private int mRingtoneVibrate = AudioManager.VIBRATE_SETTING_OFF;
	private int mNotifVol = 5;
	private int mNotifVibrate = AudioManager.VIBRATE_SETTING_OFF;

	/**
	 * An empty string stands for a silent ringtone in the stored row and in onActivityResult.
	 */
	private String mRingtoneURI="";

	/**
	 * Request code for the volume activity; the ringtone picker uses request code 1.
	 */
	static final int VOLUME_SETTINGS = 3;
	
	/**
	 * Checked state of the vibrate dialog: index 0 is incoming call, index 1 is notification.
	 */
	boolean[] mClickedDialogEntryIndices = new boolean[2];

    static final int DIALOG_RINGTONE = 0, DIALOG_VOLUME=1, DIALOG_VIBRATION=2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
	    if (sp.getBoolean("orientationPref", false))
	    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	    else
	    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.whitelist_setting_layout);
        Button doneButton = (Button) findViewById(R.id.doneButton);
        Button cancelButton = (Button) findViewById(R.id.cancelButton);
        mWhitelistContactView = (TextView) findViewById(R.id.whitelist_contact);
        mContactImage = (ImageView) findViewById(R.id.whitelist_contact_image);
        mWhitelistVolView = (View) findViewById(R.id.whitelist_vol);
        mWhitelistVibrateView = (View) findViewById(R.id.whitelist_vibrate);
        mWhitelistRingtoneView = (View) findViewById(R.id.whitelist_ringtone);
        
		db = new DbAdapter(this);
        try
        {
        	db.open();
        }catch(SQLException e)
        {
        }
        
        Intent myIntent=getIntent();
        String contact = myIntent.getStringExtra("contact");
        String contactUri = myIntent.getStringExtra("contact_uri");
        // With no extra present the screen treats the contact as a new entry.
        mIsNew = myIntent.getBooleanExtra("isNew", true);
        // Label shown when no ringtone URI is set or the stored row cannot be read.
        String ringtone = getString(R.string.silent);
        
        if(mIsNew)
        {
            mContactUri = contactUri;
            mContact = contact;
            // If the contact has no custom ringtone (empty string), the system default ringtone
            // URI is used, so a new entry always starts with some URI.
            mRingtoneURI = ContactAccessor.getCustomRingtone(this, Uri.parse(contactUri));
        	if(mRingtoneURI.equals(""))
        		mRingtoneURI = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE).toString();
            if(!mRingtoneURI.equals(""))
            	try
            	{
            		// getRingtone can return null, and the getTitle call then throws; the caught
            		// NullPointerException gives a "default (silent)" style label.
            		ringtone = RingtoneManager.getRingtone(this, Uri.parse(mRingtoneURI)).getTitle(this);
            	}catch(NullPointerException e)
            	{
                	ringtone = getString(R.string.default_ringtone)+" ("+getString(R.string.silent)+")";
            	}
            // new entries are appended after the existing rows
            mOrder = db.countRows("whitelist");
        }
        else
        {
            // Only the first matching row is read; if there is none, the fields keep their
            // defaults.
            Cursor c = db.queryWhitelistByContact(contactUri);
            if(c!=null)
            {
	    		try
	            {
	            	if(c.moveToFirst())
	                {
	                	mId=c.getInt(c.getColumnIndex("_id"));
	                	mOrder = c.getInt(c.getColumnIndex("row_order"));
	                	// Rows stored with order -1 fall back to their id so that they still sort.
	                	if(mOrder == -1)
	                		mOrder = mId;
	            		mContactUri = c.getString(c.getColumnIndex("contact"));
	            		mContact = c.getString(c.getColumnIndex("display_name"));
	                	mRingtoneVol = c.getInt(c.getColumnIndex("ringtone_vol"));
	                	mRingtoneVibrate = c.getInt(c.getColumnIndex("ringtone_vibrate"));
	                	mNotifVol = c.getInt(c.getColumnIndex("notif_vol"));
	                	mNotifVibrate = c.getInt(c.getColumnIndex("notif_vibrate"));
	                	mRingtoneURI = c.getString(c.getColumnIndex("ringtone"));
	                	if(!mRingtoneURI.equals(""))
	                	{
		                	try
		                	{
		                		ringtone = RingtoneManager.getRingtone(this, Uri.parse(mRingtoneURI)).getTitle(this);
		                	}catch(NullPointerException e)
		                	{
		                    	ringtone = getString(R.string.default_ringtone)+" ("+getString(R.string.silent)+")";
		                	}
		                }
	                }
	            }catch(Exception e)
	            {
	            }
	        	finally
	        	{
	        		c.close();
	        	}
            }
        }
        
		setWhitelistSettingsTitles();
	    // Shows the name from the intent, not the stored display_name.
	    mWhitelistContactView.setText(contact);
	    AudioManager myAM = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
	    // For example, a ringtone volume of 5 and a notification volume of -1 with the stream at 3
	    // shows ring=5, notification=(3).
	    setSummary(mWhitelistVolView, getString(R.string.text_ringtone)+"="+(mRingtoneVol==-1?"("+myAM.getStreamVolume(AudioManager.STREAM_RING)+")":mRingtoneVol)+", "+getString(R.string.text_notification)+"="+(mNotifVol==-1?"("+myAM.getStreamVolume(AudioManager.STREAM_NOTIFICATION)+")":mNotifVol));
	    
	    if(mRingtoneVibrate== AudioManager.VIBRATE_SETTING_OFF && mNotifVibrate==AudioManager.VIBRATE_SETTING_OFF)
	    	setSummary(mWhitelistVibrateView, getString(R.string.state_off));
	    else
	    	setSummary(mWhitelistVibrateView, ((mRingtoneVibrate==AudioManager.VIBRATE_SETTING_ON)?getString(R.string.incoming_call):"")+((mRingtoneVibrate==AudioManager.VIBRATE_SETTING_ON && mNotifVibrate==AudioManager.VIBRATE_SETTING_ON)?", ":"")+((mNotifVibrate==AudioManager.VIBRATE_SETTING_ON)?getString(R.string.notification):""));
	    
	    setSummary(mWhitelistRingtoneView, ringtone);
	    
	    mContactImage.setImageBitmap(ContactAccessor.getContactPhoto(getApplicationContext(), Uri.parse(contactUri)));
	    
        mWhitelistVolView.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(), VolumeSettingsActivity.class);
				// Current volumes go out under RINGTONE and NOTIFICATION, and onActivityResult
				// reads the same keys back.
				i.putExtra("setting_type", 1);
				i.putExtra("RINGTONE", mRingtoneVol);
				i.putExtra("NOTIFICATION", mNotifVol);
				startActivityForResult(i,VOLUME_SETTINGS);
			}
		});
		
        mWhitelistVibrateView.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) {
				showDialog(DIALOG_VIBRATION);
			}
		});
        
        mWhitelistRingtoneView.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) {
				Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
				// Type 1 equals RingtoneManager.TYPE_RINGTONE, so the current URI is preselected;
				// request code 1 routes the result to the ringtone branch.
				onPrepareRingtonePickerIntent(intent, 1);
				startActivityForResult(intent, 1);
			}
		});
        
        doneButton.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) {
				bSave = true;
				Intent returnIntent = new Intent();
				// Hands the contact's display name back to the caller.
				returnIntent.putExtra("profile_whitelist", mContact);
				setResult(RESULT_OK,returnIntent);     
    			finish();
			}
		});

        cancelButton.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) {
				// With bSave false, onPause writes nothing.
				bSave = false;
				finish();
			}
		});

	}
	
	@Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        switch(id) {
        case DIALOG_VIBRATION:
    	    CharSequence[] entries = getResources().getStringArray(R.array.entries_vibrate);
            CharSequence[] entryValues = new CharSequence[2];
            entryValues[0] = "0";
            entryValues[1] = "1";
	
			mClickedDialogEntryIndices[0] = (mRingtoneVibrate==AudioManager.VIBRATE_SETTING_ON);
			mClickedDialogEntryIndices[1] = (mNotifVibrate==AudioManager.VIBRATE_SETTING_ON);
	
	        // Because entryValues always has two items, this throws unless the entries_vibrate
	        // array also has exactly two.
	        if (entries == null || entryValues == null
	            || entries.length != entryValues.length ) {
	            throw new IllegalStateException(
	                "ListPreference requires an entries array and an entryValues array which are both the same length");
	        }
	
            builder.setMultiChoiceItems(entries, mClickedDialogEntryIndices, new DialogInterface.OnMultiChoiceClickListener()
            {
                public void onClick(DialogInterface dialog, int which, boolean val) {
                	// Toggles only change the shared array; the fields change only when OK is
                	// pressed.
                	mClickedDialogEntryIndices[which] = val;
                }
            });
            builder.setTitle(getString(R.string.vibrate_pref));
            builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int whichButton) {
            		// A checked box maps to 1 (VIBRATE_SETTING_ON), an unchecked one to 0 (OFF).
            		mRingtoneVibrate = (mClickedDialogEntryIndices[0]?1:0);
            		mNotifVibrate = (mClickedDialogEntryIndices[1]?1:0);
                	if(mRingtoneVibrate== AudioManager.VIBRATE_SETTING_OFF && mNotifVibrate==AudioManager.VIBRATE_SETTING_OFF)
                    	setSummary(mWhitelistVibrateView, getString(R.string.state_off));
                    else
                    	setSummary(mWhitelistVibrateView, ((mRingtoneVibrate==AudioManager.VIBRATE_SETTING_ON)?getString(R.string.incoming_call):"")+((mRingtoneVibrate==AudioManager.VIBRATE_SETTING_ON && mNotifVibrate==AudioManager.VIBRATE_SETTING_ON)?", ":"")+((mNotifVibrate==AudioManager.VIBRATE_SETTING_ON)?getString(R.string.notification):""));
            		dialog.dismiss();
                }
            });
            builder.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Cancel leaves both vibrate fields as they were.
                    dialog.cancel();
                }
            });        
            dialog = builder.create();
            break;
        default:
        	dialog=null;
        }
        return dialog;
    }
    
	private void setWhitelistSettingsTitles()
	{
		//Text are from strings.xml
		setTitle(mWhitelistVolView, getString(R.string.volume_pref));
        setTitle(mWhitelistVibrateView, getString(R.string.vibrate_pref));
        setTitle(mWhitelistRingtoneView, getString(R.string.phone_ringtone));
	}
	
	/**
	 * Adds a "Default" item to the picker. For the ringtone type it also sets a localized title
	 * and preselects the current URI. For every type it sets the default URI.
	 */
	protected void onPrepareRingtonePickerIntent(Intent ringtonePickerIntent, int ringtoneType) {

		ringtonePickerIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
		// This literal title is kept for any type other than TYPE_RINGTONE.
		CharSequence title = "Ringtones";
		if(ringtoneType==RingtoneManager.TYPE_RINGTONE)
		{
			title = getString(R.string.ringtones);
		    if (mRingtoneURI != null) {
		    	ringtonePickerIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
		            Uri.parse(mRingtoneURI));
		    }
		}
	    ringtonePickerIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, title);
	    ringtonePickerIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI,
	            RingtoneManager.getDefaultUri(ringtoneType));
	    
	    ringtonePickerIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, ringtoneType);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    if (resultCode == Activity.RESULT_OK) {
	        if (requestCode == 1) {

	        	// A result with no data changes nothing.
	        	if(data==null)
	        	{
	        		return;
	        	}
	        	Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
	        	String ringtoneSummary = getString(R.string.silent);
	        	// The picker returns a null URI when Silent is chosen.
	        	if(uri!=null)//not Silent
	        	{
	                mRingtoneURI = uri.toString();
	        	
		        	// Only the default-URI lookup is guarded with a fallback label; a specific
		        	// ringtone's title is read directly.
		        	if(RingtoneManager.isDefault(uri))
		        	{
			        	try
			        	{
			        		ringtoneSummary = RingtoneManager.getRingtone(this, Uri.parse(mRingtoneURI)).getTitle(this);
			        	}catch(NullPointerException e)
			        	{
			    			ringtoneSummary = getString(R.string.default_ringtone)+" ("+getString(R.string.silent)+")";
			        	}
		        	}
		        	else
		        		ringtoneSummary = RingtoneManager.getRingtone(this, Uri.parse(mRingtoneURI)).getTitle(this);
	        	}
	        	else
	        	{
	        		// Stores silence as the empty string, which matches the check in onCreate.
	        		mRingtoneURI = "";
	        	}
	            // Applies the ringtone to the contact at once, whether or not Done is pressed
	            // later.
	            ContactAccessor.setCustomRingtone(getApplicationContext(), mRingtoneURI, Uri.parse(mContactUri));	        	
	        	setSummary(mWhitelistRingtoneView, ringtoneSummary);
	        }
	        else if(requestCode == VOLUME_SETTINGS)
	        {
				// A missing extra keeps the previous volume.
				mRingtoneVol = data.getIntExtra("RINGTONE", mRingtoneVol);
				mNotifVol = data.getIntExtra("NOTIFICATION", mNotifVol);
	    		AudioManager myAM = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
	        	setSummary(mWhitelistVolView, getString(R.string.text_ringtone)+"="+(mRingtoneVol==-1?"("+myAM.getStreamVolume(AudioManager.STREAM_RING)+")":mRingtoneVol)+", "+getString(R.string.text_notification)+"="+(mNotifVol==-1?"("+myAM.getStreamVolume(AudioManager.STREAM_NOTIFICATION)+")":mNotifVol));
	        }
	    }
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Writes only after Done. Insert and update get the same values, with true, "" and 1
		// fixed.
		if(bSave)
		{
		  if(mIsNew)
		  {
				db.insertWhitelistContact(mContactUri, mContact, true, mRingtoneVol, mNotifVol, mRingtoneVibrate, mNotifVibrate, mRingtoneURI, "", mOrder, 1);
				mIsNew = false;
		  }else
			    db.updateWhitelistContact(mId, mContactUri, mContact, true, mRingtoneVol, mNotifVol, mRingtoneVibrate, mNotifVibrate, mRingtoneURI, "", mOrder, 1);
		}
	}
	
	@Override
	protected void onDestroy() {
		// Drops the view references, then closes the adapter that onCreate opened.
		mWhitelistContactView = null;
		mWhitelistVolView = null;
		mWhitelistVibrateView = null;
		mWhitelistRingtoneView = null;
		mContactImage = null;
		dialog = null;
		if(db!=null)
		{
			db.close();
			db = null;
		}
	    super.onDestroy();
	}
}
