/*
 * Edits one scheduler entry on an Android settings screen and saves it through DbAdapter. onCreate
 * reads the "identifier" and "isNew" intent extras. It then either fills in defaults or loads the
 * stored row, shows each value as a row summary, and wires each row to a numbered dialog.
 * onCreateDialog builds those dialogs, and their buttons write the user's choices back into the
 * instance fields and summaries. The Done button sets bSave and finishes; onPause then inserts or
 * updates the row only when bSave is true. onDestroy closes the database opened in onCreate.
 */
package com.zennolin.ProfileScheduler;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TimePicker;

import java.util.Calendar;

public class SchedulerSettings extends MySettings {
    // Setting dialogs will have incrementing id's starting from 0
    static final int DIALOG_SELECT_PROFILE = 0;
    /**
     * These ids go to showDialog in the click listeners and are matched by the switch in
     * onCreateDialog, so each value must stay distinct.
     */
    static final int DIALOG_START_TIME = 1;
    static final int DIALOG_END_TIME = 2;
    static final int DIALOG_REPEAT = 3;
    static final int DIALOG_LABEL = 4;
    static final int DIALOG_SELECT_NEXT_PROFILE = 5;

    /**
     * Applied as a LengthFilter on the label EditText, so typed or pasted text beyond 18
     * characters is cut off before it reaches mLabel.
     */
    static final int LABEL_MAX_LENGTH = 18;
    
    /**
     * Only the Done button sets this to true, and onPause reads it, so leaving the screen any
     * other way writes nothing to the database.
     */
    private boolean bSave = false;
    private SharedPreferences prefs;
    /**
     * Holds the AlertDialog most recently built by onCreateDialog. The default case sets it to
     * null, so an unknown dialog id returns null.
     */
    private Dialog mDialog;

    private View mSchedulerEnableView;
    private View mSchedulerProfileView;
    private View mSchedulerStartTimeView;
    private View mSchedulerEndTimeView;
    private View mSchedulerRepeatView;
    private View mSchedulerLabelView;
    private View mSchedulerNextProfileView;
    
    /**
     * Working copy of the day flags, Monday at index 0 through Sunday at index 6, matching the
     * order of the repeat entries. The multi-choice dialog edits this array, and only its OK
     * button copies it into mMon..mSun.
     */
    boolean mClickedDialogEntryIndices[] = new boolean[7]; // days of week
    
    private int mId;
    /**
     * -1 means no order is known yet. New entries replace it with the row count, and loaded rows
     * that still hold -1 fall back to mId.
     */
    private int mOrder = -1;
    private String mProfileName;
    private String mLabel;
    private boolean mStatus = true;
    private String mRepeat;
    /**
     * Start and end times are kept as zero-padded 24-hour "HH:mm" strings, whatever the display
     * setting. onCreateDialog reads the hour from characters 0-2 and the minute from 3-5, so
     * "07:05" gives hour 7 and minute 5; any other shape breaks the time pickers.
     */
    private String mStartTime = "";
    private String mEndTime = "";
    /**
     * An empty next_profile value from the database is replaced with the R.string.normal text when
     * the row is loaded.
     */
    private String mNextProfileName = "";
    private boolean mIsNew;
    
    private boolean mMon = false;
    private boolean mTue = false;
    private boolean mWed = false;
    private boolean mThu = false;
    private boolean mFri = false;
    private boolean mSat = false;
    private boolean mSun = false;
    /**
     * Short day names indexed Monday 0 to Sunday 6, used by getRepeatSummary to build the Repeat
     * row summary.
     */
    private String[] mRepeatItems;

