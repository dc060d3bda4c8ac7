/*
 * Edits one scheduler. onCreate either fills in defaults for a new entry (the current time as
 * start, 00:00 as end, the normal profile as next) or loads an existing row using the id in the
 * "identifier" extra. It then shows these values in setting rows, and clicking a row opens a time
 * picker, the repeat-day dialog or the not-logic toggle. Listener objects built with this activity
 * work on its fields. Edits are written in onPause only after onBackPressed has set saved: new
 * entries are inserted and existing ones are updated by schedulerId.
 */
package com.zennolin.ProfileScheduler;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import java.util.Calendar;

public class SchedulerSettingsActivity extends android.support.v7.app.AppCompatActivity {

  private DbAdapter database; // database variable
  SharedPreferences preferences; // preferences
  private boolean isNew; // check if new scheduler
  private String profile; // profile name
  private String nextProfile = ""; // next profile name
  /**
   * Only onBackPressed sets this to true, and the cancel item clears it. While it is false,
   * onPause writes nothing, so edits made before any other pause stay in memory only.
   */
  private boolean saved = false; // whether changes are stored on pause

  /**
   * Working copy of the seven repeat flags in Monday-to-Sunday order. showRepeatDialog refills it
   * from the repeatX fields each time and passes it to the multi-choice dialog.
   */
  boolean[] repeatDays = { false, false, false, false, false, false, false };
  /**
   * Indexed 0 for Monday through 6 for Sunday, the order buildRepeatText relies on.
   */
  String[] shortRepeatNames;
  private String label;
  /**
   * Kept as "HH:MM" in 24-hour form whatever the display setting. The picker methods parse
   * characters 0-1 as hours and 3-4 as minutes.
   */
  String startTime = "";
  String endTime = "";
  String repeatSummary = "";
  private int schedulerId;
  /**
   * -1 means no order is known yet. onCreate replaces it with the row count for a new scheduler,
   * or with the id when a stored row still has -1.
   */
  private int rowOrder = -1;
  private boolean enabled = true;

  boolean repeatMonday = false;
  boolean repeatTuesday = false;
  boolean repeatWednesday = false;
  boolean repeatThursday = false;
  boolean repeatFriday = false;
  boolean repeatSaturday = false;
  boolean repeatSunday = false;
  /**
   * Read as true only when the stored not_logic value is exactly 1.
   */
  boolean notLogic = false;

  View startTimeView, endTimeView, repeatView;
  private View notLogicView;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    preferences = PreferenceManager.getDefaultSharedPreferences(this);
    setContentView(R.layout.scheduler_setting_layout);

    startTimeView = findViewById(R.id.scheduler_start_time);
    endTimeView = findViewById(R.id.scheduler_end_time);
    repeatView = findViewById(R.id.scheduler_repeat);
    notLogicView = findViewById(R.id.not_logic);
    shortRepeatNames = getResources().getStringArray(R.array.entries_repeat_short);

    preferences = PreferenceManager.getDefaultSharedPreferences(this);

    database = new DbAdapter(this);

    try {
      database.open(); // open database connection for querying
    } catch (SQLException ex) {
      ;
    }

    // get the scheduler id and whether it is new from the intent
    Intent i = getIntent();
    // The id arrives as a string and is parsed only in the existing-scheduler branch.
    String name = i.getStringExtra("identifier");
    // If the extra is missing, isNew defaults to true, so an intent without it creates a new
    // scheduler.
    isNew = i.getBooleanExtra("isNew", true);
    label = i.getStringExtra("name");

    Cursor row;
    int hour, minute;
    String start = "", end = "";
    // The 24-hour preference defaults to true. It changes only the text shown in the rows, never
    // the stored startTime and endTime strings.
    boolean use24hr = preferences.getBoolean("twentyFourHrPref", true);

