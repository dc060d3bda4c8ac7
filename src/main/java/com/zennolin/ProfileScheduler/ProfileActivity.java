/*
 * Shows the stored profiles as a list and handles taps on it. A tap activates a profile, and a
 * long press opens an action menu for edit, schedule, timer, lock, delete or copy; the add buttons
 * ask for a name before opening the settings screen. readProfileFromDB rebuilds the list from the
 * profiles table and marks the profile named in the ACTIVE_PROFILE preferences. activateProfile
 * stops any running ProfileTimer, may start a new one, stores the lock flag and hands the profile
 * to SingleUpdater. Timer choices go from setTimerProfile through picker dialogs into
 * scheduleCountdown, sharing mTempItem, mDuration and the mEnd fields; the database opened in
 * onCreate is closed in onDestroy.
 */
package com.zennolin.ProfileScheduler;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * This is the profile activity class. It handles user interaction on profiles.
 */

public class ProfileActivity extends PSTabActivity implements SimpleAdapter.ViewBinder {

	/**
	 * Name of the preferences file that holds the active profile name, the lock flag, the manual
	 * trigger values, the current scheduler id, the one-time upgrade flags and the EULA flag.
	 */
	public static final String ACTIVE_PROFILE = "ACTIVE_PROFILE";
	/**
	 * Public static, so other classes can set it; onResume passes it to readProfileFromDB to force
	 * a rebuild, and every rebuild sets it back to false.
	 */
	public static boolean bRefresh = false;
	/**
	 * Cap applied through an InputFilter in the add and copy dialogs, so a name longer than 15
	 * characters cannot be typed.
	 */
	static final int PROFILE_MAX_LENGTH = 15;
	private DbAdapter db = null;
	/**
	 * Rows behind the SimpleAdapter, each a map with the keys profile_color, profile_icon, profile
	 * and status_icon. It is cleared and refilled in place so the adapter keeps pointing at the
	 * same list.
	 */
	private ArrayList<Map<String, Object>> list = null;
	private SimpleAdapter adapter = null;
	private ListView mProfileList = null;
	private Button mAddPlusButton = null, mAddProfileButton = null, mAddDummyButton = null;
	/**
	 * Last active profile name read from preferences; readProfileFromDB compares it with the
	 * stored name to tell whether the list needs rebuilding.
	 */
	private String mActiveProfileName = "";
	/**
	 * Name sent to ProfileSettings; onActivityResult compares it with the active name to decide
	 * whether the edited profile must be activated again.
	 */
	private String mEditedProfileName = "";
	/**
	 * Display text of the end time chosen in the end-time picker, in 24-hour or 12-hour form. It
	 * stays empty for duration timers, and cancelCountdown resets it.
	 */
	private String mEndTime = "";
	/**
	 * Hour and minute from the end-time picker, read by scheduleCountdown to compute the timer
	 * length.
	 */
	private int mEndHour = 0, mEndMinute = 0;
	/**
	 * Drawable shown next to the active profile, picked in onCreate from the theme preference.
	 */
	private int radioIcon;
	/**
	 * Length in milliseconds of a custom timer, computed by updateDisplay from the picker and
	 * reset to 0 each time showTimerDialog opens.
	 */
	private int mDuration = 0;
	// timer
	private MyCount mCounter;
	/**
	 * Profile to run while the timer counts down; the next field holds the one that was active
	 * when the timer was chosen. Both are passed to ProfileTimer.startTimer.
	 */
	private String mTimerCountdownProfile = null;
	private String mTimerNextProfile = null;
	/**
	 * Index picked in the timer list. mCountdown.length selects a custom timer, mCountdown.length
	 * + 1 selects an end time, and lower values select a preset duration.
	 */
	private int mTempItem;
	/**
	 * Index into ProfileValues.tipsArray; the Next button advances it and wraps it back to 0.
	 */
	private int mTipCounter = 0;
	// checks if 24H format need to be used
	private boolean b24HourFormat;
	/**
	 * These indices match positions in profileActionListArray; the long-press handler treats any
	 * index other than these five as copy.
	 */
	private final static int ACTION_EDIT = 0;
	private final static int ACTION_SCHEDULE = 1;
	private final static int ACTION_TIMER = 2;
	private final static int ACTION_LOCK = 3;
	private final static int ACTION_DELETE = 4;

	// Activity result code