    /**
     * Stores the picked time in 24-hour form, so 9:05 pm becomes "21:05". Only the summary text
     * switches to 12-hour form, so the saved value does not depend on the display preference.
     */
    private TimePickerDialog.OnTimeSetListener mStartTimeSetListener =
        new TimePickerDialog.OnTimeSetListener() {
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                mStartTime = ProfileValues.pad(hourOfDay) + ":" + ProfileValues.pad(minute);
                
                // The preference is read at callback time, so the summary follows the current
                // setting even if it changed after the screen opened.
                boolean b24HourFormat = prefs.getBoolean("twentyFourHrPref", true);
                String time = mStartTime;
                if (!b24HourFormat)
                    time = ProfileValues.get12HourFormat(hourOfDay, minute);
                setSummary(mSchedulerStartTimeView, time);
            }
        };

    /**
     * Mirrors the start-time listener for the end time: 24-hour storage, with optional 12-hour
     * display in the summary only.
     */
    private TimePickerDialog.OnTimeSetListener mEndTimeSetListener =
        new TimePickerDialog.OnTimeSetListener() {
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                mEndTime = ProfileValues.pad(hourOfDay) + ":" + ProfileValues.pad(minute);

                boolean b24HourFormat = prefs.getBoolean("twentyFourHrPref", true);
                String time = mEndTime;
                if (!b24HourFormat)
                    time = ProfileValues.get12HourFormat(hourOfDay, minute);
                setSummary(mSchedulerEndTimeView, time);
            }
        };

    /**
     * Opened in onCreate and closed in onDestroy; the dialog lists and the save in onPause rely on
     * it being open in between.
     */
    private DbAdapter db;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Sensor-driven rotation is allowed only when orientationPref is true; otherwise,
        // including when the key is absent, the screen is locked to portrait.
        if (prefs.getBoolean("orientationPref", false))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.scheduler_setting_layout);

        Button doneButton = (Button) findViewById(R.id.doneButton);
        Button cancelButton = (Button) findViewById(R.id.cancelButton);
        mSchedulerEnableView = findViewById(R.id.scheduler_enable);
        mSchedulerProfileView = findViewById(R.id.scheduler_profile);
        mSchedulerStartTimeView = findViewById(R.id.scheduler_start_time);
        mSchedulerEndTimeView = findViewById(R.id.scheduler_end_time);
        mSchedulerRepeatView = findViewById(R.id.scheduler_repeat);
        mSchedulerLabelView = findViewById(R.id.scheduler_label);
        mRepeatItems = getResources().getStringArray(R.array.entries_repeat_short);
        mSchedulerNextProfileView = findViewById(R.id.next_profile);
        
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        db = new DbAdapter(this);
        try {
            db.open();
        } catch (SQLException e) {
            // do nothing
        }
        
        // Get profile/scheduler details
        Intent myIntent = getIntent();
        // For a new entry this holds the profile name; for an existing one it holds the scheduler
        // id as a decimal string. parseInt throws NumberFormatException if that string is not
        // numeric.
        String identifier = myIntent.getStringExtra("identifier");
        // A missing extra defaults to true, so the screen then treats the entry as new.
        mIsNew =  myIntent.getBooleanExtra("isNew", true);
        
        String start = "";
        String end = "";
        boolean b24HourFormat = prefs.getBoolean("twentyFourHrPref", true);
        
        if (mIsNew) {
            // init default values
            mProfileName = identifier;
            mLabel = "";
            mRepeat = "";
            // A new entry starts at the current time of day, for example 14:03 gives "14:03", and
            // ends at "00:00".
            Calendar cal = Calendar.getInstance();
            int hour = cal.get(Calendar.HOUR_OF_DAY);
            int min = cal.get(Calendar.MINUTE);
            mStartTime = ProfileValues.pad(hour) + ":" + ProfileValues.pad(min);
            mEndTime = "00:00";
            Log.d("DEBUG", "after start end time");
            if (b24HourFormat) {
                start = mStartTime;
                end = mEndTime;
            } else {
                start = ProfileValues.get12HourFormat(hour, min);
                end = ProfileValues.get12HourFormat(0, 0);
            }
            mNextProfileName = getString(R.string.normal);
            // The count of rows already in the schedulers table becomes the new entry's order;
            // with three rows it is 3.
            mOrder = db.countRows("schedulers");
        } else {
            mId = Integer.parseInt(identifier);

            // Only the first row of the cursor is read. If the cursor is null or empty, the fields
            // keep their initial values.
            Cursor c = db.querySchedulerById(Integer.parseInt(identifier));
            if (c != null) {
                if (c.moveToFirst()) {
                    mOrder = c.getInt(c.getColumnIndex("row_order"));
                    mProfileName = c.getString(c.getColumnIndex("profile"));
                    // Status is stored as an integer, and any nonzero value means enabled.
                    mStatus = c.getInt(c.getColumnIndex("status")) != 0;
                    mStartTime = c.getString(c.getColumnIndex("start_time"));
                    mEndTime = c.getString(c.getColumnIndex("end_time"));
                    
                    // fall back to the id when no row order is stored
                    if (mOrder == -1)
                        mOrder = mId;
                    
                    // treat an empty end time as 00:00
                    if (mEndTime.equals(""))
                        mEndTime = "00:00";
                    if (b24HourFormat) {
                        start = mStartTime;
                        end = mEndTime;
                    } else {
                        // This overload takes the stored "HH:mm" string, while the new-entry
                        // branch calls the overload that takes hour and minute integers.
                        start = ProfileValues.get12HourFormat(mStartTime);
                        end = ProfileValues.get12HourFormat(mEndTime);
                    }
                    mMon = c.getInt(c.getColumnIndex("monday")) != 0;
                    mTue = c.getInt(c.getColumnIndex("tuesday")) != 0;
                    mWed = c.getInt(c.getColumnIndex("wednesday")) != 0;
                    mThu = c.getInt(c.getColumnIndex("thursday")) != 0;
                    mFri = c.getInt(c.getColumnIndex("friday")) != 0;
                    mSat = c.getInt(c.getColumnIndex("saturday")) != 0;
                    mSun = c.getInt(c.getColumnIndex("sunday")) != 0;
                    // With no day selected the repeat summary is empty, the same rule the repeat
                    // dialog's OK button applies.
                    if (!mMon && !mTue && !mWed && !mThu && !mFri && !mSat && !mSun)
                        mRepeat = "";
                    else
                        mRepeat = getRepeatSummary(mRepeatItems, mMon, mTue, mWed, mThu, mFri, mSat, mSun);
                    mLabel = c.getString(c.getColumnIndex("label"));
                    mNextProfileName = c.getString(c.getColumnIndex("next_profile"));
                    if (mNextProfileName.equals(""))
                        mNextProfileName = getString(R.string.normal);
                }
                c.close();
            }
        }
        
        // Titles are set before the summaries so every row shows its label regardless of which
        // branch filled the values.
        setSchedulerSettingsTitles();

        Log.d("DEBUG", "before summary");
        
        setCheckBox(mSchedulerEnableView, mStatus);
        setSummary(mSchedulerProfileView, mProfileName);
        // Summaries receive the display strings built above, while mStartTime and mEndTime keep
        // the 24-hour form that onPause saves.
        setSummary(mSchedulerStartTimeView, start);
        setSummary(mSchedulerEndTimeView, end);
        setSummary(mSchedulerRepeatView, mRepeat);
        setSummary(mSchedulerLabelView, mLabel);
        setSummary(mSchedulerNextProfileView, mNextProfileName);

        Log.d("DEBUG", "before time dialog");
        // Auto set time for new scheduler
        if (mIsNew)
            showDialog(DIALOG_START_TIME);
        
        mSchedulerEnableView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // toggleCheckBox flips the row's check state and returns the new value; keeping it
                // in mStatus is what onPause saves.
                mStatus = toggleCheckBox(v);
            }
        });

        mSchedulerProfileView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDialog(DIALOG_SELECT_PROFILE);
            }
        });

        mSchedulerStartTimeView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDialog(DIALOG_START_TIME);
            }
        });

        mSchedulerEndTimeView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDialog(DIALOG_END_TIME);
            }
        });

        mSchedulerRepeatView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDialog(DIALOG_REPEAT);
            }
        });

        mSchedulerLabelView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDialog(DIALOG_LABEL);
            }
        });

        mSchedulerNextProfileView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDialog(DIALOG_SELECT_NEXT_PROFILE);
            }
        });
        
        // Sets RESULT_OK with an empty intent and marks bSave before finish(). The database write
        // itself happens later, in onPause.
        doneButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent returnIntent = new Intent();
                setResult(RESULT_OK,returnIntent);
                bSave = true;
                finish();
            }
        });

        // No result is set here, and bSave stays false, so onPause skips both insert and update.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                bSave = false;
                finish();
            }
        });
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        
        boolean b24HourFormat = prefs.getBoolean("twentyFourHrPref", true);

        switch (id) {
        case DIALOG_SELECT_PROFILE:
            // Lists every value of the name column in the profiles table, then searches for the
            // current profile to preselect it. If no name matches, the loop ends with itemIndex
            // equal to the list length.
            final String profileNameList[] = db.getColumnValues("profiles", "name");

            int itemIndex = 0;
            for (String v : profileNameList) {
                if (v.equals(mProfileName))
                    break;
                itemIndex++;
            }
            
            builder.setSingleChoiceItems(profileNameList, itemIndex, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    // Tapping an item updates mProfileName and the summary at once. The Cancel
                    // button only closes the dialog, so it does not restore the earlier choice.
                    mProfileName = profileNameList[item]; // persist current selection in instance variable
                    setSummary(mSchedulerProfileView, mProfileName);
                }
            });
            builder.setTitle(getString(R.string.profile));
            builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    setSummary(mSchedulerProfileView, mProfileName);
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.cancel();
                }
            });
            mDialog = builder.create();
            return mDialog;
        case DIALOG_START_TIME:
            // Relies on the fixed "HH:mm" layout of mStartTime; "21:05" gives hour 21 and minute
            // 5, and the picker uses the 24-hour flag read above.
            int hour = Integer.parseInt(mStartTime.substring(0, 2));
            int minute = Integer.parseInt(mStartTime.substring(3, 5));
            return new TimePickerDialog(this, mStartTimeSetListener, hour, minute, b24HourFormat);
        case DIALOG_END_TIME:
            hour = Integer.parseInt(mEndTime.substring(0, 2));
            minute = Integer.parseInt(mEndTime.substring(3, 5));
            return new TimePickerDialog(this, mEndTimeSetListener, hour, minute, b24HourFormat);
        case DIALOG_REPEAT:
            // Long day names whose indices line up with mClickedDialogEntryIndices and with the
            // short names in mRepeatItems.
            CharSequence entries[] = getResources().getStringArray(R.array.entries_repeat);

            // The working array is refreshed from the saved flags each time this dialog is built,
            // so it starts from the last confirmed selection.
            mClickedDialogEntryIndices[0] = mMon;
            mClickedDialogEntryIndices[1] = mTue;
            mClickedDialogEntryIndices[2] = mWed;
            mClickedDialogEntryIndices[3] = mThu;
            mClickedDialogEntryIndices[4] = mFri;
            mClickedDialogEntryIndices[5] = mSat;
            mClickedDialogEntryIndices[6] = mSun;
            
            builder.setMultiChoiceItems(entries, mClickedDialogEntryIndices, new DialogInterface.OnMultiChoiceClickListener() {
                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                    mClickedDialogEntryIndices[which] = isChecked;
                }
            });
            builder.setTitle(getString(R.string.scheduler_settings_title));
            builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Commits the working array to the saved flags and rebuilds the summary.
                    // Cancel skips this, leaving mMon..mSun unchanged.
                    mMon = mClickedDialogEntryIndices[0];
                    mTue = mClickedDialogEntryIndices[1];
                    mWed = mClickedDialogEntryIndices[2];
                    mThu = mClickedDialogEntryIndices[3];
                    mFri = mClickedDialogEntryIndices[4];
                    mSat = mClickedDialogEntryIndices[5];
                    mSun = mClickedDialogEntryIndices[6];

                    if (!mMon && !mTue && !mWed && !mThu && !mFri && !mSat && !mSun)
                        mRepeat = "";
                    else
                        mRepeat = getRepeatSummary(mRepeatItems, mMon, mTue, mWed, mThu, mFri, mSat, mSun);
                    setSummary(mSchedulerRepeatView, mRepeat);
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.cancel();
                }
            });
            mDialog = builder.create();
            return mDialog;
        case DIALOG_LABEL:
            // Set an EditText view to get user input
            InputFilter[] filters = new InputFilter[1];
            filters[0] = new InputFilter.LengthFilter(LABEL_MAX_LENGTH);

            final EditText input = new EditText(this);
            input.setText(mLabel);
            input.setFilters(filters);
            // Places the cursor after the existing label so typing continues at the end rather
            // than at the start.
            input.setSelection(mLabel.length());
            builder.setTitle(getString(R.string.scheduler_label));
            builder.setView(input);
            builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // The label is taken only when OK is pressed; Cancel leaves mLabel and its
                    // summary as they were.
                    mLabel = input.getText().toString();
                    setSummary(mSchedulerLabelView, mLabel);
                }
            });
            builder.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.cancel();
                }
            });
            mDialog = builder.create();
            return mDialog;
        case DIALOG_SELECT_NEXT_PROFILE:
            // Builds the list with getProfileNames, passing a one-element array holding the
            // last-manual-trigger string, then preselects the current next profile using the same
            // search as the profile dialog.
            final String lastProfile[] = {getString(R.string.last_manual_trigger)};
            final String nextProfileNameList[] = db.getProfileNames(lastProfile);

            itemIndex = 0;
            for (String v : nextProfileNameList) {
                if (v.equals(mNextProfileName))
                    break;
                itemIndex++;
            }
            
            builder.setSingleChoiceItems(nextProfileNameList, itemIndex, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    // As in the profile dialog, a tap changes mNextProfileName immediately, so
                    // Cancel keeps whatever was tapped last.
                    mNextProfileName = nextProfileNameList[item]; // persist current selection in instance variable
                    setSummary(mSchedulerNextProfileView, mNextProfileName);
                }
            });
            builder.setTitle(getString(R.string.profile));
            builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    setSummary(mSchedulerNextProfileView, mNextProfileName);
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.cancel();
                }
            });
            mDialog = builder.create();
            return mDialog;
        default:
            mDialog = null;
            break;
        }
        return mDialog;
    }
    
    /**
     * Gives each setting row its title string. onCreate calls it once before filling in the
     * summaries.
     */
    private void setSchedulerSettingsTitles() {
        setTitle(mSchedulerEnableView, getString(R.string.scheduler_enable));
        setTitle(mSchedulerProfileView, getString(R.string.profile));
        setTitle(mSchedulerStartTimeView, getString(R.string.scheduler_start_time));
        setTitle(mSchedulerEndTimeView, getString(R.string.scheduler_end_time));
        setTitle(mSchedulerRepeatView, getString(R.string.scheduler_repeat));
        setTitle(mSchedulerLabelView, getString(R.string.scheduler_label));
        setTitle(mSchedulerNextProfileView, getString(R.string.scheduler_next_profile));
    }

    // Builds a comma-separated list of the selected day names
    static public String getRepeatSummary(String repeatItems[], boolean mon, boolean tue, boolean wed, boolean thu, boolean fri, boolean sat, boolean sun) {
        // A ", " follows a day only when that day and at least one later day are selected. For
        // Monday, Wednesday and Sunday this gives repeatItems[0] + ", " + repeatItems[2] + ", " +
        // repeatItems[6], with no trailing separator; with no day set it returns "". repeatItems
        // needs seven entries whenever Sunday is set.
        String repeat =
            (mon?repeatItems[0]:"") +
            ((mon&&tue || mon&&wed || mon&&thu || mon&&fri || mon&&sat || mon&&sun)?", ":"") +
            (tue?repeatItems[1]:"") +
            ((tue&&wed || tue&&thu || tue&&fri || tue&&sat || tue&&sun)?", ":"") +
            (wed?repeatItems[2]:"") +
            ((wed&&thu || wed&&fri || wed&&sat || wed&&sun)?", ":"") +
            (thu?repeatItems[3]:"") +
            ((thu&&fri || thu&&sat || thu&&sun)?", ":"") +
            (fri?repeatItems[4]:"") +
            ((fri&&sat || fri&&sun)?", ":"") +
            (sat?repeatItems[5]:"") +
            ((sat&&sun)?", ":"") +
            (sun?repeatItems[6]:"");

        return repeat;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // onPause runs when finish() takes effect after Done, and at any other pause. Since only
        // Done sets bSave, a pause that is not after Done writes nothing. New entries are
        // inserted; existing ones are updated by mId with the same edited fields.
        if (bSave) {
            if (mIsNew)
                db.insertScheduler(mLabel, mProfileName, mStartTime, mEndTime, mStatus, mMon, mTue, mWed, mThu, mFri, mSat, mSun, mNextProfileName, mOrder, 1, false);
            else
                db.updateScheduler(mId, mLabel, mProfileName, mStartTime, mEndTime, mStatus, mMon, mTue, mWed, mThu, mFri, mSat, mSun, mNextProfileName, mOrder, 2, false);
        }
    }
    
    @Override
    protected void onDestroy() {
        // clean up variables
        mSchedulerEnableView = null;
        mSchedulerProfileView = null;
        mSchedulerStartTimeView = null;
        mSchedulerEndTimeView = null;
        mSchedulerRepeatView = null;
        mSchedulerLabelView = null;
        mSchedulerNextProfileView = null;
        mRepeatItems = null;
        mProfileName = null;
        mLabel = null;
        mStartTime = null;
        mEndTime = null;
        mRepeat = null;
        mNextProfileName = null;
        prefs = null;
        mDialog = null;
        
        // The null check matters because db is set to null right after closing.
        if (db != null) {
            db.close();
            db = null;
        }
        
        super.onDestroy();
    }
}