    if (isNew) { // setup new scheduler
      profile = "";
      repeatSummary = "";

      Calendar c = Calendar.getInstance();
      hour = c.get(Calendar.HOUR_OF_DAY);
      minute = c.get(Calendar.MINUTE);

      // For example, 9:05 becomes "09:05", the fixed-width form that showStartTimePicker parses.
      startTime = ProfileUtils.twoDigits(hour) + ":" +
          ProfileUtils.twoDigits(minute);
      endTime = "00:00";
      Log.d("DEBUG", "after start end time");

      if (use24hr) {
        start = startTime;
        end = endTime;
      } else {
        start = ProfileUtils.formatTime(hour, minute);
        end = ProfileUtils.formatTime(0, 0); // default time is 00:00
      }
      nextProfile = getString(R.string.normal);
      // A new scheduler takes the current number of rows in the schedulers table as its order.
      rowOrder = database.countRows("schedulers");
    } else { // load the existing scheduler
      schedulerId = Integer.parseInt(name);
      row = database.querySchedulerById(Integer.parseInt(name));

      if (row != null) {
        if (row.moveToFirst()) {
          rowOrder = row.getInt(row.getColumnIndex("row_order"));
          profile = row.getString(row.getColumnIndex("profile"));
          // Any nonzero status counts as enabled.
          enabled = row.getInt(row.getColumnIndex("status")) != 0;
          // fetch start time, end time, and repeat days from the database and
          // format them for display
          startTime = row.getString(row.getColumnIndex("start_time"));
          endTime = row.getString(row.getColumnIndex("end_time"));

          // row order not set, fall back to the id
          if (rowOrder == -1) {
            rowOrder = schedulerId;
          }

          // An empty end time would break the substring parse in showEndTimePicker, so it falls
          // back to 00:00.
          if (endTime.equals("")) { // if no end time set, default to 00:00
            endTime = "00:00";
          }

          if (use24hr) {
            start = startTime;
            end = endTime;
          } else {
            start = ProfileUtils.formatTimeString(startTime);
            end = ProfileUtils.formatTimeString(endTime);
          }

          // fetch repeat days
          repeatMonday = row.getInt(row.getColumnIndex("monday")) != 0;
          repeatTuesday = row.getInt(row.getColumnIndex("tuesday")) != 0;
          repeatWednesday = row.getInt(row.getColumnIndex("wednesday")) != 0;
          repeatThursday = row.getInt(row.getColumnIndex("thursday")) != 0;
          repeatFriday = row.getInt(row.getColumnIndex("friday")) != 0;
          repeatSaturday = row.getInt(row.getColumnIndex("saturday")) != 0;
          repeatSunday = row.getInt(row.getColumnIndex("sunday")) != 0;

          // When no day is set, the summary stays empty, and the repeat row shows the no_repeat
          // text below instead.
          if (!repeatMonday && !repeatTuesday && !repeatWednesday && !repeatThursday && !repeatFriday
              && !repeatSaturday && !repeatSunday) {
            repeatSummary = "";
          } else {
            repeatSummary = buildRepeatText(shortRepeatNames,
                repeatMonday,
                repeatTuesday,
                repeatWednesday,
                repeatThursday,
                repeatFriday,
                repeatSaturday,
                repeatSunday);
          }

          label = row.getString(row.getColumnIndex("label"));
          nextProfile = row.getString(row.getColumnIndex("next_profile"));
          // An empty stored next profile is shown and saved as the normal profile string.
          if (nextProfile.equals("")) {
            nextProfile = this.getString(R.string.normal);
          }
          notLogic = row.getInt(row.getColumnIndex("not_logic")) == 1;
        }

        // The cursor is closed whether or not a row was found. If none was found, the fields keep
        // their initial values.
        row.close(); // close cursor
      }
    }

    setHintLabels();
    RowUtils.setRowValue(startTimeView, start);
    RowUtils.setRowValue(endTimeView, end);
    if (this.repeatSummary.equals("")) {
      RowUtils.setRowEmptyText(repeatView, R.string.no_repeat);
    } else {
      RowUtils.setRowValue(repeatView, this.repeatSummary);
    }
    RowUtils.setRowChecked(notLogicView, this.notLogic);

    Log.d("DEBUG", "before time dialog");
    // A new scheduler opens the start-time picker straight away, seeded with the current time.
    if (isNew) {
      showStartTimePicker(); // show time picker dialogs
    }

    // Each listener gets this activity so it can read and change the fields that onPause later
    // stores.
    startTimeView.setOnClickListener(new SettingsFirstButtonListener(this));
    endTimeView.setOnClickListener(new SettingsSecondButtonListener(this));
    repeatView.setOnClickListener(new SettingsThirdButtonListener(this));
    notLogicView.setOnClickListener(new SettingsViewSelectListener(this));

