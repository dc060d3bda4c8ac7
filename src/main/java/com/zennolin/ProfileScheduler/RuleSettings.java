/*
 * Edits a single rule that ties a profile to a trigger type and a condition, along with its label,
 * enabled flag and follow-up profile, and stores it in the rules table through DbAdapter. The
 * launching intent supplies isNew and identifier: for a new rule the identifier is a profile name,
 * and otherwise it is the numeric id of an existing row, which is loaded into the fields. Each row
 * view opens a dialog, or a picker activity started for a result, that writes into the fields and
 * refreshes the row summary with the inherited setSummary helper. Conditions are held as strings
 * in mCondition1: sentinels such as *_ANY_*, a battery range, a device or network name, a calendar
 * keyword, or prefixed location data. Nothing is written until Done sets bSave, after which
 * onPause inserts or updates the row. The exception is calendar rules, which are inserted early so
 * that Cancel has to delete them.
 */
package com.zennolin.ProfileScheduler;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Color;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Relies on the inherited setTitle, setSummary, setCheckBox and toggleCheckBox helpers to fill and
 * update each row view.
 */
public class RuleSettings extends MySettings {
	
	// here are constant for dialogs id
	final static int LABEL_MAX_LENGTH = 32;
	/**
	 * Ids passed to showDialog and handled in onCreateDialog; DIALOG_RULE_CONDITION builds nothing
	 * there, because condition dialogs are built and shown directly by the show methods below.
	 */
	final static int DIALOG_SELECT_PROFILE = 0;
	final static int DIALOG_RULE_TYPE = 1;
	final static int DIALOG_RULE_CONDITION = 2;
	final static int DIALOG_LABEL = 3;
	final static int DIALOG_SELECT_NEXT_PROFILE = 4;
	
	// rule type list
	final static int RULE_HEADSET = 0;
	final static int RULE_CHARGER = 1;
	final static int RULE_DOCK = 2;
	final static int RULE_BATTERY = 3;
	final static int RULE_CALENDAR = 4;
	final static int RULE_BLUETOOTH = 5;
	final static int RULE_WIFI = 6;
	final static int RULE_LOCATION = 7;
	final static int RULE_DESKDOCK = 8;
	final static int RULE_SCHEDULER = 9;
	
	// request code for startActivityForResult()
	final static int MAP_REQUEST_CODE = 0;
	final static int CALENDAR_REQUEST_CODE = 1;
	final static int CELLID_REQUEST_CODE = 2;
	
	// here are global variables
	// for rule
	private int mId;
	private boolean mIsNew;
	/**
	 * Set to true only by the Done button; onPause writes the rule only when this flag is true, so
	 * leaving any other way discards the edits.
	 */
	private boolean bSave = false;
	private Dialog mDialog;
	private String mProfileName;
	private String mLabel;
	/**
	 * -1 means no type has been chosen yet; the type summary then stays blank and tapping the
	 * condition row reopens the type dialog.
	 */
	private int mRuleType = -1;
	private String mCondition1 = "";
	private String mCondition2 = "";
	private String mNextProfileName = "";
	/**
	 * Position of the rule among all rules; -1 until onCreate sets it.
	 */
	private int mOrder = -1;
	private boolean mStatus = true;
	// battery range for battery rule
	private String mMinBat = "0";
	private String mMaxBat = "30";
	/**
	 * These pickers exist only while a battery dialog is built; each change listener reads the
	 * opposite picker.
	 */
	private NumberPicker mMinBattery;
	private NumberPicker mMaxBattery;
	// whether user created calendar rule
	// if yes, and user dont want to create it
	// then delete an empty rule with id=mId
	private boolean mCreateCalRule=false;

	private View mRuleEnableView;
	private View mRuleProfileView;
	private View mRuleTypeView;
	private View mRuleConditionView;
	private View mRuleLabelView;
	private View mRuleNextProfileView;
	
	private DbAdapter db;
	
