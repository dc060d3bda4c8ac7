/*
 * Edits one scenario: its enabled flag, profile, label, next profile and up to three visible
 * condition rows taken from the schedulers and rules tables, which are tied to the scenario by
 * label. onCreate reads the intent extras (a profile name for a new scenario, a numeric id for an
 * existing one), loads the stored row through DbAdapter and fills the rows. Child screens opened
 * from a condition row report back through onActivityResult, which redraws the list. Leaving by
 * back or the home arrow checks the label and condition count, inserts a new scenario, settles
 * condition rows by their ok_save value and returns the id, after which onPause writes the
 * scenario row. The cancel menu item undoes staged condition changes and finishes without setting
 * a result.
 */
package com.zennolin.ProfileScheduler;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class ScenarioSettingsActivity extends android.support.v7.app.AppCompatActivity {

	private final String logTag = "ScenarioSettings";

	private View enableView, conditionView;
	/**
	 * Package-private, unlike the views above, so other classes in the package can read and change
	 * them.
	 */
	View profileView, labelView, nextProfileView;
	/**
	 * Three fixed slots; refreshConditionList fills them with saved scheduler rows first, then
	 * saved rule rows.
	 */
	View[] conditionRowViews;
	private View divider1, divider2, divider3;

	/**
	 * saved becomes true only when onBackPressed passes its checks, and the cancel item clears it;
	 * onPause writes the scenario only while it is true.
	 */
	private boolean newScenario, saved = false;

	boolean enabled = true;
	/**
	 * Working copies of the scenario's fields, shown in the summary rows and written by
	 * insertScenario and updateScenario.
	 */
	String profile, nextProfile = "", label;

	/**
	 * Modes for countConditions; any other value counts rules only.
	 */
	static int MODE_ALL = 0, MODE_SCHEDULERS = 1;

	DbAdapter db;
	
	/**
	 * rowOrder stays -1 only until onCreate: a new scenario takes the current scenario row count,
	 * and an existing one its stored row_order or, when that is -1, its own id.
	 */
	private int scenarioId, rowOrder = -1;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.scenario_setting_layout);

		// Capture our views from layout
		enableView = findViewById(R.id.rule_enable);
		profileView = findViewById(R.id.rule_profile);
		conditionView = findViewById(R.id.rule_condition);
		labelView = findViewById(R.id.rule_label);
		nextProfileView = findViewById(R.id.next_profile);

		conditionRowViews = new View[3];
		conditionRowViews[0] = findViewById(R.id.rule_condition1);
		conditionRowViews[1] = findViewById(R.id.rule_condition2);
		conditionRowViews[2] = findViewById(R.id.rule_condition3);

		divider1 = findViewById(R.id.condition_divider1);
		divider2 = findViewById(R.id.condition_divider2);
		divider3 = findViewById(R.id.condition_divider3);

		ImageView minus1 = (ImageView) conditionRowViews[0].findViewById(R.id.minus_icon);
		ImageView minus2 = (ImageView) conditionRowViews[1].findViewById(R.id.minus_icon);
		ImageView minus3 = (ImageView) conditionRowViews[2].findViewById(R.id.minus_icon);

		ImageView plus1 = (ImageView) findViewById(R.id.icon_image);

		db = new DbAdapter(this);
		try {
			// An SQLException from open is caught and ignored, and onCreate goes on to query.
			db.open();
		} catch (SQLException e) {}

		// Get the Intent that starts this activity and extract the index of the
		// list item
		Intent intent = getIntent();

		String scenarioStringId = intent.getStringExtra("identifier");
		// A missing isNew extra defaults to true, so an intent without it is handled as a new
		// scenario whose identifier is a profile name.
		newScenario = intent.getBooleanExtra("isNew", true);
		label = intent.getStringExtra("name");

		if (newScenario) {

			// For a new scenario the identifier extra carries the profile name, not an id;
			// scenarioId stays 0 until onBackPressed inserts the row.
			profile = scenarioStringId;
			nextProfile = getString(R.string.normal);
			// The row count becomes the new scenario's order, e.g. with 4 scenario rows it gets 4.
			rowOrder = db.countRows("scenario");

		} else {

			// An existing scenario's identifier must parse as an int; it is kept for the update in
			// onPause and the stored-label lookup on cancel.
			scenarioId = Integer.parseInt(scenarioStringId);

			Cursor cursor = db.queryScenarioById(Integer.parseInt(scenarioStringId));
			
			if (null != cursor) {

				if (cursor.moveToFirst()) {

					rowOrder = cursor.getInt(cursor.getColumnIndex("row_order"));
					profile = cursor.getString(cursor.getColumnIndex("profile"));
					enabled = cursor.getInt(cursor.getColumnIndex("status")) != 0;
					label = cursor.getString(cursor.getColumnIndex("scenario_label"));
					nextProfile = cursor.getString(cursor.getColumnIndex("next_profile"));

					// An empty stored next profile is replaced by the normal string, so a later
					// update in onPause stores that string rather than an empty one.
					if (nextProfile.equals(""))
						nextProfile = getString(R.string.normal);

					if (rowOrder ==  -1)
						rowOrder = scenarioId;

				}

				cursor.close();

			}
			
		}

		applyTitles();

		RowUtils.setChecked(enableView, enabled);
		RowUtils.setSummary(profileView, profile);
		RowUtils.setSummary(labelView, label);
		RowUtils.setSummary(nextProfileView, nextProfile);

		// Must run after label is set, because conditions are found by label.
		refreshConditionList();
		Log.d(logTag, "after set list adapter");

		plus1.setOnClickListener(new AddConditionClickListener(this));
		minus1.setOnClickListener(new SaveFirstRowClickListener(this));
		minus2.setOnClickListener(new SaveSecondRowClickListener(this));
		minus3.setOnClickListener(new SaveThirdRowClickListener(this));

		enableView.setOnClickListener(new PickerResultClickListener(this));
		profileView.setOnClickListener(new FirstActionClickListener(this));
		labelView.setOnClickListener(new SecondActionClickListener(this));
		nextProfileView.setOnClickListener(new ThirdActionClickListener(this));

		// Condition rows carry the id and type id written by fillConditionRow, which
		// openRuleSettings reads back from the clicked row.
		conditionRowViews[0].setOnClickListener(new ConditionToggleClickListener(this));
		conditionRowViews[1].setOnClickListener(new ExpandToggleClickListener(this));
		conditionRowViews[2].setOnClickListener(new CollapseToggleClickListener(this));

		final android.support.v7.app.ActionBar ab = getSupportActionBar();
		ab.setTitle(R.string.rule);
		ab.setHomeButtonEnabled(true);
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setHomeAsUpIndicator(R.drawable.ic_arrow_back);

	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.cancel_menu, menu);
		return true;
	}

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean r = true;

		switch (item.getItemId()) {

			case android.R.id.home:

				// The home arrow goes through onBackPressed, so it is held back by the same label
				// and condition checks.
				onBackPressed();
				break;

			case R.id.menu_cancel:
	
				// Clearing saved keeps onPause from writing the scenario after finish.
				saved = false;

				if (newScenario) {
	
					// A new scenario has no stored row yet, so every scheduler and rule row under
					// its label is deleted regardless of ok_save.
					db.deleteSchedulerByLabel(label);
					db.deleteRuleByLabel(label);
	
				} else {
	
					// For an existing scenario, rows with ok_save 1 are deleted and the label's
					// remaining rows are passed ok_save 2, mirroring onBackPressed, which deletes
					// rows with ok_save 0 instead.
					db.deleteByColumns("schedulers", "label", label, "ok_save", 1);
					db.deleteByColumns("rules", "label", label, "ok_save", 1);
					db.updateIntByColumn("schedulers", "label", label, "ok_save", 2);
					db.updateIntByColumn("rules", "label", label, "ok_save", 2);

					// A rename has already moved the rows to the new label; they go back to the
					// stored scenario's label.
					String storedLabel = db.getScenarioLabel(scenarioId);
					// Both rename calls match rows by the label field, which still holds the
					// edited name; if the label was never changed, the stored label is simply
					// written over itself.
					renameRules(storedLabel);
					renameSchedulers(storedLabel);
	
				}
	
				// finish without setResult leaves the caller's result as RESULT_CANCELED.
				finish();
				break;

			default:
				r = super.onOptionsItemSelected(item);
				break;

		}

		return r;

	}

	
	@Override
	public void onBackPressed() {

		// Checks run in order: a non-empty label, then at least one saved condition of either
		// kind; failing either shows a toast and keeps the screen open.
		if (label.equals("")) {

			Toast.makeText(this, getString(R.string.rule_empty_dialog_msg), Toast.LENGTH_LONG).show();

		} else {

			if (countConditions(MODE_ALL, label) == 0) {

				Toast.makeText(this, getString(R.string.condition_blank), Toast.LENGTH_LONG).show();

			} else {

				// A new scenario is stored now so that its id goes back with the result; onPause
				// then updates that row.
				if (newScenario) {
					scenarioId = db.insertScenario(label, profile, enabled, nextProfile, rowOrder);
					newScenario = false;
				}

				// Result extras: the id from the insert or the intent, the label and the enabled
				// flag.
				Intent intent = new Intent();
				intent.putExtra("scenario_id", scenarioId);
				intent.putExtra("scenario_label", label);
				intent.putExtra("scenario_status", enabled);

				setResult(RESULT_OK, intent);

				saved = true;

				// Commit step: condition rows with ok_save 0 are deleted and the label's remaining
				// rows are passed ok_save 2; the cancel item does the same with 1.
				db.deleteByColumns("schedulers", "label", label, "ok_save", 0);
				db.deleteByColumns("rules", "label", label, "ok_save", 0);
				db.updateIntByColumn("schedulers", "label", label, "ok_save", 2);
				db.updateIntByColumn("rules", "label", label, "ok_save", 2);

				SharedPreferences sp = getSharedPreferences("ACTIVE_PROFILE", MODE_PRIVATE);
				SharedPreferences.Editor ed = sp.edit();

				// cancel_scheduler is set false only when the scenario is enabled and has at least
				// one saved scheduler; otherwise the editor is applied with no change.
				if (countConditions(MODE_SCHEDULERS, label) > 0 && enabled)
					ed.putBoolean("cancel_scheduler", false);

				ed.apply();

				// super.onBackPressed finishes the activity, so onPause follows and writes the
				// scenario now that saved is true.
				super.onBackPressed();

			}

		}

	}

	
	/**
	 * Lists the names from the profiles table with the current profile pre-checked; the index
	 * comes from a linear scan, e.g. profile Work in [Home, Work, Night] gives 1, and an absent
	 * profile leaves the index at list.length.
	 */
	final void showProfileDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		String[] list = db.getColumnValues("profiles", "name");

		int selected = 0;

		for (String aList : list) {

			if (aList.equals(profile))
				break;

			selected++;

		}

		builder.setSingleChoiceItems(list, selected, new ScenarioSelectClickListener(this, list));

		builder.setTitle(getString(R.string.profile));
		builder.setPositiveButton(R.string.ok, new ScenarioSelectConfirmClickListener(this));
		builder.setNegativeButton(R.string.cancel, new ScenarioSelectCancelClickListener(this));
		builder.show();

	}

	
	/**
	 * Builds the rename dialog from editname_dialog with the current label as text, a 32-character
	 * limit and sentence capitalisation; the typed text reaches NewScenarioNameClickListener
	 * through the EditText passed to it.
	 */
	final void showLabelDialog() {

		LayoutInflater editNameInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View editNameLayout = editNameInflater.inflate(R.layout.editname_dialog, (ViewGroup) findViewById(R.id.layout_editname));

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setView(editNameLayout);

		EditText editName = (EditText) editNameLayout.findViewById(R.id.text_name);

		InputFilter[] fArray = new InputFilter[1];
		fArray[0] = new InputFilter.LengthFilter(32);

		editName.setFilters(fArray);

		editName.setText(label);
		editName.setFilters(fArray);
		// Places the cursor after the existing label.
		editName.setSelection(label.length());
		editName.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

		builder.setTitle(getString(R.string.rule_name));
		builder.setPositiveButton(R.string.ok, new NewScenarioNameClickListener(this, editName));
		builder.setNegativeButton(R.string.cancel, new NewScenarioCancelClickListener(this));
		builder.show();

	}

	
	/**
	 * Offers the names returned by getProfileNames, given the last-manual-trigger and
	 * previous-profile strings, with nextProfile pre-checked by the same linear scan as
	 * showProfileDialog.
	 */
	final void showNextProfileDialog() {

		AlertDialog.Builder b = new AlertDialog.Builder(this);

		String[] profileList = {getString(R.string.last_manual_trigger), getString(R.string.previous_profile)};
		String[] csgArray = db.getProfileNames(profileList);

		int selected = 0;

		for (String aCsgArray : csgArray) {

			if (aCsgArray.equals(nextProfile))
				break;

			selected++;

		}

		b.setSingleChoiceItems(csgArray, selected, new SecondSelectClickListener(this, csgArray));

		b.setTitle(getString(R.string.profile));
		b.setPositiveButton(R.string.ok, new SecondSelectConfirmClickListener(this));
		b.setNegativeButton(R.string.cancel, new SecondSelectCancelClickListener(this));
		b.show();

	}

	
	/**
	 * Opens the editor for a clicked condition row from the id and type id that fillConditionRow
	 * stored in its hidden text views: a type above 0 opens RuleSettingsActivity, and 0, which
	 * every scheduler row carries, opens SchedulerSettingsActivity. Request code 0 makes
	 * onActivityResult redraw the list after a RESULT_OK return.
	 */
	void openRuleSettings(View caller) {

		TextView id = (TextView) caller.findViewById(R.id.text_id);
		TextView ruleTypeId = (TextView) caller.findViewById(R.id.text_ruletype_id);

		int isType = Integer.parseInt((String) ruleTypeId.getText());

		Intent intentRuleSettings;

		if (isType > 0) {

			intentRuleSettings = new Intent(this, RuleSettingsActivity.class);

		} else {

			intentRuleSettings = new Intent(this, SchedulerSettingsActivity.class);

		}

		intentRuleSettings.putExtra("identifier", id.getText());
		intentRuleSettings.putExtra("rule_type", isType);
		intentRuleSettings.putExtra("isNew", false);
		intentRuleSettings.putExtra("name", label);

		startActivityForResult(intentRuleSettings, 0);

	}

	
	/**
	 * Counts saved rows whose label column equals value through countSavedByColumn, e.g. 1
	 * scheduler and 2 rules give 3 for MODE_ALL, 1 for MODE_SCHEDULERS and 2 for any other mode.
	 */
	int countConditions(int mode, String value) {

		int count;

		int schedulerCounts = db.countSavedByColumn("schedulers", "label", value);
		int ruleCounts = db.countSavedByColumn("rules", "label", value);

		if (mode == MODE_ALL)
			count = schedulerCounts + ruleCounts;
		else if (mode == MODE_SCHEDULERS)
			count = schedulerCounts;
		else
			count = ruleCounts;

		return count;

	}

	
	final boolean hasRuleOfType(int type, String value) {
		// True when at least one saved rules row under this label has the given rule_type.
		return db.countSavedByColumnAndInt("rules", "label", value, "rule_type", type) > 0;
	}

	
	/**
	 * Builds one ChoiceItem per ruleListArray entry: position i gets icon ruleIcons[i] and a
	 * colour cycling through altProfileColors, e.g. with 4 colours position 5 gets colour 1.
	 * ruleIcons needs at least as many entries as the array, and no item starts checked.
	 */
	final void showConditionPicker() {

		String[] ruleListFull = getResources().getStringArray(R.array.ruleListArray);

		ArrayList<ChoiceItem> ruleList = new ArrayList<>();

		int ruleListLength = ruleListFull.length;

		ProfileItemAdapter pia = new ProfileItemAdapter(this, R.layout.dialog_listview_item_row, ruleList);

		for (int i = 0; i < ruleListLength; i++)
			ruleList.add(new ChoiceItem(FeatureFlags.altProfileColors[i % FeatureFlags.altProfileColors.length], FeatureFlags.ruleIcons[i], ruleListFull[i]));

		AlertDialog.Builder printDialog = new AlertDialog.Builder(ScenarioSettingsActivity.this);
		printDialog.setTitle(R.string.rule_condition);
		printDialog.setSingleChoiceItems(pia, -1, new AddItemDialogClickListener(this));
		printDialog.show();

	}

	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only request code 0 with RESULT_OK, as sent through openRuleSettings, redraws the
		// conditions; a cancelled child leaves the rows as they were.
		if (resultCode == RESULT_OK) {

			switch (requestCode) {

				case 0:
					refreshConditionList();
					break;

			}
		}
	}
	
	
	/**
	 * Sets the label column of every rules row that still carries the current label to newLabel,
	 * one update per _id. Rows are matched on the label field, so this must run while label still
	 * holds the old name; label itself is left unchanged.
	 */
	void renameRules(String newLabel) {

		Cursor cursor = db.queryByColumn("rules", "label", label);

		if (null != cursor) {

			if (cursor.moveToFirst()) {

				do {

					int id = cursor.getInt(cursor.getColumnIndex("_id"));

					db.updateStringById("rules", id, "label", newLabel);

				} while (cursor.moveToNext());

			}

			cursor.close();

		}

	}

	
	/**
	 * Same as renameRules, for the schedulers table.
	 */
	void renameSchedulers(String newLabel) {

		Cursor cursor = db.queryByColumn("schedulers", "label", label);

		if (null != cursor) {

			if (cursor.moveToFirst()) {

				do {

					int id = cursor.getInt(cursor.getColumnIndex("_id"));
					db.updateStringById("schedulers", id, "label", newLabel);

				} while (cursor.moveToNext());

			}

			cursor.close();

		}

	}

	
	/**
	 * Redraws the three condition slots. Visibility follows the MODE_ALL count: 0 hides all, 1 or
	 * 2 show that many, and 3 or more show all three. Saved scheduler rows then fill slots from
	 * index 0, and saved rule rows continue after them.
	 */
	final void refreshConditionList() {

		int conditionCount = countConditions(MODE_ALL, label);

		if (conditionCount == 0) {

			conditionRowViews[0].setVisibility(View.GONE);
			divider1.setVisibility(View.GONE);

			conditionRowViews[1].setVisibility(View.GONE);
			divider2.setVisibility(View.GONE);

			conditionRowViews[2].setVisibility(View.GONE);
			divider3.setVisibility(View.GONE);

		} else if (conditionCount == 1) {

			conditionRowViews[0].setVisibility(View.VISIBLE);
			divider1.setVisibility(View.VISIBLE);

			conditionRowViews[1].setVisibility(View.GONE);
			divider2.setVisibility(View.GONE);

			conditionRowViews[2].setVisibility(View.GONE);
			divider3.setVisibility(View.GONE);

		} else if (conditionCount == 2)	{

			conditionRowViews[0].setVisibility(View.VISIBLE);
			divider1.setVisibility(View.VISIBLE);

			conditionRowViews[1].setVisibility(View.VISIBLE);
			divider2.setVisibility(View.VISIBLE);

			conditionRowViews[2].setVisibility(View.GONE);
			divider3.setVisibility(View.GONE);

		} else {

			conditionRowViews[0].setVisibility(View.VISIBLE);
			divider1.setVisibility(View.VISIBLE);

			conditionRowViews[1].setVisibility(View.VISIBLE);
			divider2.setVisibility(View.VISIBLE);

			conditionRowViews[2].setVisibility(View.VISIBLE);
			divider3.setVisibility(View.VISIBLE);

		}

		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		// is24 defaults to true when the preference is unset.
		boolean is24 = sharedPrefs.getBoolean("twentyFourHrPref", true);

		// Location display values are read once for all rows; missing keys give an empty accuracy
		// string, 0.0 accuracy, both providers off and cell id -1.
		SharedPreferences sp = getSharedPreferences("RULE_PREF", MODE_PRIVATE);
		String accuracyDisplay = sp.getString("accuracy", "");
		float f_accuracy = sp.getFloat("f_accuracy", 0.0f);
		boolean gpsEnable = sp.getBoolean("gpsEnable", false);
		boolean networkEnable = sp.getBoolean("networkEnable", false);
		long cellId = sp.getLong("cell_id", -1);

		String[] repeatArray = getResources().getStringArray(R.array.entries_repeat_short);
		String[] ruleListFull = getResources().getStringArray(R.array.ruleListArray);

		int index = 0;

		Cursor cursor1 = db.querySavedByColumn("schedulers", "label", label);

		if (null != cursor1) {

			try {

				if (cursor1.moveToFirst()) {

					do {

						String id = "" + cursor1.getInt(cursor1.getColumnIndex("_id"));
						String time1Str = cursor1.getString(cursor1.getColumnIndex("start_time"));
						String time2Str = cursor1.getString(cursor1.getColumnIndex("end_time"));
						boolean notLogic = cursor1.getInt(cursor1.getColumnIndex("not_logic")) == 1;

						// An empty end time is shown as midnight and also written back to the row,
						// so the stored value changes on first display.
						if (time2Str.equals("")) {

							time2Str = "00:00";
							db.updateSchedulerField(cursor1.getInt(cursor1.getColumnIndex("_id")), "end_time","00:00");

						}

						boolean b1 = cursor1.getInt(cursor1.getColumnIndex("monday")) == 1;
						boolean b2 = cursor1.getInt(cursor1.getColumnIndex("tuesday")) == 1;
						boolean b3 = cursor1.getInt(cursor1.getColumnIndex("wednesday")) == 1;
						boolean b4 = cursor1.getInt(cursor1.getColumnIndex("thursday")) == 1;
						boolean b5 = cursor1.getInt(cursor1.getColumnIndex("friday")) == 1;
						boolean b6 = cursor1.getInt(cursor1.getColumnIndex("saturday")) == 1;
						boolean b7 = cursor1.getInt(cursor1.getColumnIndex("sunday")) == 1;

						String subLabel;

						// With no day set the row reads no_repeat; otherwise buildRepeatText gets
						// the seven flags, Monday first.
						if (b1 || b2 || b3 || b4 || b5 || b6 || b7)
							subLabel = SchedulerSettingsActivity.buildRepeatText(repeatArray, b1, b2, b3, b4, b5, b6, b7);
						else
							subLabel = getString(R.string.no_repeat);

						String rTime = ProfileUtils.formatTimeRange(time1Str, time2Str, is24);

						// A set not_logic flag shows as an x prefix on the time text.
						if (notLogic)
							rTime = "x " + rTime;

						// Scheduler rows put the time range in the type slot and the repeat text
						// in the condition slot, with type id 0.
						fillConditionRow(conditionRowViews[index], id, rTime, subLabel, "" + 0);

						index++;

					} while (cursor1.moveToNext());

				}

			} catch (Exception e) {
				// Any exception in the loop is printed and stops filling the remaining scheduler
				// rows; finally still closes the cursor.
				e.printStackTrace();
			} finally {
				cursor1.close();
			}

		}

		Cursor cursor2 = db.querySavedByColumn("rules", "label", label);

		if (null != cursor2) {

			try {

				if (cursor2.moveToFirst()) {

					do {

						String id = "" + cursor2.getInt(cursor2.getColumnIndex("_id"));
						String cond1 = cursor2.getString(cursor2.getColumnIndex("rule_condition1"));
						String cond2 = cursor2.getString(cursor2.getColumnIndex("rule_condition2"));
						int ruleType = cursor2.getInt(cursor2.getColumnIndex("rule_type"));
						boolean notLogic = cursor2.getInt(cursor2.getColumnIndex("not_logic")) == 1;

						// rule_type indexes ruleListArray directly for the heading, so it must lie
						// within that array.
						String subLabel = ruleListFull[ruleType];

						// location condition
						if (ruleType == 8) {

							Log.d("DEBUG", "CONDITION:" + cond1);

							// A value with neither a dot nor location_coordinate is handled as a
							// name list: the text after the first colon goes to joinLimited with a
							// limit of 3, and the stored cell id is appended in parentheses when
							// it is not -1.
							if (!(cond1.contains(".") || cond1.contains("location_coordinate"))) {

								if (!cond1.equals("")) {

									int start = 0;

									if (cond1.contains(":"))
										start = cond1.indexOf(":") + 1;

									String wifi = cond1.substring(start);

									wifi = ProfileUtils.joinLimited(wifi, "|", 3);

									cond1 = wifi;

									if (cellId != -1)
										cond1 = cond1 + " (" + cellId + ")";

								}

							} else {

								// Coordinates are the text after the first colon, split at the
								// first comma; a missing comma, a comma at index 0 or a parse
								// failure leaves 0.0 for any value not parsed. With a dot as
								// decimal separator, 48.137154,11.575382 shows as 48.1372,11.5754.
								double lat = 0.0, lng = 0.0;

								int start = 0;

								if (cond1.contains(":"))
									start = cond1.indexOf(":") + 1;

								String locationString = cond1.substring(start);
								String locationDisplay;

								try {

									int nCommaIndex = locationString.indexOf(",");

									if (nCommaIndex > 0) {

										lat = Double.parseDouble(locationString.substring(0, nCommaIndex));
										lng = Double.parseDouble(locationString.substring(nCommaIndex + 1, locationString.length()));

									}

								} catch (Exception e) {
									e.printStackTrace();
								}

								DecimalFormat df = new DecimalFormat("0.0000");
								locationDisplay = df.format(lat) + "," + df.format(lng);

								// A non-empty radius gets a km suffix.
								if (!cond2.equals(""))
									cond2 = cond2 + "km";

								// Accuracy is shown only when RULE_PREF holds an accuracy string.
								// GPS shows 100.0 for threshold 0, or else updateIntervals at the
								// gpsThresholdPref index. Network clamps f_accuracy to 150–1200,
								// e.g. 2000 shows 1200.0 and 90 shows 150.0, while in-range values
								// show the stored string.
								if (!accuracyDisplay.equals("")) {

									String accuracy_display;

									if (gpsEnable) {

										int sp_location = Integer.parseInt(sharedPrefs.getString("gpsThresholdPref", "0"));

										if (sp_location == 0)
											accuracy_display = String.valueOf(100.0f);
										else
											accuracy_display = String.valueOf(FeatureFlags.updateIntervals[sp_location]);

									} else if (networkEnable) {

										if (f_accuracy > 1200)
											accuracy_display = String.valueOf(1200.0f);
										else if (f_accuracy < 150)
											accuracy_display = String.valueOf(150.0f);
										else
											accuracy_display = accuracyDisplay;

									} else
										accuracy_display = accuracyDisplay;

									cond1 = locationDisplay + " | " + cond2 + " (" + accuracy_display + "m)";

								} else
									cond1 = locationDisplay;

							}

						// calendar condition
						} else if (ruleType == 5) {

							// An empty title means any event; cond2 holds start and end epoch
							// milliseconds separated by a comma, shown as a range plus the start's
							// medium date.
							if (cond1.equals(""))
								cond1 = getString(R.string.any_event);

							if (!cond2.equals("")) {

								String rTime = "", dateStr = "";

								int nCommaIndex = cond2.indexOf(",");

								if (nCommaIndex > 0) {

									long time1 = Long.parseLong(cond2.substring(0, nCommaIndex));
									long time2 = Long.parseLong(cond2.substring(nCommaIndex + 1, cond2.length()));

									Calendar calStart = Calendar.getInstance();
									Calendar calStop = Calendar.getInstance();

									calStart.setTimeInMillis(time1);
									calStop.setTimeInMillis(time2);

									rTime = ProfileUtils.formatDateRange(calStart.getTime(), calStop.getTime(), is24);
									dateStr = DateFormat.getDateInstance(DateFormat.MEDIUM).format(calStart.getTime());

								}

								// Without a comma past index 0, the range and date stay empty but
								// the separators remain.
								cond1 = "\'" + cond1 + "\'" + " | " + rTime + " | " + dateStr;

							} else
								cond1 = "\'" + cond1 + "\'";

						// wifi condition
						} else if (ruleType == 7) {

							// The *_ANY_* and *_ON_* tokens map to fixed texts; any other value is
							// shown as a network name.
							if (cond1.equals("*_ANY_*"))
								cond1 = getString(R.string.any_wifi);
							else if (cond1.equals("*_ON_*"))
								cond1 = getString(R.string.state_on);
							else
								cond1 = getString(R.string.wifi_condition_connected_to) + " " + cond1;

						// bluetooth condition
						} else if (ruleType == 6) {

							// Same mapping as for wifi, but a device name is shown in quotes.
							if (cond1.equals("*_ANY_*"))
								cond1 = getString(R.string.any_bluetooth);
							else if (cond1.equals("*_ON_*"))
								cond1 = getString(R.string.state_on);
							else
								cond1 = getString(R.string.bluetooth_condition_connected_to) + " \'" + cond1 + "\'";

						// orientation condition
						} else if (ruleType == 10) {

							// Any value other than flat_up shows face down.
							if (cond1.equals("flat_up"))
								cond1 = getString(R.string.orientation_flat_up);
							else
								cond1 = getString(R.string.orientation_flat_down);

						// screen state condition
						} else if (ruleType == 12) {

							// Only 1 shows screen on; any other value shows off.
							if (cond1.equals("1"))
								cond1 = getString(R.string.screen_on);
							else
								cond1 = getString(R.string.screen_off);

						// on for / repeat every condition
						} else if (ruleType == 11) {

							// Both conditions are indexes into the on_for_name and
							// repeat_every_name arrays; a non-numeric or out-of-range value
							// throws, and the catch below prints it and ends the rule loop.
							String[] berReadable = getResources().getStringArray(R.array.on_for_name);
							String[] registeredPoints = getResources().getStringArray(R.array.repeat_every_name);
							int berValue = Integer.parseInt(cond1);
							int registeredPointsValue = Integer.parseInt(cond2);
							cond1 = getString(R.string.on_for) + " " + berReadable[berValue] + " | " + getString(R.string.repeat_every) + " " + registeredPoints[registeredPointsValue];

						}

						if (notLogic)
							cond1 = "x " + cond1;

						// Rule rows put the rule name in the type slot and the formatted condition
						// in the condition slot; index continues from the scheduler rows, e.g.
						// after 2 schedulers the first rule goes to slot 2.
						fillConditionRow(conditionRowViews[index], id, subLabel, cond1, "" + ruleType);

						index++;

					} while (cursor2.moveToNext());

				}

			} catch (Exception e) {
				// As with schedulers, an exception stops the remaining rule rows and the cursor is
				// still closed.
				e.printStackTrace();
			} finally {
				cursor2.close();
			}
		}
	}

	
	// set condition row elements by id
	public void fillConditionRow(View row, String id, String type, String condition, String ruleTypeId) {

		((TextView) row.findViewById(R.id.text_id)).setText(id);
		((TextView) row.findViewById(R.id.text_type)).setText(type);
		((TextView) row.findViewById(R.id.text_condition)).setText(condition);
		((TextView) row.findViewById(R.id.text_ruletype_id)).setText(ruleTypeId);

	}

	
	/**
	 * Sets only the fixed titles of the five setting rows; onCreate sets the summaries.
	 */
	private void applyTitles() {
		
		RowUtils.setTitle(enableView, R.string.rule_enable);
		RowUtils.setTitle(profileView, R.string.profile);
		RowUtils.setTitle(conditionView, R.string.rule_conditions);
		RowUtils.setTitle(labelView, R.string.rule_name);
		RowUtils.setTitle(nextProfileView, R.string.rule_next_profile);
		
	}


	@Override
    protected void onPause() {

        super.onPause();

		// This runs only after onBackPressed passed validation, which has already inserted a new
		// scenario, so the row is updated by its id.
		if (saved) {

			// saved is set only in onBackPressed, so pauses for dialogs or child screens write
			// nothing.
			db.updateScenario(scenarioId, label, profile, enabled, nextProfile, rowOrder);

		}

    }

	
    @Override
    protected void onDestroy() {

		// Releases view and string references and closes the database adapter opened in onCreate.
		enableView = null;
		profileView = null;
		conditionView = null;
		labelView = null;
		nextProfileView = null;

		profile = null;
		label = null;
		nextProfile = null;

		if (null != db) {

			db.close();
			db = null;

		}

		super.onDestroy();

    }

}
