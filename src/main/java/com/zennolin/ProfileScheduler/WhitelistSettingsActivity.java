package com.zennolin.ProfileScheduler;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Edits one whitelist entry (contact type 1, unknown caller 0 or group 2): ring and notification
 * volume, ringer mode and, for a contact, its ringtone. Done writes the whitelist row and returns
 * profile_whitelist (the entry name) and profile_whitelist_select; Cancel or Back writes nothing.
 */
public class WhitelistSettingsActivity extends android.support.v7.app.AppCompatActivity {
	private DbAdapter database;
	private View volumePref, ringerModePref, ringtonePref;
	private String contact, contactUri, ringtoneUri = "";
	private int whitelistId, rowOrder = -1, contactType;
	private boolean isNew;
	int ringtoneVolume = 5, notificationVolume = 5, ringtoneVibrate = 2;
	// answer to "select in every profile?", asked for new entries
	boolean selected = false;

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );

		setContentView( R.layout.whitelist_setting_layout );

		android.support.v7.app.ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(R.string.whitelist);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back);

		volumePref = findViewById(R.id.whitelist_vol);
		ringerModePref = findViewById(R.id.whitelist_vibrate);
		ringtonePref = findViewById(R.id.whitelist_ringtone);
		ImageView contactImage = (ImageView) findViewById(R.id.whitelist_contact_image);

		database = new DbAdapter(this);
		try {
			database.open();
		}
		catch( SQLException e ) {
		}

		Intent intent = getIntent();
		contact = intent.getStringExtra("contact");
		contactUri = intent.getStringExtra("contact_uri");
		isNew = intent.getBooleanExtra("isNew", true);
		contactType = intent.getIntExtra("contact_type", 1);

		if( isNew ){
			// a contact starts with its own ringtone, else the default one
			if( contactType == 1 )
				ringtoneUri = ContactHelper.getCustomRingtone(this, Uri.parse(contactUri));
			if( ringtoneUri.equals("") )
				ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE).toString();
			// new entries are appended after the existing rows
			rowOrder = database.countRows("whitelist");
		}
		else {
			Cursor cursor = database.queryWhitelistByContact(contactUri);
			if( cursor != null ){
				if( cursor.moveToFirst() ){
					whitelistId = cursor.getInt(cursor.getColumnIndex("_id"));
					rowOrder = cursor.getInt(cursor.getColumnIndex("row_order"));
					if( rowOrder == -1 )
						rowOrder = whitelistId;
					contact = cursor.getString(cursor.getColumnIndex("display_name"));
					ringtoneVolume = cursor.getInt(cursor.getColumnIndex("ringtone_vol"));
					notificationVolume = cursor.getInt(cursor.getColumnIndex("notif_vol"));
					ringtoneVibrate = cursor.getInt(cursor.getColumnIndex("ringtone_vibrate"));
					ringtoneUri = cursor.getString(cursor.getColumnIndex("ringtone"));
					contactType = cursor.getInt(cursor.getColumnIndex("contact_type"));
				}
				cursor.close();
			}
		}

		RowUtils.setLabel( volumePref, R.string.volume_pref );
		RowUtils.setLabel( ringerModePref, R.string.ringer_mode );
		RowUtils.setLabel( ringtonePref, R.string.phone_ringtone );

		// the label shows the name passed in, the row keeps its stored name
		((TextView) findViewById(R.id.whitelist_contact)).setText(intent.getStringExtra("contact"));
		if( contactType == 1 ){
			contactImage.setImageBitmap(ContactHelper.getContactPhoto(this, Uri.parse(contactUri)));
			RowUtils.setSummary( ringtonePref, getRingtoneTitle() );
		}
		else {
			// unknown callers and groups have no contact to hold a ringtone
			contactImage.setImageResource(contactType == 0 ? R.drawable.ic_thumbnail_unknown_contact : R.drawable.ic_list_meeting);
			ringtonePref.setVisibility(View.GONE);
		}
		showVolumes();

		volumePref.setOnClickListener(new WhitelistVolumeClickListener(this));
		ringerModePref.setOnClickListener(new WhitelistRingtoneClickListener(this));
		ringtonePref.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent pickerIntent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
				pickerIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
				pickerIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(ringtoneUri));
				pickerIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, (CharSequence) getString(R.string.ringtones));
				pickerIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
				pickerIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
				// request code 1 returns the pick to onActivityResult
				startActivityForResult(pickerIntent, 1);
			}
		});

		findViewById(R.id.doneButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if( isNew ){
					showSelectAllDialog();
				}
				else {
					finishWithResult();
				}
			}
		});
		findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void showSelectAllDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.whitelist);
		builder.setMessage(R.string.whitelist_select_all_msg);
		builder.setCancelable(false);
		builder.setPositiveButton(android.R.string.yes, new WhitelistYesListener(this));
		builder.setNegativeButton(android.R.string.no, new WhitelistNoListener(this));
		builder.show();
	}

	/**
	 * Writes the whitelist row and returns the entry name with the "select in every profile"
	 * answer. The entry has one ringer mode, stored for calls and notifications alike.
	 */
	void finishWithResult() {
		if( isNew ){
			database.insertWhitelistContact(contactUri, contact, true, ringtoneVolume, notificationVolume,
					ringtoneVibrate, ringtoneVibrate, ringtoneUri, "", rowOrder, contactType);
			isNew = false;
		}
		else {
			database.updateWhitelistContact(whitelistId, contactUri, contact, true, ringtoneVolume, notificationVolume,
					ringtoneVibrate, ringtoneVibrate, ringtoneUri, "", rowOrder, contactType);
		}

		Intent intent = new Intent();
		intent.putExtra("profile_whitelist", contact);
		intent.putExtra("profile_whitelist_select", selected);
		setResult(RESULT_OK, intent);
		finish();
	}

	// -1 volumes show the current stream level in parentheses
	private void showVolumes() {
		AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
		RowUtils.setSummary( volumePref, getString(R.string.text_ringtone) + "=" + (ringtoneVolume == -1 ? "(" + am.getStreamVolume(AudioManager.STREAM_RING) + ")" : ringtoneVolume) +
				", " + getString(R.string.text_notification) + "=" + (notificationVolume == -1 ? "(" + am.getStreamVolume(AudioManager.STREAM_NOTIFICATION) + ")" : notificationVolume) );
		RowUtils.setRingerModeSummary( this, ringerModePref, ringtoneVibrate );
	}

	// an empty uri means silent
	private String getRingtoneTitle() {
		if( ringtoneUri.equals("") )
			return getString(R.string.silent);
		try {
			return RingtoneManager.getRingtone(this, Uri.parse(ringtoneUri)).getTitle(this);
		}
		catch( NullPointerException e ){
			return getString(R.string.default_ringtone) + " (" + getString(R.string.silent) + ")";
		}
	}

	/**
	 * Request codes: 1 ringtone picker (written to the contact at once), 3 volume settings.
	 */
	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data ){
		super.onActivityResult(requestCode, resultCode, data);
		if( resultCode != RESULT_OK || data == null )
			return;

		if( requestCode == 1 ){
			// a null uri means Silent was picked
			Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
			ringtoneUri = uri != null ? uri.toString() : "";
			ContactHelper.setCustomRingtone(this, ringtoneUri, Uri.parse(contactUri));
			RowUtils.setSummary( ringtonePref, getRingtoneTitle() );
		}
		else if( requestCode == 3 ){
			// a missing extra keeps the previous value
			ringtoneVolume = data.getIntExtra("RINGTONE", ringtoneVolume);
			notificationVolume = data.getIntExtra("NOTIFICATION", notificationVolume);
			ringtoneVibrate = data.getIntExtra("RINGER_MODE", ringtoneVibrate);
			showVolumes();
		}
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item ){
		if( item.getItemId() == android.R.id.home ){
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		if( database != null ){
			database.close();
			database = null;
		}
		super.onDestroy();
	}
}