	/**
	 * Loads or initialises the rule fields, fills every row's title and summary, and wires the
	 * click handlers; a new rule starts with the type dialog open.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(RuleSettings.this);
		// When the orientationPref preference is true the screen follows the sensor; otherwise it
		// is locked to portrait.
		boolean bOrientPref = prefs.getBoolean("orientationPref", false);
		if (bOrientPref)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		setContentView(R.layout.rule_setting_layout);
		Button doneButton = (Button) findViewById(R.id.doneButton);
		Button cancelButton = (Button) findViewById(R.id.cancelButton);
		
		mRuleEnableView = findViewById(R.id.rule_enable);
		mRuleProfileView = findViewById(R.id.rule_profile);
		mRuleTypeView = findViewById(R.id.rule_type);
		mRuleConditionView = findViewById(R.id.rule_condition);
		mRuleLabelView = findViewById(R.id.rule_label);
		mRuleNextProfileView = findViewById(R.id.next_profile);
		
		db = new DbAdapter(RuleSettings.this);
		try {
			db.open();
		} catch (SQLException e) {
		}
		
		Intent myIntent = getIntent();
		String identifier = myIntent.getStringExtra("identifier");
		
		// A missing isNew extra counts as true, so the identifier is then read as a profile name.
		mIsNew = myIntent.getBooleanExtra("isNew", true);
		if (mIsNew) {
			mProfileName = identifier;
			
			mLabel = "";
			mNextProfileName = getString(R.string.normal);
			// A new rule's order is the current row count of the rules table; for example, 5
			// existing rules give order 5.
			mOrder = db.countRows("rules");
		} else {
			// For an existing rule the identifier must be a decimal id string, or parseInt throws
			// a NumberFormatException.
			mId = Integer.parseInt(identifier);
			// get rule from id
			Cursor c = db.queryRuleById(Integer.parseInt(identifier));
			
			if (c != null) {
				if (c.moveToFirst()) {
					mOrder = c.getInt(c.getColumnIndex("row_order"));
					// get profileName
					mProfileName = c
							.getString(c.getColumnIndex("profile"));
					// get Status
					mStatus = c
							.getInt(c.getColumnIndex("status")) != 0;
					// get Ruletype
					mRuleType = c.getInt(c
							.getColumnIndex("rule_type"));
					// get mLabel
					mLabel = c
							.getString(c.getColumnIndex("label"));
					// get mCondition1
					mCondition1 = c.getString(c
							.getColumnIndex("rule_condition1"));
					// get mCondition2
					mCondition2 = c.getString(c
							.getColumnIndex("rule_condition2"));
					
					mNextProfileName = c.getString(c
							.getColumnIndex("next_profile"));
					// An empty stored next profile is shown, and later saved, as the "normal"
					// string.
					if (mNextProfileName.equals("")) {
						
						mNextProfileName = getString(R.string.normal);
					}
					// A stored order of -1 falls back to the rule id, so rule 7 gets order 7.
					if (mOrder == -1) {
						mOrder = mId;
					}
				}
				c.close();
			}
		}
		
		// set title
		String[] entries = getResources().getStringArray(R.array.ruleListArray);
		
		String ruleType = "";
		if (mRuleType != -1) {
			// Turns the stored type code into its display text; an unset type leaves the summary
			// empty.
			ruleType = entries[mRuleType];
		}
		setRuleSettingsTitles();
		setCheckBox(mRuleEnableView, mStatus);
		setSummary(mRuleProfileView, mProfileName);
		setSummary(mRuleTypeView, ruleType);
		// Besides building the summary, this fills mMinBat and mMaxBat from a stored battery
		// condition, so the battery dialog opens on the saved range.
		setConditionSummary(mRuleType);
		setSummary(mRuleLabelView, mLabel);
		setSummary(mRuleNextProfileView, mNextProfileName);
		
		if (mIsNew) {
			showDialog(DIALOG_RULE_TYPE);
		}
		
		// set listener
		
		mRuleEnableView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// toggleCheckBox flips the check box, and the state it returns becomes the rule's
				// enabled flag.
				mStatus = toggleCheckBox(v);
			}
		});
		
		mRuleProfileView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(DIALOG_SELECT_PROFILE);
			}
		});
		
		mRuleTypeView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(DIALOG_RULE_TYPE);
			}
		});
		
		mRuleConditionView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// open a dialog for user to set/modify condition
				Log.d("DEBUG", "ruletype:" + String.valueOf(mRuleType));
				// showDialog does not block, so mRuleType is still -1 right after this call and
				// none of the branches below match until a type is picked.
				if (mRuleType == -1) {
					showDialog(DIALOG_RULE_TYPE);
				}
				
				// Headset, charger and dock types have no condition dialog, because choosing the
				// type already sets their fixed condition.
				if (mRuleType == RULE_BATTERY) {
					showBatteryDialog();
				} else if (mRuleType == RULE_CALENDAR) {
					showCalendarSelection();
				} else if (mRuleType == RULE_WIFI) {
					showWifiConditionDialog();
				} else if (mRuleType == RULE_BLUETOOTH) {
					showBluetoothConditionDialog();
				} else if (mRuleType == RULE_LOCATION) {
					showLocationConditionDialog();
				}
			}
		});
		
		mRuleLabelView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(DIALOG_LABEL);
			}
		});
		mRuleNextProfileView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(DIALOG_SELECT_NEXT_PROFILE);
			}
		});
		
		doneButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// check if conditon-blank
				if (mCondition1.equals("") && mRuleType != RULE_CALENDAR) {
					// pop out toast
					Toast.makeText(v.getContext(),
							getString(R.string.condition_blank),
							Toast.LENGTH_LONG).show();
				} else {
					Intent returnIntent = new Intent();
					setResult(RESULT_OK, returnIntent);
					// The save itself happens in onPause, which runs once finish() takes the
					// activity down.
					bSave = true;
					finish();
				}
			}
		});
		
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				bSave = false;
				// A calendar rule that was inserted early is deleted again, together with its
				// calendar rows, so Cancel leaves nothing behind.
				if (mCreateCalRule) {
					deleteCalendarRule(mId);
				}
				finish();
			}
		});
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK is handled; a cancelled picker leaves the current condition as it was.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			
			case MAP_REQUEST_CODE:
				String locationCoordinate = data.getStringExtra("location_coordinate");
				// The prefix marks the condition as map data; showMap and setConditionSummary
				// strip everything up to the first colon again.
				mCondition1 = "location_coordinate:" + locationCoordinate;
				setConditionSummary(mRuleType);
				break;
				
			case CELLID_REQUEST_CODE:
				String cellIds = data.getStringExtra("cell_id");
				mCondition1 = "cell_id:" + cellIds;
				setConditionSummary(mRuleType);
				break;
				
			case CALENDAR_REQUEST_CODE:
				// A missing NO_CALENDAR extra defaults to true and is treated as "no calendar
				// selected".
				boolean bNoCalendar = data.getBooleanExtra("NO_CALENDAR", true);
				updateCalendarResult(bNoCalendar);
				break;
				
			default:
				break;
			}
		}
	}
	
	/**
	 * Passes the part of the condition after the first colon to the map picker; for example,
	 * "location_coordinate:abc" sends "abc", and a condition without a colon is sent whole.
	 */
	private void showMap() {
		Intent i = new Intent(getApplicationContext(), ShowMap.class);
		int index=0;
		if (mCondition1.contains(":")) {
			index = mCondition1.indexOf(":")+1;
		}
		
		i.putExtra("location_coordinate", mCondition1.substring(index));
		startActivityForResult(i, MAP_REQUEST_CODE);
	}
	