	private static final int PROFILE_SETTINGS_CODE = 0;
	/**
	 * onActivityResult refreshes the list only for PROFILE_SETTINGS_CODE and
	 * PROFILE_REARRANGE_CODE results.
	 */
	private static final int SCHEDULER_SETTINGS_CODE = 1;
	private static final int PROFILE_REARRANGE_CODE = 2;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile_listview);

		list = new ArrayList<Map<String, Object>>();

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Determine the icon color based on theme color
		String themeColor = prefs.getString("themeColorPref", "0");
		// Theme value "0" selects the cyan radio icon; any other value selects magenta.
		if (themeColor.equals("0"))
			radioIcon = R.drawable.radio_on_cyan;
		else
			radioIcon = R.drawable.radio_on_mag;

		// Defaults to 24-hour format when the preference has never been set.
		b24HourFormat = prefs.getBoolean("twentyFourHrPref", true);

		final SharedPreferences profile = getSharedPreferences(ACTIVE_PROFILE, 0);
		final SharedPreferences.Editor editor = profile.edit();

		// The active name is read before the list is built so readProfileFromDB can mark the
		// matching row.
		mActiveProfileName = profile.getString("name", "");

		// This ProfileTimer is checked after the listeners are installed, to resume the countdown
		// display if a timer survived from an earlier run.
		ProfileTimer profileTimer = new ProfileTimer(getApplicationContext());

		db = new DbAdapter(this);
		// An SQLException from open is ignored, and setup goes on to query the database.
		try {
			db.open();
		} catch (SQLException e) {
		}

		mAddPlusButton = (Button) findViewById(R.id.addPlusButton);
		mAddProfileButton = (Button) findViewById(R.id.addProfileButton);
		mAddDummyButton = (Button) findViewById(R.id.addDummyButton);
		mProfileList = (ListView) findViewById(android.R.id.list);

		// Check if we have an app update, which may need to convert some data
		boolean convert = profile.getBoolean("convert", false);
		// One-time upgrade steps. convert defaults to false and db_upgrade to true, so a fresh
		// install fills the profile whitelists once. Each flag is cleared after its step, and the
		// single commit below writes them together with manual_trigger reset to false.
		boolean dbUpgrade = profile.getBoolean("db_upgrade", true);
		if (convert) {
			convertIcon();
			editor.putBoolean("convert", false);
		}
		if (dbUpgrade) {
			checkProfileWhitelist();
			editor.putBoolean("db_upgrade", false);
		}
		editor.putBoolean("manual_trigger", false);
		editor.commit();

		// Binds the four map keys to the four views of profile_crowview. setViewBinder(this) sends
		// each value to setViewValue first, and the default binding handles it when that method
		// returns false.
		adapter = new SimpleAdapter(this, list, R.layout.profile_crowview, new String[] {
				"profile_color", "profile_icon", "profile", "status_icon" }, new int[] {
				R.id.colors, R.id.profile_icon, R.id.text1, R.id.profile_status_icon });
		adapter.setViewBinder(this);
		setListAdapter(adapter);
		// Runs after setListAdapter because readProfileFromDB calls notifyDataSetChanged on the
		// adapter.
		readFromDB();

		mAddPlusButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				addProfile();
			}
		});

		mAddProfileButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				addProfile();
			}
		});

		mProfileList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {

				// Rows are the maps built in readProfileFromDB, so the profile name sits under the
				// key "profile". The dialog is built on getParent(), the hosting tab activity.
				@SuppressWarnings("unchecked")
				final String profile = (String) ((Map<String, String>) parent
						.getItemAtPosition(position)).get("profile");

				AlertDialog.Builder profile_action = new AlertDialog.Builder(getParent());
				profile_action.setTitle(R.string.action_title);
				profile_action.setItems(R.array.profileActionListArray,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int item) {
								// Item indices follow the ACTION_ constants; for example index 2
								// opens the timer list for this profile, and any index past
								// ACTION_DELETE copies the profile.
								if (item == ACTION_EDIT)
									editProfile(profile, false);
								else if (item == ACTION_SCHEDULE)
									editScheduler(profile, true);
								else if (item == ACTION_TIMER)
									setTimerProfile(profile);
								else if (item == ACTION_LOCK)
									activateProfile(profile, 0, true);
								else if (item == ACTION_DELETE)
									deleteProfile(profile);
								else
									copyProfile(profile);
							}
						});
				profile_action.show();
				return true;
			}
		});

		mProfileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				@SuppressWarnings("unchecked")
				String profileName = (String) ((Map<String, String>) parent
						.getItemAtPosition(position)).get("profile");

				SharedPreferences profile = getSharedPreferences(ACTIVE_PROFILE, 0);
				SharedPreferences.Editor editor = profile.edit();
				// Records the tapped profile as the manual choice and raises manual_trigger before
				// activation, so the preferences show a user pick.
				editor.putString("manual_profile", profileName);
				editor.putBoolean("manual_trigger", true);
				editor.commit();

				int schedulerId = profile.getInt("schedulerId", -1);
				// A schedulerId of -1 means no scheduler is recorded. If the recorded scheduler
				// has 0 in all seven day columns, its status is set to 0 and the toast changes
				// from the temporary-cancel text to the cancel text. A failed lookup still shows
				// the default message.
				if (schedulerId != -1) {
					String msg = getString(R.string.temp_cancel_scheduler);
					Cursor c = db.querySchedulerById(schedulerId);
					if (c != null) {
						try {
							if (c.moveToFirst()) {
								if ((c.getInt(c.getColumnIndex("monday")) == 0)
										&& (c.getInt(c.getColumnIndex("tuesday")) == 0)
										&& (c.getInt(c.getColumnIndex("wednesday")) == 0)
										&& (c.getInt(c.getColumnIndex("thursday")) == 0)
										&& (c.getInt(c.getColumnIndex("friday")) == 0)
										&& (c.getInt(c.getColumnIndex("saturday")) == 0)
										&& (c.getInt(c.getColumnIndex("sunday")) == 0)) {
									db.updateIntById("schedulers", schedulerId, "status", 0);
									msg = getString(R.string.cancel_scheduler);
								}
							}
						} catch (Exception e) {
						} finally {
							c.close();
						}
					}

					Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
				}

				// The lock flag is read before activateProfile(…, false) overwrites lock_profile
				// with false. If the profile had been locked, rule priority is checked again once
				// it is unlocked.
				boolean isLock = getSharedPreferences(ACTIVE_PROFILE, 0).getBoolean(
						"lock_profile", false);
				activateProfile(profileName, 0, false);
				if (isLock) {
					SingleUpdater myUpdater = SingleUpdater.getSingleUpdater(getParent());
					myUpdater.checkRulePriority(false, false);
					myUpdater.close();
				}
			}
		});

		// Restarts the on-screen countdown when a timer started earlier is still running.
		if (profileTimer.isRunning())
			displayCountdown();

		// Sets up the shared updater: location type, receiver registration, calendar refresh and
		// two repeating check intents, then the widget update and close.
		SingleUpdater myUpdater = SingleUpdater.getSingleUpdater(this);
		myUpdater.updateLocationType();
		myUpdater.registerReceiver();
		myUpdater.getCalendarUpdate();
		// Schedule frequent update intent
		myUpdater.registerLocationCheckIntent("LOCATION_UPDATE", 5000);
		myUpdater.registerCalendarCheckIntent("CALENDAR_CHECK", 600000);
		// Set default profile if no profile have been activated previously
		if (!myUpdater.checkRulePriority(false, false) && mActiveProfileName.equals("")) {
			// The default profile is activated only when checkRulePriority returns false and no
			// profile name has ever been stored.
			myUpdater.activateProfile(getString(R.string.normal), -1, -1, "", "", "", true, true);
		}

		myUpdater.updateWidget();
		myUpdater.close();
		// pop up EULA message if required
		boolean showEULA = profile.getBoolean("eula", true);
		// The EULA dialog comes first, and its agree button shows the quick tip itself. When the
		// EULA was accepted before, the tip is shown directly if the preference allows it.
		if (showEULA)
			showEULA();
		else {
			// pop up tip if first time sees this activity
			boolean showTip = prefs.getBoolean("quickTipPref", true);
			if (showTip)
				showTip();
		}
	}

	/**
	 * Gives each profile that has no profile-whitelist rows a full copy of the whitelist through
	 * saveProfileWhitelist. An exception for one profile is ignored and the scan moves to the next
	 * profile; an exception while walking the profiles ends the scan.
	 */
	private void checkProfileWhitelist() {
		Cursor c = db.queryTable("profiles", false);
		if (c != null) {
			try {
				if (c.moveToFirst()) {
					do {
						String profile = c.getString(c.getColumnIndex("name"));
						Cursor cc = db.queryProfileWhitelistByProfile(profile);
						if (cc != null) {
							try {
								if (cc.getCount() == 0)
									saveProfileWhitelist(profile);
							} catch (Exception e) {

							} finally {
								cc.close();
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

	/**
	 * Adds one profile-whitelist row for profileName for each whitelist row, copying its _id,
	 * display_name and row_order. The remaining arguments are fixed values.
	 */
	private void saveProfileWhitelist(String profileName) {
		Cursor cursor = db.queryTable("whitelist", true);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					do {
						int iWhitelistId = cursor.getInt(cursor.getColumnIndex("_id"));
						int position = cursor.getInt(cursor.getColumnIndex("row_order"));
						String displayName = cursor.getString(cursor
								.getColumnIndex("display_name"));
						db.insertProfileWhitelist(iWhitelistId, profileName, displayName, true, position, 1);
					} while (cursor.moveToNext());
				}
			} catch (Exception e) {
			} finally {
				cursor.close();
			}
		}
	}

	/**
	 * Rewrites each profile's stored icon value as an index. The first i with old_Array[i] equal
	 * to the stored value becomes the new icon and statusbar_icon. For example, a stored value
	 * equal to old_Array[3] becomes 3. Profiles with no match keep their values. The loop runs
	 * over mListIcons.length entries of old_Array.
	 */
	private void convertIcon() {
		Cursor c = db.queryTable("profiles", false);
		if (c != null) {
			if (c.moveToFirst()) {
				do {
					boolean bMatch = false;
					String profileName = c.getString(c.getColumnIndex("name"));
					int listIcon = c.getInt(c.getColumnIndex("icon"));

					// Check the array in an incremental order
					int newListIcon = 0;
					int len = ProfileValues.mListIcons.length;
					for (int i = 0; i < len; i++) {
						if (listIcon == ProfileValues.old_Array[i]) {
							newListIcon = i;
							bMatch = true;
							break;
						}
					}
					if (bMatch) {
						db.updateProfileIntField(profileName, "icon", newListIcon);
						db.updateProfileIntField(profileName, "statusbar_icon", newListIcon);
					}
				} while (c.moveToNext());
			}
			c.close();
		}
	}

	/**
	 * Only RESULT_OK results are handled. After a profile edit, if the edited profile is the
	 * active one, its name is taken from the "profileNameUpdate" extra, which covers a rename, and
	 * it is activated again so new settings take effect. Both handled codes then rebuild the list.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == PROFILE_SETTINGS_CODE) {

				if (mEditedProfileName.equals(mActiveProfileName)) {
					if (data != null) {
						String profileName = data.getStringExtra("profileNameUpdate");
						mEditedProfileName = profileName;
					}
					// re-activate the edited active profile so its settings apply
					activateProfile(mEditedProfileName, 0, false);
				}
				readProfileFromDB(true);
			} else if (requestCode == PROFILE_REARRANGE_CODE) {
				readProfileFromDB(true);
			}
		}
	}

	/**
	 * this function will first cancel a running timer, then activate the
	 * profile through SingleUpdater
	 * 
	 * @param profileName
	 *            name of the profile to activate
	 * @param duration
	 *            if greater than 0, a timer is scheduled for this many
	 *            milliseconds
	 * @param bLock
	 *            whether the profile is locked
	 */
	private void activateProfile(String profileName, int duration, boolean bLock) {
		// stop the timer
		boolean bCancelTimer = true;
		// Any running timer and its countdown display are stopped first, so at most one timer is
		// live. A new timer then starts only when duration is positive.
		ProfileTimer profileTimer = new ProfileTimer(this);

		if (profileTimer.isRunning()) {
			profileTimer.cancelTimer();
			cancelCountdown();
		}

		Log.d("DEBUG", "Profile Activity duration:" + String.valueOf(duration));
		if (duration > 0) {
			Log.d("DEBUG", "duration:" + String.valueOf(duration));

			// ProfileTimer.offsetNow(duration) turns the relative duration into an absolute end
			// time. bCancelTimer then becomes false, so SingleUpdater is told not to cancel the
			// timer just started.
			long endTime = profileTimer.offsetNow(duration).getTimeInMillis();
			profileTimer.startTimer(endTime, mEndTime, mTimerCountdownProfile, mTimerNextProfile);
			bCancelTimer = false;
		}

		// prepare to activate the profile
		SharedPreferences profile = getSharedPreferences(ACTIVE_PROFILE, 0);
		SharedPreferences.Editor editor = profile.edit();
		// The lock choice is committed before SingleUpdater activates the profile.
		editor.putBoolean("lock_profile", bLock);
		editor.commit();

		ProfileValues.mRefreshScheduler = true;

		SingleUpdater myUpdater = SingleUpdater.getSingleUpdater(getApplicationContext());

		// lock the profile, if applicable
		if (bLock) {
			// The status text passed to SingleUpdater is the locked label for a lock, the end-time
			// label while an end-time timer runs, or empty otherwise.
			myUpdater.activateProfile(profileName, -1, -1, "", "", getString(R.string.locked_status), bCancelTimer, true);
		} else {
			// check if the profile is from a timer
			if (profileTimer.isRunning() && !mEndTime.equals(""))
				myUpdater.activateProfile(profileName, -1, -1, "", "", mEndTime, bCancelTimer, true);
			else
				myUpdater.activateProfile(profileName, -1, -1, "", "", "", bCancelTimer, true);
		}

		myUpdater.close();

		// Close ProfileScheduler if tap to close is set
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// finish() only requests closing, so the list refresh below still runs.
		if (prefs.getBoolean("tapClosePref", false)) {
			finish();
		}

		// force reload profiles for status update
		readProfileFromDB(true);
	}

	private void editProfile(String name, boolean isNew) {
		Intent i = new Intent(getApplicationContext(), ProfileSettings.class);
		i.putExtra("profileName", name);
		i.putExtra("isNew", isNew);
		// Remembered so onActivityResult can tell whether the active profile was edited.
		mEditedProfileName = name;
		startActivityForResult(i, PROFILE_SETTINGS_CODE);
	}

	private void deleteProfile(String profileName) {
		final String profileToDelete = profileName;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		// The profile named by R.string.normal is the fallback target everywhere else, so it only
		// gets an informational dialog and is never deleted.
		if (profileToDelete.equals(getString(R.string.normal))) {
			builder.setTitle(getString(R.string.delete_profile_dialog_title));
			builder.setMessage(getString(R.string.cannot_delete_profile_msg))
					.setCancelable(false)
					.setPositiveButton(getString(R.string.ok_button),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									// Do nothing
								}
							});
		} else {
			builder.setTitle(getString(R.string.delete_profile_dialog_title));
			builder.setMessage(getString(R.string.confirm_delete_profile_msg))
					.setCancelable(false)
					.setPositiveButton(getString(R.string.ok_button),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									// manual_profile defaults to the normal profile name when it
									// was never set.
									final SharedPreferences profile = getSharedPreferences(
											ACTIVE_PROFILE, 0);
									// reset last manual trigger
									// in scheduler
									String manualTriggerProfile = profile
											.getString("manual_profile",
													getString(R.string.normal));
									Cursor c = db.queryTable("schedulers", false);
									if (c != null) {
										if (c.moveToFirst()) {
											do {
												String profileName = c.getString(c
														.getColumnIndex("profile"));
												String nextProfileName = c.getString(c
														.getColumnIndex("next_profile"));
												int schedulerIDToDelete = c.getInt(c
														.getColumnIndex("_id"));
												// Schedulers that continue to the deleted profile
												// are redirected to the normal profile. Schedulers
												// that continue to the last manual trigger reset
												// manual_profile to normal when that trigger is the
												// deleted profile. Schedulers that run the deleted
												// profile are removed.
												if (nextProfileName.equals(profileToDelete)) {
													db.updateSchedulerField(schedulerIDToDelete,
															"next_profile", getString(R.string.normal));
												}
												if (nextProfileName
														.equals(getString(R.string.last_manual_trigger))
														&& profileToDelete
																.equals(manualTriggerProfile)) {
													SharedPreferences.Editor editor = profile
															.edit();
													editor.putString(
															"manual_profile",
															getString(R.string.normal));
													editor.commit();
												}
												if (profileName.equals(profileToDelete)) {
													db.deleteScheduler(schedulerIDToDelete);
												}
											} while (c.moveToNext());
										}
										c.close();
									}

									// reset last manual trigger
									// in rules
									c = db.queryTable("rules", false);
									if (c != null) {
										if (c.moveToFirst()) {
											do {
												String profileName = c.getString(c
														.getColumnIndex("profile"));
												String nextProfileName = c.getString(c
														.getColumnIndex("next_profile"));
												int ruleIDToDelete = c.getInt(c
														.getColumnIndex("_id"));
												// The same three repairs as for schedulers, applied
												// to the rules table.
												if (nextProfileName.equals(profileToDelete)) {
													db.updateRuleField(ruleIDToDelete,
															"next_profile", getString(R.string.normal));
												}
												if (nextProfileName
														.equals(getString(R.string.last_manual_trigger))
														&& profileToDelete
																.equals(manualTriggerProfile)) {
													SharedPreferences.Editor editor = profile
															.edit();
													editor.putString(
															"manual_profile",
															getString(R.string.normal));
													editor.commit();
												}
												if (profileName.equals(profileToDelete)) {
													db.deleteRule(ruleIDToDelete);
												}
											} while (c.moveToNext());
										}
										c.close();
									}

									// The order is whitelist rows, then a forced rule-priority
									// check, then the profile row itself, and finally a rebuild of
									// the list.
									db.deleteProfileWhitelistByProfile(profileToDelete);
									// look for scheduler to active if there is
									// any
									SingleUpdater myUpdater = SingleUpdater
											.getSingleUpdater(getApplicationContext());
									myUpdater.checkRulePriority(true, false);
									myUpdater.close();

									db.deleteProfileByName(profileToDelete);
									readProfileFromDB(true);

								}
							})
					.setNegativeButton(getString(R.string.cancel_button),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									// Do nothing
								}
							});
		}
		builder.show();
	}

	private void editScheduler(String profile, boolean isNew) {
		// The profile name goes in as "identifier", and isNew tells SchedulerSettings to create an
		// entry.
		Intent i = new Intent(getApplicationContext(), SchedulerSettings.class);
		i.putExtra("identifier", profile);
		i.putExtra("isNew", isNew);
		startActivityForResult(i, SCHEDULER_SETTINGS_CODE);
	}

	private void readFromDB() {
		// An empty profiles table is filled with defaults first; both paths end in a forced
		// readProfileFromDB.
		if (db.countRows("profiles") == 0) {
			populateDefaultList();
		} else {
			readProfileFromDB(true);
		}
	}

	private void populateDefaultList() {
		SingleUpdater myUpdater = SingleUpdater.getSingleUpdater(getApplicationContext());
		// SingleUpdater writes the default profiles; the list is rebuilt only after the updater is
		// closed.
		myUpdater.populateDefaultProfileList();
		myUpdater.close();
		
		readProfileFromDB(true);
	}

	private void readProfileFromDB(boolean isRerfresh) { // populate widgets
		
		SharedPreferences profile = getSharedPreferences(ACTIVE_PROFILE, 0);
		String tempProfileName = profile.getString("name", "");
		// The list is rebuilt when forced or when the stored active name differs from
		// mActiveProfileName; otherwise the call changes nothing.
		if (isRerfresh || tempProfileName.equals(mActiveProfileName) == false) {
			bRefresh = false;
			mActiveProfileName = profile.getString("name", "");
			Cursor c = db.queryTable("profiles", true);
			int profileNameColumn = c.getColumnIndex("name");
			list.clear();
			if (c != null) {
				if (c.moveToFirst()) {
					do {
						Map<String, Object> results = new HashMap<String, Object>();
						int status_icon;
						String profileName = c.getString(profileNameColumn);
						int unique_id = c.getInt(c.getColumnIndex("_id"));
						// The row color cycles by _id. For example, with a five-entry colorArray,
						// _id 7 gives index 2. The icon column is used as an index into
						// mListIcons.
						int colorIndex = unique_id % ProfileValues.colorArray.length;
						int color = ProfileValues.colorArray[colorIndex];
						int icon = c.getInt(c.getColumnIndex("icon"));
						int profile_icon = ProfileValues.mListIcons[icon];
						// Only the row whose name equals the stored active name gets the radio
						// icon; every other row gets the transparent drawable.
						if (profileName.equals(mActiveProfileName))
							status_icon = radioIcon;
						else
							status_icon = R.drawable.transparent;

						results.put("profile_color", color);
						results.put("profile_icon", profile_icon);
						results.put("profile", profileName);
						results.put("status_icon", status_icon);
						list.add(results);
					} while (c.moveToNext());
				}
				c.close();
			}
			// The adapter redraws from the refilled list.
			adapter.notifyDataSetChanged();
		}
	}

	protected void addProfile() {
		AlertDialog.Builder alert = new AlertDialog.Builder(ProfileActivity.this);
		final EditText input = new EditText(ProfileActivity.this);
		InputFilter[] fArray = new InputFilter[1];
		fArray[0] = new InputFilter.LengthFilter(PROFILE_MAX_LENGTH);
		// Limits typed names to PROFILE_MAX_LENGTH characters.
		input.setFilters(fArray);

		alert.setTitle(getString(R.string.add_profile_dialog_title));
		alert.setView(input);
		alert.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String profileName = input.getText().toString();

				// Empty names and names already in the profiles table are rejected with a toast;
				// otherwise ProfileSettings opens with isNew true.
				if (profileName.equals("")) {
					Toast.makeText(getApplicationContext(), R.string.name_empty_dialog_msg,
							Toast.LENGTH_SHORT).show();
				} else {
					if (db.hasRowByColumn("profiles", "name", profileName)) {
						Toast.makeText(
								getApplicationContext(),
								getString(R.string.profile_name_summary) + " " + profileName
										+ " "
										+ getString(R.string.name_exist_dialog_msg),
								Toast.LENGTH_SHORT).show();
					} else {
						editProfile(profileName, true);
					}
				}
			}
		});
		alert.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		});

		alert.show();
	}

	protected void setTimerProfile(String profile) {
		// Remember the timer profile and the current active profile to return to
		mTimerCountdownProfile = profile;
		// Read before the dialog opens, so the value is the profile active at the time the timer
		// was chosen.
		mTimerNextProfile = getSharedPreferences(ACTIVE_PROFILE, 0).getString("name", "");

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		// Nothing is preselected (-1). For example, if mCountdown has 4 entries, item 4 opens the
		// custom picker, item 5 the end-time picker, and items 0 to 3 schedule at once.
		builder.setSingleChoiceItems(R.array.entries_timer, -1,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						// Save the selected item and dismiss the dialog
						mTempItem = item;
						dialog.dismiss();

						// pop up a picker dialog for custom timer or end time setting
						if (item == ProfileValues.mCountdown.length)
							showTimerDialog();
						else if (item == ProfileValues.mCountdown.length + 1)
							showEndTimeDialog();
						else
							scheduleCountdown();
					}
				});
		builder.setTitle(getString(R.string.timer_dialog_title));
		builder.show();
	}

	private void scheduleCountdown() {
		int duration;

		// Each selection gives a length in milliseconds. A custom timer uses mDuration. A preset
		// converts seconds, so 900 becomes 900000. An end time measures from now to the picked
		// time.
		if (mTempItem == ProfileValues.mCountdown.length)
			duration = mDuration;
		else if (mTempItem == ProfileValues.mCountdown.length + 1) {

			// Uses the hour (0-23) and minute picked for the end time, e.g. 07:30 gives hour 7 and
			// minute 30.
			int hour = mEndHour;
			int minute = mEndMinute;

			Calendar now = Calendar.getInstance();
			Calendar cEndTime = Calendar.getInstance();

			cEndTime.set(Calendar.HOUR_OF_DAY, hour);
			cEndTime.set(Calendar.MINUTE, minute);
			cEndTime.set(Calendar.SECOND, 0);
			cEndTime.set(Calendar.MILLISECOND, 0);
			// If the picked time has already passed today, the next day is used. For example, at
			// 22:00 a pick of 07:30 moves to tomorrow and gives 9.5 hours, 34200000 ms, which fits
			// in an int.
			if (now.after(cEndTime)) {
				// Set end time for 24 hours later
				cEndTime.add(Calendar.DAY_OF_YEAR, 1);
			}

			duration = (int) (cEndTime.getTimeInMillis() - now.getTimeInMillis());
		} else
			/* convert seconds to milliseconds */
			duration = ProfileValues.mCountdown[mTempItem] * 1000;

		// A zero length, such as a custom timer left at 0:00, schedules nothing.
		if (duration > 0) {
			activateProfile(mTimerCountdownProfile, duration, false);

			// refresh the list
			readProfileFromDB(true);
			displayCountdown();
		}
	}

	/**
	 * Counts down on the dummy button, showing remaining time every countDownInterval ms; onFinish
	 * clears the text.
	 */
	public class MyCount extends CountDownTimer {
		public MyCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			mAddDummyButton.setText("");
		}

		@Override
		public void onTick(long millisUntilFinished) {
			String min, sec, time;

			String hour = String.valueOf(millisUntilFinished / 3600000L);
			min = String.valueOf(millisUntilFinished / 60000L % 60);
			sec = String.valueOf(millisUntilFinished / 1000L % 60);

			// Above one hour the format is h:mm:ss, so 3725000 ms shows "1:02:05". Otherwise it
			// shows mm:ss, so 125000 ms shows "02:05".
			if (millisUntilFinished > 3600000L) {
				time = hour + ":" + ProfileValues.padLeftZero(min, 2) + ":"
						+ ProfileValues.padLeftZero(sec, 2);
			} else {
				time = ProfileValues.padLeftZero(min, 2) + ":"
						+ ProfileValues.padLeftZero(sec, 2);
			}
			mAddDummyButton.setText(time);
		}
	}

	private void displayCountdown() {

		// End-time timers show a fixed bracketed label and run no counter; duration timers tick
		// from ProfileTimer.remainingMillis every 500 ms.
		if (mEndTime.equals("") == false) {
			mAddDummyButton.setText("[" + mEndTime + "]");
		} else {
			ProfileTimer profileTimer = new ProfileTimer(this);
			long remainingTime = profileTimer.remainingMillis();
			int updateInterval = 500;
			// An existing counter is stopped and a new one created for the remaining time.
			if (mCounter != null)
				mCounter.cancel();
			mCounter = new MyCount(remainingTime, updateInterval);
			mCounter.start();
		}
	}

	/**
	 * Also clears mEndTime, so a later activation no longer passes an old end time as its status.
	 */
	private void cancelCountdown() {
		if (mCounter != null) {
			mCounter.cancel();
			mCounter = null;
		}
		mAddDummyButton.setText("");
		mEndTime = "";
	}

	/**
	 * Stores the picked hour and minute for scheduleCountdown and builds the label in the chosen
	 * clock format. mTempItem still holds the end-time index from the list, so scheduleCountdown
	 * takes the end-time branch.
	 */
	private TimePickerDialog.OnTimeSetListener mEndTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			mEndHour = hourOfDay;
			mEndMinute = minute;
			mEndTime = ProfileValues.pad(hourOfDay) + ":" + ProfileValues.pad(minute);

			if (b24HourFormat == false)
				mEndTime = ProfileValues.get12HourFormat(hourOfDay, minute);

			scheduleCountdown();
		}
	};

	/**
	 * Attached to the custom timer picker; every change recomputes mDuration.
	 */
	private TimePicker.OnTimeChangedListener mStartTimeChangedListener = new TimePicker.OnTimeChangedListener() {
		public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {

			updateDisplay(view, hourOfDay, minute);
		}
	};

	/**
	 * Swapped in while updateDisplay sets the hour, so the change event from setCurrentHour is not
	 * handled a second time.
	 */
	private TimePicker.OnTimeChangedListener mNullTimeChangedListener = new TimePicker.OnTimeChangedListener() {
		public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
		}
	};

	private void updateDisplay(TimePicker timePicker, int hourOfDay, int minute) {

		// Hours of 0 or less, or above 12, become 0; 11 and 12 become 11; 1 to 10 are kept. For
		// example, 1 h 30 gives (60 + 30) * 60000 = 5400000 ms.
		if (hourOfDay <= 0 || hourOfDay > 12)
			hourOfDay = 0;
		else if (hourOfDay >= 11)
			hourOfDay = 11;
		mDuration = (hourOfDay * 60 + minute) * 60000;
		Log.d("DEBUG", "Duration:" + String.valueOf(mDuration));

		timePicker.setOnTimeChangedListener(mNullTimeChangedListener);
		// The picker shows the adjusted hour; the real listener is restored only after
		// setCurrentHour.
		timePicker.setCurrentHour(hourOfDay);
		timePicker.setOnTimeChangedListener(mStartTimeChangedListener);
	}

	protected void copyProfile(String profileCopy) {
		AlertDialog.Builder alert = new AlertDialog.Builder(ProfileActivity.this);
		final EditText input = new EditText(ProfileActivity.this);
		final String oldProfileName = profileCopy;
		InputFilter[] fArray = new InputFilter[1];
		fArray[0] = new InputFilter.LengthFilter(PROFILE_MAX_LENGTH);
		input.setFilters(fArray);

		alert.setTitle(getString(R.string.copy_profile_dialog_title));
		alert.setView(input);
		alert.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String newProfileName = input.getText().toString();

				// Uses the same empty-name and duplicate checks as addProfile.
				if (newProfileName.equals("")) {
					Toast.makeText(getApplicationContext(), R.string.name_empty_dialog_msg,
							Toast.LENGTH_SHORT).show();
				} else {
					if (db.hasRowByColumn("profiles", "name", newProfileName)) {
						Toast.makeText(
								getApplicationContext(),
								getString(R.string.profile_name_summary) + " " + newProfileName
										+ " "
										+ getString(R.string.name_exist_dialog_msg),
								Toast.LENGTH_SHORT).show();
					} else {
						// The copy gets fresh profile-whitelist rows built from the whitelist
						// table, not the source profile's rows, and then the list is rebuilt.
						db.duplicateProfile(oldProfileName, newProfileName);
						saveProfileWhitelist(newProfileName);
						readProfileFromDB(true);
					}
				}
			}
		});
		alert.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		});

		alert.show();
	}

	private void showEndTimeDialog() {
		// The end-time picker opens at the current time and uses the 12-hour or 24-hour
		// preference.
		Calendar now = Calendar.getInstance();
		int hour = now.get(Calendar.HOUR_OF_DAY);
		int min = now.get(Calendar.MINUTE);

		TimePickerDialog timePicker = new TimePickerDialog(this, mEndTimeSetListener,
				hour, min, b24HourFormat);
		timePicker.setTitle(getString(R.string.scheduler_end_time));
		timePicker.show();
	}

	public void showTimerDialog() {
		// Reset so that pressing Set without moving the picker gives a length of 0 and
		// scheduleCountdown does nothing.
		mDuration = 0;

		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.timerpicker_dialog,
				(ViewGroup) findViewById(R.id.layout_timerpicker));

		TimePicker pickCustomTime = (TimePicker) layout.findViewById(R.id.timerpicker);
		// The picker is used as an hours-and-minutes length in 24-hour view starting at 0:00, and
		// its child views cannot take focus.
		pickCustomTime.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);
		pickCustomTime.setIs24HourView(true);
		pickCustomTime.setCurrentMinute(0);
		pickCustomTime.setCurrentHour(0);
		pickCustomTime.setOnTimeChangedListener(mStartTimeChangedListener);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(layout);
		builder.setTitle(getString(R.string.custom_timer_dialog_title));
		builder.setPositiveButton(getString(R.string.set_button),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						scheduleCountdown();
						dialog.dismiss();
					}
				});
		builder.setNegativeButton(getString(R.string.cancel_button),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
		builder.show();
	}

	public void showTip() {

		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.quicktip_dialog,
				(ViewGroup) findViewById(R.id.layout_tip));

		TextView textTip = (TextView) layout.findViewById(R.id.text_tip);
		// Shows the tip at mTipCounter. Next advances the index, wraps it at the end of tipsArray
		// and reopens the dialog.
		textTip.setText(ProfileValues.tipsArray[mTipCounter]);
		final CheckBox showCheckbox = (CheckBox) layout.findViewById(R.id.checkbox_show);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(layout);
		builder.setTitle(getString(R.string.quick_tips));
		builder.setCancelable(false)
				.setPositiveButton(getString(R.string.dismiss_button),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// If the check box is checked, don't show Quick tip automatically next time
								if (showCheckbox.isChecked()) {
									SharedPreferences prefs = PreferenceManager
											.getDefaultSharedPreferences(getParent());
									SharedPreferences.Editor editor = prefs.edit();
									editor.putBoolean("quickTipPref", false);
									editor.commit();
								}
								dialog.dismiss();
							}
						}).setNeutralButton(getString(R.string.next_button), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								mTipCounter++;
								if (mTipCounter >= ProfileValues.tipsArray.length) {
									mTipCounter = 0;
								}
								dialog.dismiss();
								showTip();
							}
						});
		builder.show();
	}

	private void showArrangeActivity() {
		
		
		// With no profiles a toast is shown; otherwise RearrangeActivity opens with itemType 0,
		// and its OK result rebuilds the list.
		if (db.countRows("profiles") == 0) {
			Toast.makeText(getApplicationContext(), getString(R.string.nothing_rearrange),
					Toast.LENGTH_SHORT).show();
		} else {
			Intent i = new Intent(getApplicationContext(),
					RearrangeActivity.class);
			i.putExtra("itemType", 0);
			startActivityForResult(i, PROFILE_REARRANGE_CODE);

		}
	}

	public void showEULA() {

		final SharedPreferences profile = getSharedPreferences(ACTIVE_PROFILE, 0);
		final SharedPreferences.Editor editor = profile.edit();

		// Set up the layout
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.eula_dialog,
				(ViewGroup) findViewById(R.id.layout_eula));

		// Load the license from a txt file
		String eulaTxt = "";
    	BufferedReader safeGuard = null;
        try {
        	// Reads eula.txt line by line, adding a newline after each line. On an error the trace
        	// is printed and the dialog shows whatever text was read.
        	safeGuard = new BufferedReader(new InputStreamReader(getAssets().open("eula.txt")));
        	String word;
			while ((word = safeGuard.readLine()) != null) {
				eulaTxt += word +"\n";
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				safeGuard.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		final TextView textEULA = (TextView) layout.findViewById(R.id.text_eula);
		textEULA.setText(eulaTxt);

		// Create the pop up dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(layout);
		builder.setTitle(getString(R.string.eula));
		builder.setCancelable(false)
				.setPositiveButton(getString(R.string.agree_button),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();

								// Accepting clears the eula flag, so onCreate skips the dialog
								// next time, and then shows the quick tip when allowed.
								editor.putBoolean("eula", false);
								editor.commit();
								// pop up quick tip after EULA have been seen
								SharedPreferences prefs = PreferenceManager
										.getDefaultSharedPreferences(getParent());
								boolean showTip = prefs.getBoolean("quickTipPref", true);
								if (showTip)
									showTip();

							}
						})
				.setNegativeButton(getString(R.string.disagree_button),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();

								// Declining keeps the flag set and finishes the parent activity,
								// so the EULA shows again on the next launch.
								editor.putBoolean("eula", true);
								editor.commit();

								getParent().finish();
							}
						});
		builder.show();
	}

	public boolean setViewValue(View aView, Object aData, String aTextRepresentation) {
		boolean bound = false;
		// Only a Bitmap value for an ImageView is handled here. The rows built in
		// readProfileFromDB hold Integers and a String, so they return false and get the adapter's
		// default binding.
		if (aView instanceof ImageView & aData instanceof Bitmap) {
			ImageView iv = (ImageView) aView;
			Bitmap bm = (Bitmap) aData;

			iv.setImageBitmap(bm);

			bound = true;
		}
		return bound;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// A timer that ended while the activity was in the background leaves no countdown text.
		// The list is then rebuilt only if bRefresh is set or the active profile changed.
		ProfileTimer profileTimer = new ProfileTimer(this);
		// clear the countdown display if the timer is no longer running
		if (profileTimer.isRunning() == false)
			cancelCountdown();
		readProfileFromDB(bRefresh);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Stops the countdown before the list and database are released, so no tick writes to the
		// button afterwards.
		cancelCountdown();
		
		if (adapter != null)
			adapter = null;
		if (list != null) {
			list.clear();
			list = null;
		}
		if (db != null) {
			db.close();
			db = null;
		}
		Log.d("DEBUG", "destroying ProfileActivity");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Ids 1 to 4 are handled and consumed here; id 5 runs showAppWall and then, like any other
		// id, goes to the superclass.
		switch (item.getItemId()) {
			case 1:
				showOptions();
				return true;
			case 2:
				showWhitelist();
				return true;
			case 3:
				showArrangeActivity();
				return true;
			case 4:
				showHelp();
				return true;
			case 5:
				showAppWall();
				// falls through
			default:
				return super.onOptionsItemSelected(item);
		}
	}
}
