/*
 * Shows the saved whitelist of contacts as a list. Rows are read from DbAdapter's "whitelist"
 * table on a background thread and turned into maps of display strings, which a SimpleAdapter
 * binds, with this class as the ViewBinder for contact photos. Tapping a row offers edit, which
 * opens WhitelistSettings, or delete. The add button opens the system contact picker, and each
 * returning activity comes back through onActivityResult, which rereads the table and notifies the
 * adapter. The database opened in onCreate is closed in onDestroy, and when
 * ProfileValues.mProVersion is false an ad banner chosen by the device country is added below the
 * list.
 */
package com.zennolin.ProfileScheduler;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.inneractive.api.ads.InneractiveAdComponent;
import com.inneractive.api.ads.InneractiveAdView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;

/**
 * Implements SimpleAdapter.ViewBinder so that the Bitmap stored under "contact_picture" can be
 * placed in the row's ImageView, which SimpleAdapter's default binding does not accept.
 */
public class WhitelistActivity extends ListActivity implements SimpleAdapter.ViewBinder {
	private ProgressDialog pDialog;
	private ListView mWhiteList;
	/**
	 * The first three codes tell onActivityResult which started activity is returning; ACTION_EDIT
	 * is instead the index of the edit entry in the row action dialog.
	 */
	private static final int EDIT_REQUEST_CODE = 1000;
	private static final int CONTACT_PICKER_RESULT = 1001;
	private static final int WHITELIST_REARRANGE_CODE = 2;
	private static final int ACTION_EDIT = 0;

	private Button mAddWhitelistButton;

	/**
	 * One map per shown row, keyed by the names in the adapter's from array; readWhitelistFromDB
	 * clears and refills this same object so the adapter keeps seeing it.
	 */
	private ArrayList<HashMap<String, Object>> list;
	private SimpleAdapter adapter;
	private DbAdapter db;

	private LinearLayout main;

	/**
	 * Static, so it can outlive one instance; loadAdmobAdView reuses it when set and onDestroy
	 * resets it to null.
	 */
	private static AdView adMobAdView = null;
	private InneractiveAdView iaAdView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SharedPreferences sharedPref = PreferenceManager
				.getDefaultSharedPreferences(this);