	/**
	 * Same prefix stripping as showMap; "cell_id:12|34" sends "12|34" to the cell picker.
	 */
	private void showCellId() {
		Intent i = new Intent(getApplicationContext(), SelectCellIdActivity.class);
		int index=0;
		if (mCondition1.contains(":")) {
			index = mCondition1.indexOf(":")+1;
		}
		
		i.putExtra("cell_id", mCondition1.substring(index));
		startActivityForResult(i, CELLID_REQUEST_CODE);
	}
	
	/**
	 * The calendar picker works on a stored rule id, so a new rule is inserted once here before
	 * the picker starts; mCreateCalRule makes later steps update or delete that row rather than
	 * insert another.
	 */
	private void showCalendarSelection() {
		if (mIsNew && !mCreateCalRule) {
			mId = db.insertRule(mLabel, mProfileName, mRuleType, mCondition1, mCondition2, mStatus, mNextProfileName, mOrder, 1, false, "", "");
			mCreateCalRule = true;
			
		}
		// create an intent to start a new activity
		Intent i = new Intent(getApplicationContext(),
				SelectCalendarActivity.class);
		// The id is sent as an int extra named identifier.
		i.putExtra("identifier", mId);
		startActivityForResult(i, CALENDAR_REQUEST_CODE);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// The platform calls this once per id on the first showDialog and reuses the returned
		// dialog on later calls.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		switch (id) {
		case DIALOG_SELECT_PROFILE:// select profile
			// get the profile names from the database and display them
			final String profileNameList[] = db.getColumnValues("profiles", "name");
			// find selected index
			int itemIndex = 0;
			// Finds the position of the current profile by exact name match so that it is shown
			// preselected.
			for (String profileList : profileNameList) {
				if (profileList.equals(mProfileName))
					break;
				itemIndex++;
			}
			// Tapping a row changes mProfileName right away; the Cancel button only closes the
			// dialog and does not restore the earlier choice.
			builder.setSingleChoiceItems(profileNameList, itemIndex,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							mProfileName = profileNameList[item];
							// set summary
							setSummary(mRuleProfileView, mProfileName);
						}
					});
			
			// set title
			builder.setTitle(getString(R.string.profile));
			
			builder.setPositiveButton(R.string.ok_button,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// User clicked OK button
							setSummary(mRuleProfileView, mProfileName);
							dialog.dismiss();
						}
						
					});
			
			builder.setNegativeButton(R.string.cancel_button,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// cancel input
							dialog.cancel();
						}
					});
			mDialog = builder.create();
			
			break;
		case DIALOG_RULE_TYPE://rule_type
			String[] entries = getResources().getStringArray(
					R.array.ruleListArray);
			
			ArrayList<RowItem> row_data = new ArrayList<RowItem>();
			
			
			// The last array entry is not offered; with ten entries, rows 0 to 8 are listed.
			final int len = entries.length - 1;
			
			for (int item = 0; item < len; item++) {
				row_data.add(new RowItem(R.drawable.transparent,
						ProfileValues.ruleTypeIconArray[item], null, entries[item], "", "", item,
						R.drawable.transparent));
			}
			ListAdapter adapter = new RowItemAdapter(RuleSettings.this,
					R.layout.listview_item_row, row_data, Color.parseColor("#000000"));
			
			builder.setTitle(R.string.rule_type);
			// No row is preselected (-1), and the row position picked becomes the type code
			// directly.
			builder.setSingleChoiceItems(adapter, -1,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							mRuleType = item;
							setSummary(mRuleTypeView, entries[item]);
							
							// Changing the type drops the old condition; headset, charger and both
							// dock types get a fixed text from resources, and the rest stay empty
							// until their condition dialog runs.
							mCondition1 = "";
							if (mRuleType == RULE_HEADSET) {
								mCondition1 = getString(R.string.headset_condition);
							} else if (mRuleType == RULE_CHARGER) {
								mCondition1 = getString(R.string.charger_condition);
							} else if (mRuleType == RULE_DOCK || mRuleType == RULE_DESKDOCK) {
								mCondition1 = getString(R.string.dock_condition);
							} else {
								mCondition1 = "";
							}
							dialog.dismiss();
							// The summary is set from the raw condition here rather than through
							// setConditionSummary.
							setSummary(mRuleConditionView, mCondition1);
						}
					});
			mDialog = builder.create();

			break;
		case DIALOG_RULE_CONDITION:
			break;
		case DIALOG_LABEL:
			// Labels are capped at LABEL_MAX_LENGTH, which is 32 characters, while typing.
			InputFilter[] fArray = new InputFilter[1];
			fArray[0] = new InputFilter.LengthFilter(LABEL_MAX_LENGTH);
			
			final EditText input = new EditText(this);
			input.setText(mLabel);
			input.setFilters(fArray);
			// Places the cursor after the existing label text.
			input.setSelection(mLabel.length());
			builder.setTitle(getString(R.string.scheduler_label));
			builder.setView(input);
			builder.setPositiveButton(R.string.ok_button,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// The label changes only on OK; Cancel leaves it as it was.
							mLabel = input.getText().toString();
							setSummary(mRuleLabelView, mLabel);
						}
					});
			builder.setNegativeButton(R.string.cancel_button,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							dialog.cancel();
						}
					});
			mDialog = builder.create();
			
			
			break;
		case DIALOG_SELECT_NEXT_PROFILE:// select next profile
			// get the profile names from the database, plus the extra entry
			
			String exceptProfileList[] = new String[1];
			exceptProfileList[0] = getString(R.string.last_manual_trigger);
			
			
			// The list comes from getProfileNames with the last-manual-trigger text as its only
			// array entry; the current next profile is preselected by name below.
			final String nextProfileNameList[] = db
					.getProfileNames(exceptProfileList);
			// find selected index
			int itemIndex1 = 0;
			for (String profileList : nextProfileNameList) {
				if (profileList.equals(mNextProfileName))
					break;
				itemIndex1++;
			}
			builder.setSingleChoiceItems(nextProfileNameList, itemIndex1,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							// As with the profile dialog, a tap takes effect immediately and
							// Cancel does not undo it.
							mNextProfileName = nextProfileNameList[item];
							// set summary
							setSummary(mRuleNextProfileView, mNextProfileName);
						}
					});
			
			// set title
			builder.setTitle(getString(R.string.profile));
			
			builder.setPositiveButton(R.string.ok_button,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// User clicked OK button
							setSummary(mRuleNextProfileView, mNextProfileName);
							dialog.dismiss();
						}
						
					});
			
			builder.setNegativeButton(R.string.cancel_button,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// cancel input
							dialog.cancel();
						}
					});
			mDialog = builder.create();
			break;
			
		default:
			mDialog = null;
			break;
		}
		return mDialog;
	}
	
	/**
	 * Sets the fixed title of each row view from string resources.
	 */
	private void setRuleSettingsTitles() {
		setTitle(mRuleEnableView, getString(R.string.rule_enable));
		setTitle(mRuleProfileView, getString(R.string.profile));
		setTitle(mRuleTypeView, getString(R.string.rule_type));
		setTitle(mRuleConditionView, getString(R.string.rule_condition));
		setTitle(mRuleLabelView, getString(R.string.rule_label));
		setTitle(mRuleNextProfileView, getString(R.string.rule_next_profile));
	}
	
	// keep min battery below max battery
	private NumberPicker.OnChangedListener mMinChangeListener = new NumberPicker.OnChangedListener() {
		// Refuses a minimum at or above the current maximum by putting back the old value; with a
		// maximum of 30, moving the minimum from 29 to 30 snaps it back to 29.
		public void onChanged(NumberPicker np, int oldVal, int newVal) {
			int max = mMaxBattery.getCurrent();
			if (newVal >= max) {
				np.setCurrent(oldVal);
			}
			
		}
	};
	// keep max battery above min battery
	private NumberPicker.OnChangedListener mMaxChangeListener = new NumberPicker.OnChangedListener() {
		// Mirrors the minimum listener: with a minimum of 20, moving the maximum from 21 to 20
		// snaps it back to 21.
		public void onChanged(NumberPicker np, int oldVal, int newVal) {
			int min = mMinBattery.getCurrent();
			if (newVal <= min) {
				np.setCurrent(oldVal);
			}
		}
	};
	
	/**
	 * Builds a new two-picker dialog on every call, starting from mMinBat and mMaxBat.
	 */
	private void showBatteryDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.battery_condition_dialog,
				(ViewGroup) findViewById(R.id.battery_condition_id));
		
		mMinBattery = (NumberPicker) layout.findViewById(R.id.battery_min);
		mMaxBattery = (NumberPicker) layout.findViewById(R.id.battery_max);
		
		// The offset ranges (0–99 and 1–100) leave room for a minimum that is strictly below the
		// maximum.
		mMinBattery.setRange(0, 99);
		mMaxBattery.setRange(1, 100);
		
		mMinBattery.setCurrent(Integer.parseInt(mMinBat));
		mMaxBattery.setCurrent(Integer.parseInt(mMaxBat));
		
		mMinBattery.setOnChangeListener(mMinChangeListener);
		mMaxBattery.setOnChangeListener(mMaxChangeListener);
		
		// use <Builder>.setView
		// add the layout to the AlertDialog
		builder.setView(layout);
		builder.setTitle(getString(R.string.battery_condition));
		// Back cannot dismiss the dialog; Cancel keeps the previous range and condition.
		builder.setCancelable(false).setPositiveButton(
				getString(R.string.ok_button), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						mMinBat = String.valueOf(mMinBattery.getCurrent());
						mMaxBat = String.valueOf(mMaxBattery.getCurrent());
						// Stores the range in the form setConditionSummary parses; 10 and 80 give
						// "10% - 80%".
						mCondition1 = mMinBat + "% - " + mMaxBat + "%";
						setConditionSummary(RULE_BATTERY);
						
						dialog.dismiss();
					}
				}).setNegativeButton(getString(R.string.cancel_button),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
		builder.show();
	}
	
	/**
	 * The first two choices store sentinel conditions, and the third opens a list of paired
	 * devices.
	 */
	private void showBluetoothConditionDialog() {
		final CharSequence[] items = { getString(R.string.bluetooth_condition_on), getString(R.string.any_bluetooth),
				getString(R.string.specific_bluetooth)};
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.bluetooth_pref);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				
				if (item == 0) {
					mCondition1 = "*_ON_*";
					setConditionSummary(RULE_BLUETOOTH);
				} else if (item == 1) {
					mCondition1 = "*_ANY_*";
					setConditionSummary(RULE_BLUETOOTH);
				} else {
					showBluetoothSelectionDialog();
				}
			}
		});
		builder.show();
	}
	
	/**
	 * Lists the names of bonded devices, and the chosen name becomes the condition.
	 */
	private void showBluetoothSelectionDialog() {
		BluetoothAdapter myBluetooth;
		
		myBluetooth = BluetoothAdapter.getDefaultAdapter();
		Set<BluetoothDevice> myBluetoothDevices = myBluetooth.getBondedDevices();
		
		int bluetoothDeviceSize = myBluetoothDevices.size();
		
		String[] mBTEntries = new String[bluetoothDeviceSize];
		int counter = 0;
		if (bluetoothDeviceSize > 0) {
			BluetoothDevice myBT;
			
			Iterator<BluetoothDevice> itr;

			itr = myBluetoothDevices.iterator();
			// The first device is read before the loop and each later one fills the next slot, so
			// the array holds the names in iterator order.
			myBT = itr.next();
			mBTEntries[counter] = myBT.getName();

			while (itr.hasNext()) {
				counter++;
				
				myBT = itr.next();
				mBTEntries[counter] = myBT.getName();
			}
		}
		final String[] btEntries = mBTEntries;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.bluetooth_pref);
		if (bluetoothDeviceSize > 0) {
			builder.setItems(mBTEntries,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							mCondition1 = btEntries[item];
							setConditionSummary(RULE_BLUETOOTH);
						}
					});
		} else {
			// With no bonded devices, only a message and an OK button are shown, and the condition
			// is left unchanged.
			builder.setMessage(getString(R.string.no_bluetooth));
			builder.setPositiveButton(getString(R.string.ok_button),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});
		}
		builder.show();
	}
	
	/**
	 * "Any" stores the *_ANY_* sentinel; the other choice lists the saved networks.
	 */
	private void showWifiConditionDialog() {
		final CharSequence[] items = { getString(R.string.any_wifi),
				getString(R.string.specific_wifi)};
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.wifi_pref);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				if (item == 0) {
					mCondition1 = "*_ANY_*";
					setConditionSummary(RULE_WIFI);
				} else {
					showWifiSelectionDialog();
				}
			}
		});
		builder.show();
	}
	
	/**
	 * Lists the SSIDs of the configured networks, and the chosen SSID becomes the condition.
	 */
	private void showWifiSelectionDialog() {
		WifiManager myWM = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		List<WifiConfiguration> myWifiConfigList = myWM
				.getConfiguredNetworks();
		// no list is returned while wifi is off
		if (myWifiConfigList == null) {
			// An empty list makes the code below show the no-wifi message rather than a list.
			myWifiConfigList = new ArrayList<WifiConfiguration>();
		}
		
		int wifiConfigSize = myWifiConfigList.size();
		
		String[] mWifiEntries = new String[wifiConfigSize];
		int counter = 0;
		if (wifiConfigSize > 0) {
			WifiConfiguration myWifiConfig;
			Iterator<WifiConfiguration> itr;
			itr = myWifiConfigList.iterator();
			// Fills the array in iterator order, with the first entry read before the loop.
			myWifiConfig = itr.next();
			mWifiEntries[counter] = myWifiConfig.SSID;
			while (itr.hasNext()) {
				counter++;
				
				myWifiConfig = itr.next();
				mWifiEntries[counter] = myWifiConfig.SSID;
			}
		}

		final String[] wifiEntries = mWifiEntries;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.wifi_pref);
		if (wifiConfigSize > 0) {
			builder.setItems(mWifiEntries,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							mCondition1 = wifiEntries[item];
							setConditionSummary(RULE_WIFI);
						}
					});
		} else {
			builder.setMessage(getString(R.string.no_wifi));
			builder.setPositiveButton(getString(R.string.ok_button),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});
		}
		builder.show();
	}
	
	/**
	 * Both choices start picker activities whose results arrive in onActivityResult.
	 */
	private void showLocationConditionDialog() {
		final CharSequence[] items = {getString(R.string.map),
				getString(R.string.cell_id)};
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.location_title);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				if (item == 0) {
					showMap();
				} else {
					showCellId();
				}
			}
		});
		builder.show();
	}
	
	/**
	 * Called with the picker's NO_CALENDAR flag; when calendars were chosen, the user is then
	 * asked for a keyword.
	 */
	private void updateCalendarResult(boolean bEmpty) {
		if (bEmpty) {//select none
			// clear calendar rule
			Toast.makeText(getApplicationContext(),
					getString(R.string.no_calendar_selected), 0).show();
			// The sentinel is cleared to an empty condition by setConditionSummary just below,
			// which also leaves the summary blank.
			mCondition1 = "*_EMPTY_*";
			setConditionSummary(mRuleType);
		} else {
			getKeywordDialog();
		}
	}
	
	/**
	 * Asks for an event keyword, prefilled with the current condition and limited to 32
	 * characters; an empty keyword is shown as "any event".
	 */
	private void getKeywordDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		InputFilter[] fArray = new InputFilter[1];
		fArray[0] = new InputFilter.LengthFilter(LABEL_MAX_LENGTH);
		
		final EditText input = new EditText(this);
		input.setText(mCondition1);
		input.setFilters(fArray);
		input.setSelection(mCondition1.length());
		builder.setTitle(getString(R.string.calendar_keyword));
		builder.setView(input);
		builder.setPositiveButton(R.string.ok_button,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						mCondition1 = input.getText().toString();
						setConditionSummary(mRuleType);
					}
				});
		builder.setNegativeButton(R.string.cancel_button,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
					}
				});
		builder.show();
	}
	
	/**
	 * Turns mCondition1 into display text for the given type, and normalises or parses it for some
	 * types along the way.
	 */
	private void setConditionSummary(int ruleType) {
		String condition;
		if (ruleType == RULE_BATTERY) {
			// get mMinBat and mMaxBat
			int index = mCondition1.indexOf("% - ");
			if (index > 0) {
				mMinBat = mCondition1.substring(0, index);
				mMaxBat = mCondition1.substring(index + 4,
						mCondition1.length() - 1);
			}
			condition = mCondition1;
		} else if (ruleType == RULE_WIFI) {
			// A condition equal to the localised "any" text is rewritten to the *_ANY_* sentinel;
			// any other value is treated as a network name.
			if (mCondition1.equals(getString(R.string.any_wifi))) {
				condition = getString(R.string.any_wifi);
				mCondition1 = "*_ANY_*";
			} else if (mCondition1.equals("*_ANY_*")) {
				condition = getString(R.string.any_wifi);
			} else {
				condition = getString(R.string.wifi_condition_connected_to)
						+ " " + mCondition1;
			}
			
		} else if (ruleType == RULE_BLUETOOTH) {
			if (mCondition1.equals(getString(R.string.any_bluetooth))) {
				condition = getString(R.string.any_bluetooth);
				mCondition1 = "*_ANY_*";
			} else if (mCondition1.equals("*_ANY_*")) {
				condition = getString(R.string.any_bluetooth);
			} else
			if (mCondition1.equals("*_ON_*")) {
				condition = getString(R.string.bluetooth_condition_on);
			} else {
				condition = getString(R.string.bluetooth_condition_connected_to)
						+ " '" + mCondition1 + "'";
			}
		}else if (ruleType == RULE_CALENDAR) {
			// An empty keyword shows "any event", and *_EMPTY_* is reset to an empty condition
			// with a blank summary.
			if (mCondition1.equals("")) {
				condition = getString(R.string.any_event);
			} else if (mCondition1.equals("*_EMPTY_*")) {
				condition = "";
				mCondition1 = "";
			} else {
				condition = getString(R.string.calendar_condition) + " '"
						+ mCondition1 + "'";
			}
		} else if (ruleType == RULE_LOCATION) {
			// Drops the prefix up to the first colon and counts the "|" separators;
			// "cell_id:a|b|c|d" has three, the last at position 13, so the summary is "a|b|c...",
			// while two or fewer show the whole text after the prefix.
			int index = 0, commaIndex = 0, tempIndex = 0, occurence = 0;
			if (mCondition1.contains(":")) {
				index = mCondition1.indexOf(":")+1;
			}
			// find the last "|"
			while (tempIndex < mCondition1.length()) {
				tempIndex = mCondition1.indexOf("|",tempIndex);
				if (tempIndex<0) {
					break;
				}
				commaIndex = tempIndex;
				tempIndex++;
				occurence++;
			}
			// if there are more than two "|" then cut off at the last one
			if (occurence > 2) {
				condition = mCondition1.substring(index, commaIndex)+"...";
			} else {
				condition = mCondition1.substring(index);
			}
		} 
		else {
			condition = mCondition1;
		}
		setSummary(mRuleConditionView, condition);
	}
	
	/**
	 * Removes the rule row, then every calendar row that queryCalendarByRule returns for that rule
	 * id.
	 */
	private void deleteCalendarRule(int id) {
		
		db.deleteRule(id);
		
		Cursor c = db.queryCalendarByRule(id, false);
		
		if (c != null) {
			
			if (c.moveToFirst()) {
				do {
					int cal_row_id = c.getInt(c.getColumnIndex("_id"));
					db.deleteCalendar(cal_row_id);
				} while (c.moveToNext());
			}
			c.close();
		}
	}

	/**
	 * Only after Done: a new rule is inserted, while an existing rule, or a calendar rule that was
	 * already inserted, is updated by mId.
	 */
	protected void onPause() {
		super.onPause();
		
		if (bSave) {
			// save current rule
			// NOTE: bSave == true only if click done button
			if (mIsNew && !mCreateCalRule) {
				db.insertRule(mLabel, mProfileName,
						mRuleType, mCondition1, mCondition2, mStatus, mNextProfileName, mOrder, 1, false, "", "");
			} else {
				db.updateRule(mId, mLabel, mProfileName,
						mRuleType, mCondition1, mCondition2, mStatus, mNextProfileName, mOrder, 2, false, "", "");
			}
		}
		
	}
	/**
	 * Drops the view and string references and closes the database opened in onCreate.
	 */
	protected void onDestroy() {
		// release references and close database
		mRuleEnableView=null;
		mRuleProfileView=null;
		mRuleTypeView=null;
		mRuleConditionView=null;
		mRuleLabelView=null;
		mRuleNextProfileView=null;
		mDialog=null;
		mMinBattery=null;
		mMaxBattery=null;
		mProfileName=null;
		mLabel=null;
		mCondition1=null;
		mCondition2=null;
		mNextProfileName=null;
		if (db!=null) {
			db.close();
			db=null;
		}
		
		super.onDestroy();
	}
	
}