    // set up the action bar
    android.support.v7.app.ActionBar actionBar = this.getSupportActionBar();
    actionBar.setTitle(R.string.scheduler);
    actionBar.setHomeButtonEnabled(true);
    actionBar.setDisplayHomeAsUpEnabled(true);
    actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back);
  }

  /**
   * Init options menu.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.cancel_menu, menu);
    return true;
  }

  /**
   * Handles what happens when an item from the option menu is selected.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    switch (item.getItemId()) {
      case R.id.menu_cancel:
        // Clearing saved before finish makes onPause skip the database write, so cancel discards
        // all edits.
        saved = false;
        finish();
        handled = true;
        break;
      case android.R.id.home:
        // The home arrow goes through onBackPressed, so it saves and sets the result just like the
        // back key.
        this.onBackPressed();
        handled = true;
        break;
      default:
        handled = super.onOptionsItemSelected(item);
    }
    return handled;
  }

  /**
   * Sets an OK result and marks the changes to be stored on exit.
   */
  @Override
  public void onBackPressed() {
    // saved must be true before super.onBackPressed finishes the activity, because the pause that
    // follows is where the write happens.
    this.setResult(Activity.RESULT_OK, new Intent());
    saved = true;
    super.onBackPressed();
  }

  /**
   * start time picker dialog
   */
  final void showStartTimePicker() {
    boolean use24hr = preferences.getBoolean("twentyFourHrPref", true);
    // For example, "07:45" gives hour 7 and minute 45. Any string not in HH:MM layout makes this
    // parse fail.
    int hour = Integer.parseInt(startTime.substring(0, 2));
    int minute = Integer.parseInt(startTime.substring(3, 5));
    new TimePickerDialog(this, startTimeListener, hour, minute, use24hr)
        .show();
  }

  /**
   * end time picker dialog
   */
  final void showEndTimePicker() {
    boolean use24hr = preferences.getBoolean("twentyFourHrPref", true);
    // Parses the same way as the start picker. onCreate guarantees the value is at least "00:00"
    // when the stored end time is empty.
    int hour = Integer.parseInt(endTime.substring(0, 2));
    int minute = Integer.parseInt(endTime.substring(3, 5));
    new TimePickerDialog(this, endTimeListener, hour, minute, use24hr).show();
  }

  /**
   * Created when the activity is constructed, with this activity passed in, so they exist before
   * onCreate can show a picker.
   */
  private TimePickerDialog.OnTimeSetListener startTimeListener = new StartTimeSetListener(this);

  private TimePickerDialog.OnTimeSetListener endTimeListener = new EndTimeSetListener(this);

  /**
   * Displays a dialog for caller to set repeating days for the scheduler.
   */
  final void showRepeatDialog() {

    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    String[] repeatNames = getResources().getStringArray(R.array.entries_repeat);

    // The dialog is refreshed from the fields each time it opens, so it shows the last stored
    // days. The order must match the entries_repeat array.
    repeatDays[0] = repeatMonday;
    repeatDays[1] = repeatTuesday;
    repeatDays[2] = repeatWednesday;
    repeatDays[3] = repeatThursday;
    repeatDays[4] = repeatFriday;
    repeatDays[5] = repeatSaturday;
    repeatDays[6] = repeatSunday;
    builder.setMultiChoiceItems(repeatNames, repeatDays, new RepeatDayChoiceListener(this));

    builder.setTitle(getString(R.string.scheduler_settings_title));
    builder.setPositiveButton(R.string.ok, new RepeatDayConfirmListener(this));
    builder.setNegativeButton(R.string.cancel, new RepeatDayCancelListener(this));
    builder.show();
  }

  /**
   * Sets the titles of the setting rows.
   */
  private void setHintLabels() {
    RowUtils.setRowTitle(startTimeView, R.string.scheduler_start_time);
    RowUtils.setRowTitle(endTimeView, R.string.scheduler_end_time);
    RowUtils.setRowTitle(repeatView, R.string.scheduler_repeat);
    RowUtils.setRowTitle(notLogicView, R.string.not_logic);
  }

  /**
   * helper implementation to convert repeat checkboxes to string
   * 
   * @return string representing repeat days
   */
  public static String buildRepeatText(String[] repeatNames, boolean monday, boolean tuesday,
      boolean wednesday, boolean thursday, boolean friday, boolean saturday, boolean sunday) {
    // A separator follows a day only when that day and at least one later day are both set. For
    // example, Monday, Wednesday and Sunday give names[0] + ", " + names[2] + ", " + names[6]. A
    // single day gets no comma, and all false gives an empty string.
    String repeatText = ""
        + (monday ? repeatNames[0] : "")
        + ((monday && tuesday || monday && wednesday || monday && thursday || monday && friday || monday
            && saturday || monday && sunday) ? ", " : "")
        + (tuesday ? repeatNames[1] : "")
        + ((tuesday && wednesday || tuesday && thursday || tuesday && friday || tuesday && saturday || tuesday
            && sunday) ? ", " : "")
        + (wednesday ? repeatNames[2] : "")
        + ((wednesday && thursday || wednesday && friday
            || wednesday && saturday || wednesday && sunday) ? ", " : "")
        + (thursday ? repeatNames[3] : "")
        + ((thursday && friday || thursday && saturday || thursday && sunday) ? ", " : "")
        + (friday ? repeatNames[4] : "")
        + ((friday && saturday || friday && sunday) ? ", " : "")
        + (saturday ? repeatNames[5] : "") + ((saturday && sunday) ? ", " : "")
        + (sunday ? repeatNames[6] : "");

    return repeatText;
  }

  @Override
  protected void onPause() {
    super.onPause();

    if (saved) {
      // store scheduler values based on new or existing
      if (isNew) {
        // Inserts and updates pass the same fields; they differ only in the id argument and the
        // literal 1 or 2 after rowOrder.
        database.insertScheduler(label, profile, startTime, endTime, enabled, repeatMonday,
            repeatTuesday, repeatWednesday, repeatThursday, repeatFriday, repeatSaturday,
            repeatSunday, nextProfile, rowOrder, 1, notLogic);
      } else {
        database.updateScheduler(schedulerId, label, profile, startTime, endTime, enabled,
            repeatMonday, repeatTuesday, repeatWednesday, repeatThursday, repeatFriday,
            repeatSaturday, repeatSunday, nextProfile, rowOrder, 2, notLogic);
      }
    }
  }

  @Override
  protected void onDestroy() {
    // After closing, database is set to null so the close happens only once.
    if (database != null) {
      database.close(); // close database
      database = null;
    }
    super.onDestroy();
  }
}