		// With the preference unset or false the screen is locked to portrait; true lets the
		// sensor rotate it.
		if (sharedPref.getBoolean("orientationPref", false)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		setContentView(R.layout.whitelist_listview);

		list = new ArrayList<HashMap<String, Object>>();

		db = new DbAdapter(this);
		try {
			db.open();
		} catch (SQLException e) {
		}

		mAddWhitelistButton = (Button) findViewById(R.id.addWhitelistButton);

		mWhiteList = (ListView) findViewById(android.R.id.list);

		// The from and to arrays pair by position, so "id" lands in text_id and "contact_picture"
		// lands in the whitelist_contact image, the only pair setViewValue handles itself.
		adapter = new SimpleAdapter(this, list, R.layout.whitelist_crowview,
				new String[] { "id", "contact_uri", "contact_id",
						"volume_value", "vibrate_value", "ringtone",
						"contact_picture" }, new int[] { R.id.text_id,
						R.id.text_contact_uri, R.id.text_contact,
						R.id.text_volume_value, R.id.text_vibrate_value,
						R.id.text_ringtone_uri, R.id.whitelist_contact });
		adapter.setViewBinder(this);

		setListAdapter(adapter);

		// Loading runs on a worker thread, so the list is first shown empty and filled when the
		// handler fires.
		loadWhitelist();

		mAddWhitelistButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addWhitelist();
			}

		});

		final Activity activity = this;
		mWhiteList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position,
					long id) {

				// Item order matters: index 0 must stay the edit entry to match ACTION_EDIT, and
				// any other index deletes.
				final CharSequence[] items = {
						getString(R.string.action_edit),
						getString(R.string.action_delete) };

				@SuppressWarnings("unchecked")
				HashMap<String, Object> hashMap = (HashMap<String, Object>) parent.getItemAtPosition(position);		
				// Values are taken from the row map now and captured as finals for the dialog
				// callback.
				final String id_s = (String) hashMap.get("id");
				final String contact = (String) hashMap.get("contact_id");
				final String contact_uri = (String) hashMap.get("contact_uri");

				AlertDialog.Builder whitelist_action = new AlertDialog.Builder(activity);
				whitelist_action.setTitle(R.string.action_title);
				whitelist_action.setItems(items,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int item) {									
								if (item == ACTION_EDIT) {
									// isNew false tells WhitelistSettings it is editing an
									// existing entry rather than adding one.
									editWhitelist(contact, contact_uri, false);
								} else {
									deleteWhitelist(id_s);
								}
							}
						});
				whitelist_action.show();				
			}
		});

		main = (LinearLayout) findViewById(R.id.layout_main);
		// The default locale's country code is compared with each entry of
		// INNERACTIVE_FAV_COUNTRY; a match loads the Inneractive banner, and no match loads the
		// AdMob banner.
		if (!ProfileValues.mProVersion) {
			boolean bFav = false;
			Locale lc = Locale.getDefault();
			String country = lc.getCountry();
			for (int i = 0; i < ProfileValues.INNERACTIVE_FAV_COUNTRY.length; i++) {
				if (country.equals(ProfileValues.INNERACTIVE_FAV_COUNTRY[i])) {
					bFav = true;
					break;
				}
			}
			if (bFav) {
				loadiAAdView();
			} else {
				loadAdmobAdView();
			}
			
		}
	}

	private void deleteWhitelist(String id) {
		// The id is the string form of the row's _id written by readWhitelistFromDB, so parsing
		// gives it back, for example "7" becomes 7.
		final int whitelistToDelete = Integer.parseInt(id);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.delete_whitelist_dialog_title));
		builder.setMessage(getString(R.string.confirm_delete_whitelist_msg))
				.setCancelable(false)
				.setPositiveButton(getString(R.string.ok_button),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// On confirm the row is deleted, the list is rebuilt and redrawn,
								// and then profile links pointing at that whitelist id are
								// removed; cancel leaves everything unchanged.
								db.deleteById("whitelist", whitelistToDelete); 
								readWhitelistFromDB();
								adapter.notifyDataSetChanged();
								db.deleteProfileWhitelistByWhitelistId(whitelistToDelete);
							}
						})
				.setNegativeButton(getString(R.string.cancel_button),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
							}
						});
		builder.show();
	}

	private void editWhitelist(String contact, String contactUri, boolean isNew) {
		// WhitelistSettings receives the display name, the contact URI as a string and the isNew
		// flag; its result returns under EDIT_REQUEST_CODE.
		Intent i = new Intent(this, WhitelistSettings.class);
		i.putExtra("contact", contact);
		i.putExtra("contact_uri", contactUri);
		i.putExtra("isNew", isNew);			
		startActivityForResult(i, EDIT_REQUEST_CODE);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results other than RESULT_OK are ignored for all three request codes, so backing out of
		// a screen changes nothing here.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case EDIT_REQUEST_CODE:
				if (data!=null) {
					readWhitelistFromDB();
					adapter.notifyDataSetChanged();
					// A non-empty "profile_whitelist" name is passed on to addProfileWhitelist to
					// link the entry to profiles; an empty string adds no links.
					String whitelistDisplayName = data.getStringExtra("profile_whitelist");
					if (!whitelistDisplayName.equals("")) {
						addProfileWhitelist(whitelistDisplayName);
					}									
				}
				break;
			case CONTACT_PICKER_RESULT:
				// The picker returns a contact URI; its display name is the key that
				// checkContactExist compares against stored rows.
				Uri result = data.getData();
				String displayName = ContactAccessor.getContactDisplayName(this, result);

				if (!checkContactExist(displayName)) {
					// Only a contact not already whitelisted goes on to WhitelistSettings as a new
					// entry; a duplicate just gets the toast shown by checkContactExist.
					editWhitelist(displayName, result.toString(), true);
				}
				break;
			case WHITELIST_REARRANGE_CODE:
				// Reloading after rearranging lets the list show the rows in their new order.
				readWhitelistFromDB();
				adapter.notifyDataSetChanged();
				break;
			}
		}
	}

	/**
	 * Runs only when db.hasProfileWhitelistName reports false for the name. For each matching whitelist
	 * row it inserts one link per profile, keeping the row's order. For example, 1 row and 3
	 * profiles give 3 inserts. Exceptions are swallowed, and both cursors are always closed.
	 */
	private void addProfileWhitelist(String displayName) {
		if (!db.hasProfileWhitelistName(displayName)) {
			Cursor c = db.queryWhitelistByDisplayName(displayName);
			if (c != null) {
				try {
					if (c.moveToFirst()) {
						do {
							int iWhitelistId = c.getInt(c
									.getColumnIndex("_id"));
							int order = c.getInt(c
									.getColumnIndex("row_order"));

							// The profiles table is queried again for each matching whitelist row,
							// and its cursor is closed before moving on.
							Cursor profileCursor = db.queryTable(
									"profiles", false);
							if (profileCursor != null) {
								try {
									if (profileCursor.moveToFirst()) {
										do {
											String profileName = profileCursor
													.getString(profileCursor
															.getColumnIndex("name"));
											db.insertProfileWhitelist(
													iWhitelistId, profileName,
													displayName, true, order, 1);
										} while (profileCursor.moveToNext());
									}
								} catch (Exception e) {

								} finally {
									profileCursor.close();
								}
							}
						} while (c.moveToNext());
					}
				} catch (Exception e) {

				} finally {
					c.close();
				}
			}
		}
	}

	private void readWhitelistFromDB() {
		Cursor c = db.queryTable("whitelist", true);
		// The list is cleared before the null check, so a null cursor leaves an empty list.
		list.clear();
		if (c != null) {
			try {
				if (c.moveToFirst()) {

					do {
						HashMap<String, Object> results = new HashMap<String, Object>();

						int iWhitelistId = c.getInt(c.getColumnIndex("_id"));
						String whitelistId = String.valueOf(iWhitelistId);
						String contactUri = c.getString(c.getColumnIndex("contact"));
						int ringtoneVol = c.getInt(c.getColumnIndex("ringtone_vol"));
						int ringtoneVibrate = c.getInt(c.getColumnIndex("ringtone_vibrate"));

						int notifVol = c.getInt(c.getColumnIndex("notif_vol"));
						int notifVibrate = c.getInt(c.getColumnIndex("notif_vibrate"));

						String ringtoneURI = c.getString(c.getColumnIndex("ringtone"));

						String displayName = "";
						Bitmap contactPicture = null;
						// Each stored contact URI is looked up again, so names and photos reflect
						// the current contact data; a null result sends the row to the else
						// branch.
						ContactInfo contactInfo = ContactAccessor.getContactInfo(this, Uri.parse(contactUri));

						if (contactInfo != null) {
							displayName = contactInfo.getName();
							contactPicture = contactInfo.getPhoto();

							String ringtoneVolumeState = getString(R.string.state_on);
							String notifVolumeState = getString(R.string.state_on);

							String ringtoneVibrateState = "";
							// A vibrate value of 0 shows state_off and any other value shows
							// state_on; the notification value is treated the same way.
							if (ringtoneVibrate == 0) {
								ringtoneVibrateState = getString(R.string.state_off);
							} else {
								ringtoneVibrateState = getString(R.string.state_on);
							}

							String notifVibrateState = "";
							if (notifVibrate == 0) {
								notifVibrateState = getString(R.string.state_off);
							} else {
								notifVibrateState = getString(R.string.state_on);
							}

							// For example, ringtoneVol 5 and notifVol -1 with the notification
							// stream at 3 produce the volume label followed by ": 5 | (3)".
							AudioManager myAM = (AudioManager) getSystemService(AUDIO_SERVICE);

							// A volume of -1 shows the current stream volume in brackets
							String volumeValue = getString(R.string.volume_pref)
									+ ": "
									+ String.valueOf(ringtoneVol == -1 ? "("
											+ myAM.getStreamVolume(AudioManager.STREAM_RING)
											+ ")" : ringtoneVol)
									+ " | "
									+ String.valueOf(notifVol == -1 ? "("
											+ myAM.getStreamVolume(AudioManager.STREAM_NOTIFICATION)
											+ ")" : notifVol) + "";

							// For example, ringtoneVibrate 1 and notifVibrate 0 give the vibrate
							// label, ": ", then the state_on text, " | " and the state_off text.
							String vibrateValue = getString(R.string.vibrate_pref)
									+ ": "
									+ ringtoneVibrateState
									+ " | "
									+ notifVibrateState;

							// An empty ringtone URI keeps the silent label; otherwise the
							// ringtone's title is used, and if getRingtone returns null for the
							// URI the call throws and the default ringtone label with the silent
							// label in brackets is shown.
							String ringtone = getString(R.string.silent);

							if (!ringtoneURI.equals("")) {
								try {
									ringtone = RingtoneManager.getRingtone(
											this, Uri.parse(ringtoneURI))
											.getTitle(this);
								} catch (NullPointerException e) {
									ringtone = getString(R.string.default_ringtone) + " (" + getString(R.string.silent) + ")";
								}
							}

							// These keys must match the adapter's from array exactly, or the value
							// is not shown.
							results.put("id", whitelistId);
							results.put("contact_uri", contactUri);
							results.put("contact_id", displayName);
							results.put("volume_value", volumeValue);
							results.put("vibrate_value", vibrateValue);
							results.put("ringtone", ringtone);
							results.put("contact_picture", contactPicture);
							list.add(results);
						} else {
							// the contact no longer exists, drop its whitelist entry
							db.deleteById("whitelist", iWhitelistId);
						}

					} while (c.moveToNext());
				}
			} catch (Exception e) {

			} finally {
				c.close();
			}
		}
	}

	protected void addWhitelist() {
		// Without ProfileValues.mProVersion, three or more rows bring up the buy dialog; otherwise
		// fifty or more bring up the maximum message; anything below opens the picker. For
		// example, a non-pro user with 2 rows reaches the picker and a pro user with 50 rows does
		// not.
		int whitelistCount = db.countRows("whitelist");
		if (!ProfileValues.mProVersion && whitelistCount>=3) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.whitelist));
			builder.setMessage(R.string.whitelist_limit_msg);
			builder.setCancelable(true)
					.setPositiveButton(getString(R.string.buy),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									// The buy button opens the store page through an ACTION_VIEW
									// intent.
									Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse("https://market.android.com/details?id=com.zennolin.ProfileSchedulerPlus&feature=search_result"));
									startActivity(browse);
								}
							}).setNegativeButton(getString(R.string.no_thanks),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
								}
							});
			builder.show();
		} else if (whitelistCount>=50) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.whitelist));
			builder.setMessage(R.string.whitelist_max_msg);
			builder.setCancelable(false)
					.setPositiveButton(getString(R.string.ok_button),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
								}
							});
			builder.show();
		} else {			
			Intent contactPickerIntent = new Intent(Intent.ACTION_PICK,
					ContactsContract.Contacts.CONTENT_URI);
			startActivityForResult(contactPickerIntent, CONTACT_PICKER_RESULT);	
		}
	}

	private boolean checkContactExist(String contactDisplayName) {
		boolean contactExist = false;
		// Duplicates are found by exact, case-sensitive display name, and the scan stops at the
		// first match.
		Cursor c = db.queryTable("whitelist", false);
		if (c != null) {
			try {
				if (c.moveToFirst()) {
					do {
						String displayName = c.getString(c
								.getColumnIndex("display_name"));
						if (displayName.equals(contactDisplayName)) {
							Toast.makeText(
									getApplicationContext(),
									contactDisplayName
											+ " "
											+ getString(R.string.name_exist_dialog_msg),
									Toast.LENGTH_SHORT).show();
							contactExist = true;
							break;
						}
					} while (c.moveToNext());
				}
			} catch (Exception e) {
			} finally {
				c.close();
			}
		}
		return contactExist;
	}

	@Override
	public boolean setViewValue(View view, Object data, String stringRepresetation) {
		// Returning false lets SimpleAdapter bind the view itself, which covers every text column
		// here.
		boolean handled = false;
			
		if (view instanceof ImageView & data instanceof Bitmap) {
			ImageView iv = (ImageView) view;
			Bitmap b = (Bitmap) data;
			iv.setImageBitmap(b);
			handled = true;			
		} 

		return handled;
	}

	public void loadWhitelist() {
		// The dialog is indeterminate and cannot be cancelled, so it stays up until the handler
		// dismisses it.
		pDialog = ProgressDialog.show(this, "", getString(R.string.loading_msg),
				true, false);
		new Thread() {
			public void run() {
				readWhitelistFromDB();				
				// The handler was created on the main thread with the activity, so the adapter is
				// notified and the dialog closed on that thread, after readWhitelistFromDB has
				// filled the list.
				handler.sendEmptyMessage(0);
			}
		}.start();
	}

	// Refreshes the list and closes the progress dialog once loading is done
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				// The handler waits 200 ms on the main thread before it refreshes the list.
				Thread.sleep(200);
			} catch (InterruptedException e) {
			}
						
			adapter.notifyDataSetChanged();
			pDialog.dismiss();
		}
	};

	private void showArrangeActivity() {
		// With no rows a toast is shown instead; otherwise RearrangeActivity opens with itemType 3
		// and reports back under WHITELIST_REARRANGE_CODE.
		if (db.countRows("whitelist") == 0) {
			Toast.makeText(getApplicationContext(),
					getString(R.string.nothing_rearrange), Toast.LENGTH_SHORT)
					.show();
		} else {
			Intent i = new Intent(getApplicationContext(), RearrangeActivity.class);
			i.putExtra("itemType", 3);
			startActivityForResult(i, WHITELIST_REARRANGE_CODE);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.whitelist_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
		// Only the rearrange item is handled here; every other item goes to the superclass.
		case R.id.rearrange:
			showArrangeActivity();
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}
		
		return handled;
	}


	private void loadAdmobAdView() {
		// The banner view and its layout parameters are created only when no earlier instance
		// exists; it is then added to the main layout and asked to load an ad each time.
		if (adMobAdView == null) {
			adMobAdView = new AdView(this, AdSize.BANNER,"ADMOB_PUBLISHER_ID");			
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT, 0);
			adMobAdView.setLayoutParams(params);		
		}
		main.addView(adMobAdView);
		adMobAdView.loadAd(new AdRequest());
	}

	private void loadiAAdView() {
		Hashtable<String, String> metaData = new Hashtable<String, String>();
		metaData.put("Key_Keywords","family,cars,sports,games,technology,business,finance,entertainment");
		// A new Inneractive view is built on each call, with the keyword metadata, and added to
		// the main layout with wrap-content size and weight 0.
		iaAdView = InneractiveAdComponent.getAdView(this, "INNERACTIVE_APP_ID", (byte) 0, 60, metaData);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 0);
		iaAdView.setLayoutParams(params);		
		main.addView(iaAdView);
	}


	@Override
	protected void onDestroy() {
		// The AdMob view is removed from the layout and the static reference cleared, so the next
		// onCreate builds a fresh view; the list is emptied and the database closed before the
		// superclass runs.
		if (adMobAdView != null) {
			main.removeView(adMobAdView);
			adMobAdView = null;
		}
		if (list != null) {
			list.clear();
			list = null;
		}				
		if (db != null) {
			db.close();
			db = null;
		}
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		super.onResume();		
	}
}
