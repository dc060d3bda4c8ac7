/*
 * Shows a list of stored profiles and switches the chosen one on, either plainly or for a limited
 * time. loadProfiles reads the profiles table and the ACTIVE_PROFILE preferences, marking the
 * active row with an icon for its mode. A timed choice goes through showTimerDialog, then
 * optionally the custom duration or end-time pickers, into activateWithDuration, which turns the
 * choice into milliseconds for applyProfile. applyProfile writes the new mode back to
 * ACTIVE_PROFILE, hands the profile to RuleProfileUpdater and closes the activity.
 */
package com.zennolin.ProfileScheduler;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class ProfileDialogActivity extends ListActivity implements SimpleAdapter.ViewBinder {
	String endTimeText = "";
	boolean use24Hour;
	private ListView listView;
	private DbAdapter dbAdapter;
	/**
	 * Index picked in the timer dialog; activateWithDuration treats timerDurations.length and
	 * length + 1 as the two extra entries after the fixed durations.
	 */
	int selectedIndex;
	int selectType;
	private int accentColor;
	/**
	 * Milliseconds chosen in the custom timer picker, built by setTimerDuration.
	 */
	private int timerDuration = 0;
	private SimpleAdapter adapter;
	private ArrayList<Map<String, Object>> profileItems;
	private String profileName;
	private String currentProfileName;
	private int profileMode; // 0 = idle, 1 = timer, 2 = lock
	private TimePickerDialog.OnTimeSetListener timeSetListener = new TimeSetListener(this);
	private TimePicker.OnTimeChangedListener timeChangedListener = new TimeChangedListener(this);
	private TimePicker.OnTimeChangedListener noOpTimeChangedListener = new NoOpTimeChangedListener(this);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.profile_dialog);

		SharedPreferences activeProfilePref = getSharedPreferences("ACTIVE_PROFILE", MODE_PRIVATE);
		// profileMode must be read before loadProfiles, which uses it to pick the active row's
		// status icon.
		profileMode = activeProfilePref.getInt("profile_mode", 0);
		profileItems = new ArrayList<>();
		dbAdapter = new DbAdapter(this);
		try {
			dbAdapter.open();
		} catch (SQLException e) {
		}
		use24Hour = prefs.getBoolean("twentyFourHrPref", true);
		listView = (ListView) findViewById(android.R.id.list);
		TextView dialogTitle = (TextView) findViewById(R.id.dialog_title);

		selectType = getIntent().getIntExtra("select_type", 0);
		// The adapter wraps profileItems directly, so loadProfiles refills that list and calls
		// notifyDataSetChanged rather than creating a new adapter.
		adapter = new SimpleAdapter(
				this, profileItems, R.layout.profile_crowview,
				new String[]{"profile_icon", "profile", "status_icon"}, new int[]{R.id.profile_icon, R.id.text1, R.id.profile_status_icon});
		adapter.setViewBinder(this);
		setListAdapter(adapter);
		loadProfiles();
		dialogTitle.setOnClickListener(new OpenMainClickListener(this));
		listView.setOnItemClickListener(new ProfileItemClickListener(this));
		accentColor = getResources().getColor(R.color.colorAccent);
	}

	/**
	 * Cancels any running timer before starting a new one, so only one timer is live at a time.
	 * The stored mode is 1 for a timer, 2 for a lock, and 0 otherwise, matching the status icons
	 * in loadProfiles.
	 */
	void applyProfile(String profileName, int millis, boolean isLocked) {
		RuleProfileUpdater updater = new RuleProfileUpdater(this);
		ProfileTimer profileTimer = new ProfileTimer(this);
		if (profileTimer.isRunning()) {
			profileTimer.cancelTimer();
		}
		int mode = 0;
		boolean relockDevice = true;
		if (millis > 0) {
			Calendar triggerAt = profileTimer.offsetNow(millis);
			// The timer is given the profileName field set by showTimerDialog, together with the
			// profile that was active before the switch.
			profileTimer.startTimer(triggerAt.getTimeInMillis(), endTimeText, this.profileName, currentProfileName);
			// A timed profile passes relockDevice as false; the lock and plain cases pass true.
			relockDevice = false;
			mode = 1;
		} else if (isLocked) {
			mode = 2;
		}
		SharedPreferences.Editor activeProfilePrefsEditor = getSharedPreferences("ACTIVE_PROFILE", MODE_PRIVATE).edit();
		activeProfilePrefsEditor.putInt("profile_mode", mode);
		activeProfilePrefsEditor.apply();
		if (isLocked) {
			updater.activateProfile(profileName, "", getString(R.string.locked_status), -1, "", relockDevice, true);
		} else if (profileTimer.isRunning()) {
			// When an end time was picked, it is shown in brackets after the timer status, e.g.
			// "[18:30]"; a timer from a fixed or custom duration shows no time.
			if (endTimeText.equals("")) {
				updater.activateProfile(
						profileName, "", getString(R.string.timer), -1, "", relockDevice, true);
			} else {
				updater.activateProfile(
						profileName,
						"",
						getString(R.string.timer),
						-1,
						"[" + endTimeText + "]",
						relockDevice,
						true);
			}
		} else {
			updater.activateProfile(profileName, "", "", -1, "", relockDevice, true);
		}
		finish();
	}

	private void loadProfiles() {
		SharedPreferences activeProfilePref = getSharedPreferences("ACTIVE_PROFILE", MODE_PRIVATE);
		String activeProfileName = activeProfilePref.getString("name", "");
		Cursor cursor = dbAdapter.queryTable("profiles", true);
		profileItems.clear();
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					Map<String, Object> currentMap = new HashMap<>();
					String currentProfileName = cursor.getString(cursor.getColumnIndex("name"));
					int currentProfileColor = cursor.getInt(cursor.getColumnIndex("color"));
					if (currentProfileColor == -1) {
						int currentProfileId = cursor.getInt(cursor.getColumnIndex("_id"));
						// A stored color of -1 means none was chosen, so one is taken from the
						// palette by id. For example, id 7 with a 5-color palette gives index 2.
						currentProfileColor = FeatureFlags.profileColors[currentProfileId % FeatureFlags.profileColors.length];
					}
					// The icon column holds an index into FeatureFlags.listIcons, not a resource
					// id.
					int iconId = FeatureFlags.listIcons[cursor.getInt(cursor.getColumnIndex("icon"))];
					// Passed as one IntPair so setViewValue's ImageButton branch can set both the
					// icon and the background color from a single value.
					IntPair profileIconResourceId = new IntPair(currentProfileColor, iconId);
					int statusIcon;
					// The row is matched by name, so only a row whose name equals the stored
					// active name gets a mode icon; every other row gets a transparent one.
					if (currentProfileName.equals(activeProfileName)) {
						if (profileMode == 2) {
							statusIcon = R.drawable.ic_menu_lock;
						} else if (profileMode == 1) {
							statusIcon = R.drawable.ic_menu_timer;
						} else {
							statusIcon = R.drawable.ic_radio_button_checked;
						}
					} else {
						statusIcon = R.drawable.transparent;
					}
					currentMap.put("profile_icon", profileIconResourceId);
					currentMap.put("profile", currentProfileName);
					currentMap.put("status_icon", statusIcon);
					profileItems.add(currentMap);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		adapter.notifyDataSetChanged();
		if (!FeatureFlags.isDebug) {
			showPaidVersionDialog();
		}
	}

	/**
	 * Stores the target profile and the currently active one for later use by applyProfile. The
	 * dialog opens with the first duration entry preselected.
	 */
	protected void showTimerDialog(String profileName) {
		this.profileName = profileName;
		SharedPreferences activeProfilePref = getSharedPreferences("ACTIVE_PROFILE", MODE_PRIVATE);
		currentProfileName = activeProfilePref.getString("name", "");
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setSingleChoiceItems(R.array.entries_timer, 0, new ChoiceClickListener(this));
		builder.setTitle(getString(R.string.timer_dialog_title));
		builder.show();
	}

	final void activateWithDuration() {
		int millis;
		// For example, a timerDurations entry of 900 seconds gives 900,000 ms, while the custom
		// entry uses timerDuration unchanged.
		if (selectedIndex == FeatureFlags.timerDurations.length) {
			millis = timerDuration;
		} else if (selectedIndex == FeatureFlags.timerDurations.length + 1) {
			// endTimeText is "HH:mm", or "hh:mm AM/PM" from ProfileUtils.formatTime: hour from
			// characters 0-1, minute from characters 3-4.
			int hourOfDay = ProfileUtils.hourOfDay(endTimeText);
			int minute = Integer.parseInt(endTimeText.substring(3, 5));
			Calendar calNow = Calendar.getInstance();
			Calendar calEnd = Calendar.getInstance();
			calEnd.set(Calendar.HOUR_OF_DAY, hourOfDay);
			calEnd.set(Calendar.MINUTE, minute);
			calEnd.set(Calendar.SECOND, 0);
			calEnd.set(Calendar.MILLISECOND, 0);
			// An end time already passed today is moved to tomorrow. At 22:00 with an end of
			// 06:30, the target becomes the next day and millis is 30,600,000 (8.5 hours).
			if (calNow.after(calEnd)) {
				calEnd.add(Calendar.DAY_OF_YEAR, 1);
			}
			millis = (int) (calEnd.getTimeInMillis() - calNow.getTimeInMillis());
		} else {
			millis = FeatureFlags.timerDurations[selectedIndex] * 1000;
		}
		// A zero result, such as an untouched custom picker, closes the dialog without switching
		// the profile.
		if (millis > 0) {
			applyProfile(profileName, millis, false);
		}
		finish();
	}

	void setTimerDuration(TimePicker tp, int hour, int minute) {
		// Hours from 1 to 12 are kept but capped at 11; any other hour becomes 0. For example, 2 h
		// 30 min gives 2*3,600,000 + 30*60,000 = 9,000,000 ms.
		if (hour > 0 && hour <= 12) {
			if (hour >= 11) {
				hour = 11;
			}
		} else {
			hour = 0;
		}
		timerDuration = hour * 3600000 + minute * 60000;
		Log.d("DEBUG", "Duration:" + String.valueOf(timerDuration));
		// The no-op listener is swapped in so that setCurrentHour's own change isn't reported to
		// timeChangedListener; the real listener is restored right after.
		tp.setOnTimeChangedListener(noOpTimeChangedListener);
		tp.setCurrentHour(hour);
		tp.setOnTimeChangedListener(timeChangedListener);
	}

	final void showEndTimePicker() {
		Calendar now = Calendar.getInstance();
		int nowHour = now.get(Calendar.HOUR_OF_DAY);
		int nowMinute = now.get(Calendar.MINUTE);
		// Starts at the current time and uses the 24-hour format from the twentyFourHrPref
		// setting, which defaults to true.
		TimePickerDialog tpd = new TimePickerDialog(this, timeSetListener, nowHour, nowMinute, use24Hour);
		tpd.setTitle(getString(R.string.scheduler_end_time));
		tpd.show();
	}

	public void showCustomTimerDialog() {
		// Reset so that a duration left over from an earlier picker cannot be applied.
		timerDuration = 0;
		LayoutInflater factory = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View customTimerPickerView = factory.inflate(R.layout.timerpicker_dialog, (ViewGroup) findViewById(R.id.layout_timerpicker));
		TimePicker tp = (TimePicker) customTimerPickerView.findViewById(R.id.timerpicker);
		// Blocking descendant focus stops typing into the picker's fields, so values only change
		// through the picker's own controls and its change listener.
		tp.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		// Used as a duration, so the 24-hour view starts at 0:00 and shows no AM/PM.
		tp.setIs24HourView(true);
		tp.setCurrentMinute(0);
		tp.setCurrentHour(0);
		tp.setOnTimeChangedListener(timeChangedListener);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(customTimerPickerView);
		builder.setTitle(getString(R.string.custom_timer_dialog_title));
		builder.setPositiveButton(getString(R.string.set_button), new ActionClickListener(this));
		builder.setNegativeButton(getString(R.string.cancel), new FinishClickListener2(this));
		builder.show();
	}

	public void showPaidVersionDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.app_name));
		builder.setMessage(R.string.paid_version_only_msg);
		builder.setCancelable(true)
				.setPositiveButton(getString(R.string.buy), new BuyClickListener(this))
				.setNegativeButton(getString(R.string.no_thanks), new CloseClickListener(this));
		builder.show();
	}

	@Override
	public boolean setViewValue(View view, Object data, String textRepresentation) {
		boolean returnVal = false;
		if (view instanceof ImageView & data instanceof Bitmap) {
			((ImageView) view).setImageResource((Integer) data);
			returnVal = true;
		} else if (view instanceof ImageButton & data instanceof IntPair) {
			ImageButton iv = (ImageButton) view;
			IntPair x = (IntPair) data;
			iv.setImageResource(x.first);
			iv.setBackgroundColor(x.second);
			iv.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
			iv.setFocusableInTouchMode(false);
			iv.setFocusable(false);
			iv.setClickable(false);
			returnVal = true;
		} else if (view instanceof ImageView & data instanceof Integer) {
			ImageView iv = (ImageView) view;
			iv.setImageResource((Integer) data);
			// Status icons are tinted with the accent color read in onCreate.
			iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
			returnVal = true;
		}
		return returnVal;
	}

	@Override
	protected void onDestroy() {
		// Drops the list and adapter and closes the database opened in onCreate before the
		// superclass teardown.
		adapter = null;
		if (profileItems != null) {
			profileItems.clear();
			profileItems = null;
		}
		if (dbAdapter != null) {
			dbAdapter.close();
			dbAdapter = null;
		}
		super.onDestroy();
	}
}
