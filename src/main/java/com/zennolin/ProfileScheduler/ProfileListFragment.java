/*
 * Shows the stored profiles as a list and lets the user activate one with a tap, or long-press a
 * row to edit, delete, copy, lock or time it. The rows are rebuilt by loadProfiles from the
 * profiles table and the "ACTIVE_PROFILE" preferences, which hold the active name and profile_mode
 * (0 manual, 1 timer, 2 locked). Every activation goes through activateProfile. It cancels any
 * running ProfileTimer, stores the new mode, passes the profile to RuleProfileUpdater and reloads
 * the list. Timer choices gathered by dialogs and listener objects end in startTimer, which turns
 * the choice into milliseconds and slides in a countdown text posted through the handler. onCreate
 * must run before onCreateView, because the view setup reads the database that onCreate opens.
 */
package com.zennolin.ProfileScheduler;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class ProfileListFragment extends android.support.v4.app.ListFragment implements Animation.AnimationListener {
	private static String TAG = "ProfileListFragment";
	private DebugLogger debugLogger;

	/**
	 * Row data behind the adapter. Each map holds profile_icon (an IntPair of color and icon
	 * resource), profileName and status_icon, matching the adapter's key array.
	 */
	private ArrayList<Map<String, Object>> profileList;
	private SimpleAdapter adapter;
	private ListView listView;
	/**
	 * Cleared each time loadProfiles rebuilds the rows.
	 */
	public static boolean needsRefresh = false;
    /**
     * Static, so every instance shares it and the value from the most recent onCreate wins.
     */
    static int accentColor;

	DbAdapter database;
	private SharedPreferences prefs;
    ViewSwitcher viewSwitcher;
	private Animation slideDownAnimation, slideUpAnimation;

	/**
	 * Name of the row last long-pressed. ProfileLongClickListener sets it, and the action-bar menu
	 * and the delete and copy dialogs read it.
	 */
	String selectedProfile = "";
	/**
	 * Non-null while the contextual action bar is open. onDestroyActionMode sets it back to null,
	 * and a row tap finishes it.
	 */
	ActionMode actionMode;
	/**
	 * Row count from the last full reload. The copy action is refused at 6 or more unless debug is
	 * on.
	 */
	private int profileCount = 0;
    boolean use24HourView;
	/**
	 * Active profile name as of the last rebuild. loadProfiles compares it with the stored name so
	 * it can skip a reload when nothing changed.
	 */
	private String currentProfile = "";
	/**
	 * Profile chosen in the timer dialog, kept until startTimer activates it.
	 */
	private String pendingProfile;
	/**
	 * Name sent to the settings screen. onActivityResult compares it with currentProfile.
	 */
	private String editingProfile = "";
	/**
	 * Active profile at the moment the timer dialog opened; activateProfile hands it to
	 * ProfileTimer.startTimer.
	 */
	private String activeName;

	/**
	 * Used here only to read the remaining time. activateProfile starts and cancels timers through
	 * a ProfileTimer of its own.
	 */
	private ProfileTimer timer;
	long remainingTime;

	/**
	 * End time picked for the end-time timer, or empty for duration timers. It is shown in
	 * brackets after the countdown and added to the timer status.
	 */
	String scheduledTime = "";
	/**
	 * Custom timer length in milliseconds, built by updateDuration.
	 */
	private int duration = 0;
    /**
     * Index into FeatureFlags.timerDurations. A value equal to the array length means custom
     * duration, and one past the length means end time.
     */
    int selectedTimerIndex;

	Handler handler = new Handler();
    TextView timerText;
	/**
	 * Mirrors the profile_mode preference: 0 manual, 1 timer, 2 locked.
	 */
	public int profileMode = 0;

    static final SimpleAdapter.ViewBinder viewBinder = new ProfileViewBinder();

    private TimePickerDialog.OnTimeSetListener endTimeListener = new TimeSetListener2(this);

    private TimePicker.OnTimeChangedListener timerChangedListener = new TimeChangeListener(this);

    private TimePicker.OnTimeChangedListener durationChangedListener=new EmptyTimeChangeListener(this);
    private Runnable timerTick = new CountdownTicker(this);


    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// Opened here and closed in onDestroy. onCreateView and loadProfiles read it.
		database = new DbAdapter(getActivity());
		try {
			database.open();
		} catch (SQLException sqle) {
		}
		debugLogger = DebugLogger.getInstance(getActivity());

        accentColor=getActivity().getResources().getColor(R.color.colorAccent);

    }


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater,container,savedInstanceState);
		View v = inflater.inflate(R.layout.profile_listview, container, false);

		// Created before the adapter so the adapter holds this same list. loadProfiles later
		// clears and refills it in place, then calls notifyDataSetChanged.
		profileList = new ArrayList<>();
		listView = (ListView)v.findViewById(android.R.id.list);
		adapter = new SimpleAdapter(getActivity(), profileList,
				R.layout.profile_crowview, new String[] { "profile_icon",
						"profileName", "status_icon" }, new int[] {
						R.id.profile_icon, R.id.text1, R.id.profile_status_icon });

        adapter.setViewBinder(viewBinder);
		setListAdapter(adapter);

		prefs = getActivity().getSharedPreferences("ACTIVE_PROFILE", Context.MODE_PRIVATE);
		prefs.edit();
		// initialize mode
		profileMode = prefs.getInt("profile_mode", 0);

        // create default profile
        ensureDefaultProfile();

        viewSwitcher=(ViewSwitcher)v.findViewById(R.id.viewSwitcher_profile);
        // ensureDefaultProfile has already run, so child 1 shows only if creating the defaults
        // still left the table empty.
        if(database.countRows("profiles")>0)
            viewSwitcher.setDisplayedChild(0);
        else
            viewSwitcher.setDisplayedChild(1);


		listView.setOnItemLongClickListener(new ProfileLongClickListener(this));
        // check if set 24 hour view
        use24HourView=PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("twentyFourHrPref", true);
        // Seeds the name loadProfiles compares against on later reloads.
        currentProfile=prefs.getString("name", "");


		// initalise timer
		timer=new ProfileTimer(getActivity());

		timerText = (TextView)v.findViewById(R.id.textView_timer);

		slideDownAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_down);
		slideUpAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_up);
		// Registered so that onAnimationStart and onAnimationEnd switch the countdown text between
		// visible and gone.
		slideDownAnimation.setAnimationListener(this);
		slideUpAnimation.setAnimationListener(this);


        return v;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		System.out.println("on click:" + position);
		// A plain tap closes any open contextual action bar first.
		if (actionMode != null) {
			actionMode.finish();
		}
        String profileName=(String)((Map<String,?>)l.getItemAtPosition(position)).get("profileName");

        SharedPreferences prefs = getActivity().getSharedPreferences("ACTIVE_PROFILE", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // The manual_profile and manual_trigger flags are written before activation starts.
        editor.putString("manual_profile", profileName);
        editor.putBoolean("manual_trigger", true);
        editor.apply();

        // cancel temp schedule (if any)
        cancelTempSchedule();


        // remember previous mode
        prefs = getActivity().getSharedPreferences("ACTIVE_PROFILE", Context.MODE_PRIVATE);
        // Read before activateProfile runs, because that call overwrites profile_mode with 0 here.
        int mode = prefs.getInt("profile_mode",0);
        boolean isLocked=false;
        if(mode==2){
            isLocked=true;
        }

		// Duration 0 and unlocked: this stops any timer, sets mode 0 and opens the dashboard,
		// unless the close-on-tap branch applies.
		activateProfile(profileName,0,false,true);

        // If the profile was locked before, tapping released the lock, so the rules are applied
        // again through updateFromRules with the rule-status action.
        if (isLocked) {
            RuleProfileUpdater updater=new RuleProfileUpdater(getActivity());
            updater.updateFromRules("com.zennolin.action.RULE_STATUS_CHANGED",false,false);

        }
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		inflater.inflate(R.menu.profilelist_menu, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
		// Request code 1 (rearrange) makes onActivityResult reload the list.
		switch (item.getItemId()) {
		case R.id.action_add:
			showAddDialog();
			break;
		case R.id.action_rearrange:
            intent = new Intent(getActivity(),RearrangeActivity.class);
            intent.putExtra("itemType",0);
            startActivityForResult(intent, 1);
			break;
		}
		// Returns true for every item, including ids not handled above.
		return true;
	}

	protected void showAddDialog() {

		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);

		View layout = inflater.inflate(R.layout.editname_dialog,
				(ViewGroup) getActivity().findViewById(R.id.layout_editname));

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(layout);
		builder.setTitle(R.string.add_profile_dialog_title);
        EditText edit_name = (EditText) layout.findViewById(R.id.text_name);
		debugLogger.writeLog(TAG + ": addProfile", true);

        // Names are limited to 15 characters.
        edit_name.setFilters(new InputFilter[]{new InputFilter.LengthFilter(15)});
		// The listener reads the name from edit_name when OK is pressed.
		builder.setPositiveButton(R.string.ok, new NameInputClickListener(this, edit_name));
		builder.setNegativeButton(R.string.cancel, new CancelClickListener(this));
		builder.show();

	}

	void openProfileSettings(String profileName,boolean newProfile){
        debugLogger.writeLog(TAG + ": editProfile", true);
        System.out.println("selected profile:" + selectedProfile);

        Intent intent=new Intent(getActivity(), ProfileSettingsActivity.class);
        intent.putExtra("profileName", profileName);
        intent.putExtra("isNew",newProfile);
        // Lets onActivityResult (request code 0) tell whether the active profile was the one
        // edited.
        editingProfile=profileName;
        startActivityForResult(intent, 0);
    }

	private void showDeleteDialog() {
		debugLogger.writeLog(TAG + ": deleteProfile", true);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// The profile named by R.string.normal cannot be deleted, so its dialog offers only an OK
		// button that does nothing.
		if (selectedProfile.equals(getString(R.string.normal))) {
			builder.setTitle(getString(R.string.delete_profile_dialog_title));
			builder.setMessage(getString(R.string.cannot_delete_profile_msg)).setCancelable(false).setPositiveButton(getString(R.string.ok),new NoOpClickListener(this));

		} else {

			builder.setTitle(getString(R.string.delete_profile_dialog_title));
			builder.setMessage(getString(R.string.confirm_delete_profile_msg))
					.setCancelable(false)
					.setPositiveButton(getString(R.string.ok),new DeleteProfileClickListener(this))
					.setNegativeButton(getString(R.string.cancel),new PlaceholderClickListener(this));

		}

		builder.show();
	}

    private void ensureDefaultProfile(){

        // Both branches finish with loadProfiles(true).
        if(database.countRows("profiles")==0){
            // no profiles inserted
            createDefaultProfile();
        }else{
            loadProfiles(true);
        }
    }


    private void createDefaultProfile(){
        RuleProfileUpdater updater=new RuleProfileUpdater(getActivity());
        updater.createDefaultProfiles();
        loadProfiles(true);
    }

	protected void loadProfiles(boolean refreshAll) {
		System.out.println("read profile:" + profileMode);

		SharedPreferences prefs = getActivity().getSharedPreferences("ACTIVE_PROFILE", Context.MODE_PRIVATE);
        String activeProfile=prefs.getString("name", "");
		int rowID;

        // Rebuilds only when forced or when the stored active name has changed. For example, with
        // refreshAll false and both names "Work", nothing happens.
        if(refreshAll || !activeProfile.equals(currentProfile)){
            needsRefresh = false;
            currentProfile = prefs.getString("name", "");
            String tableName = "profiles";
            Cursor cursor = database.queryTable(tableName, true);

            int nameIndex = cursor.getColumnIndex("name");

            // **** load profile list ******

            profileList.clear();
            // An empty cursor leaves the list empty.
            if (cursor.moveToFirst()) {
                do {
                    Map<String, Object> map = new HashMap<>();
                    String profileName = cursor.getString(nameIndex);
                    System.out.println("profilename:" + profileName);

                    // get color and icon
                    int color = cursor.getInt(cursor.getColumnIndex("color"));
                    // A stored color of -1 means none was set, so one is picked from the palette
                    // by row id. For example, _id 7 with a 5-color palette gives index 2.
                    if(color==-1){
                        rowID=cursor.getInt(cursor.getColumnIndex("_id"));
                        int index=rowID % FeatureFlags.profileColors.length;
                        color=FeatureFlags.profileColors[index];
                    }
                    int customIcon = cursor.getInt(cursor.getColumnIndex(("icon")));
                    // The icon column is used directly as an index into FeatureFlags.listIcons.
                    int iconResourceId = FeatureFlags.listIcons[customIcon];
                    IntPair profileIcon = new IntPair(color, iconResourceId);

                    // get status icon
                    int statusIcon = R.drawable.transparent;
                    // Only the active row gets a status icon: a checked radio button for mode 0, a
                    // lock for mode 2, a timer for mode 1.
                    if (profileName.equals(currentProfile)) {

                        statusIcon=R.drawable.ic_radio_button_checked;
                        if (profileMode == 2) {
                            statusIcon = R.drawable.ic_menu_lock;
                        } else if (profileMode == 1) {
                            statusIcon=R.drawable.ic_menu_timer;
                        }
                    }
                    map.put("profile_icon",profileIcon);
                    map.put("profileName", profileName);
                    map.put("status_icon", statusIcon);

                    profileList.add(map);

                } while (cursor.moveToNext());

            }

            cursor.close();
            // Kept for the copy limit check in the action bar.
            profileCount = profileList.size();
            adapter.notifyDataSetChanged();
        }


	}


	protected void showCopyDialog() {

		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);

		View layout = inflater.inflate(R.layout.editname_dialog,
				(ViewGroup) getActivity().findViewById(R.id.layout_editname));

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(layout);
		builder.setTitle(R.string.copy_profile_dialog_title);
        EditText edit_name = (EditText) layout.findViewById(R.id.text_name);
        // Captured now, so the listener gets the name that was selected when the dialog opened.
        String oldProfile =selectedProfile;

        edit_name.setFilters(new InputFilter[]{new InputFilter.LengthFilter(15)});
		builder.setPositiveButton(R.string.ok, new RenameProfileClickListener(this,edit_name,oldProfile));
		builder.setNegativeButton(R.string.cancel, new CancelDialogListener2(this));
		builder.show();
	}

	void copyWhitelist(String toProfile){
		// copy whitelist
		Cursor cursor = database.queryTable("whitelist",true);
		int rowId;
		String displayName;
		int contactType;
        int rowOrder;
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					do {
						rowId = cursor.getInt(cursor
								.getColumnIndex("_id"));
                        rowOrder=cursor.getInt(cursor.getColumnIndex("row_order"));
						displayName = cursor.getString(cursor
								.getColumnIndex("display_name"));
						contactType = cursor.getInt(cursor
								.getColumnIndex("contact_type"));
						database.insertProfileWhitelist(rowId, toProfile, displayName, true, rowOrder,	contactType);

					} while (cursor.moveToNext());
				}
			} catch(Exception ex) {
				ex.printStackTrace();}
		    finally {
            // Closed whether or not the copy failed.
            cursor.close();

			}
		}

	}

	final void showEndTimePicker(){
        Calendar cal;
        cal = Calendar.getInstance();
        // The picker opens at the current time, and endTimeListener receives the chosen time.
        int hour=cal.get(Calendar.HOUR_OF_DAY);
        int minute=cal.get(Calendar.MINUTE);

		TimePickerDialog timerDialog = new TimePickerDialog(getActivity(),endTimeListener,hour, minute, use24HourView);

		timerDialog.setTitle(getString(R.string.scheduler_end_time));
		timerDialog.show();

    }

    public void showCustomTimerDialog() {
		// Reset so a value left from an earlier dialog is not reused.
		duration = 0; // reset
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.timerpicker_dialog,
				(ViewGroup) getActivity().findViewById(R.id.layout_timerpicker));

		// initialize hour/min picker
		TimePicker timePicker = (TimePicker) layout
				.findViewById(R.id.timerpicker);
		// Blocks keyboard focus inside the picker so changes arrive only through its spinners.
		timePicker.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);
		// 24-hour mode lets the hour field be read directly as a number of hours.
		timePicker.setIs24HourView(true);
		timePicker.setCurrentMinute(0);
		timePicker.setCurrentHour(0);
		// Each change calls the listener, which feeds updateDuration.
		timePicker.setOnTimeChangedListener(timerChangedListener);
		
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(layout);
		builder.setTitle(getString(R.string.custom_timer_dialog_title));
		builder.setPositiveButton(getString(R.string.set_button),
				new ClearTimeClickListener(this));
		builder.setNegativeButton(getString(R.string.cancel),
				new DismissDialogListener2(this));
		builder.show();
	}

	protected void showTimerChoiceDialog(String profile) {
		// Stored in fields because the choice listener and startTimer run later.
		pendingProfile=profile;
        SharedPreferences prefs = getActivity().getSharedPreferences("ACTIVE_PROFILE", Context.MODE_PRIVATE);
        activeName = prefs.getString("name", "");

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// -1 means no entry is preselected.
		builder.setSingleChoiceItems(R.array.entries_timer, -1,new ModeSelectClickListener(this));
		builder.setTitle(getString(R.string.timer_dialog_title));
		builder.show();

	}

	final void startTimer(){
        int msecs;

		// The end-time branch needs scheduledTime as zero-padded "HH:mm" or "hh:mm AM/PM", e.g.
		// "07:30" gives 7 and 30.
		if (selectedTimerIndex == FeatureFlags.timerDurations.length) {
			msecs = duration; // custom timer
			scheduledTime = "";
		}else if (selectedTimerIndex == FeatureFlags.timerDurations.length+1) {
			// end time
            int targetHour=ProfileUtils.hourOfDay(scheduledTime);
            int targetMinute=Integer.parseInt(scheduledTime.substring(3,5));

            Calendar now = Calendar.getInstance();
			Calendar schedTime = Calendar.getInstance();
            schedTime.set(Calendar.HOUR_OF_DAY, targetHour);
            schedTime.set(Calendar.MINUTE, targetMinute);
            schedTime.set(Calendar.SECOND, 0);
            schedTime.set(Calendar.MILLISECOND, 0);
			// if time passed, increase by 1 day
			if (now.after(schedTime)) {
				schedTime.add(Calendar.DAY_OF_YEAR, 1);
			}
			// The difference stays under 24 h (86,400,000 ms), so it fits in an int.
			msecs=(int)(schedTime.getTimeInMillis()-now.getTimeInMillis());

		} else {
			// Entries are multiplied by 1000, so they are read as seconds; for example, 1800 gives
			// 1,800,000 ms.
			msecs = FeatureFlags.timerDurations[selectedTimerIndex] * 1000;
			scheduledTime="";
		}

		// A value of zero or less, such as a custom timer left at 0:00, activates nothing.
		if (msecs > 0) {
		    activateProfile(pendingProfile,msecs,false,false);
			startTimerDisplay();
		}
	
	}
	
	void updateDuration(TimePicker picker, int hour, int minute){

		// Hours from 1 to 11 stay as picked, 12 becomes 11, and 0 or more than 12 becomes 0. For
		// example, 2 h 30 min gives 2*3,600,000 + 30*60,000 = 9,000,000 ms.
		if(hour>12 || hour<=0){
			hour=0; // reset
		}else{
			if(hour>=11){
				hour=11; // set max
			}
		}

		duration=hour*3600*1000+minute*60*1000;
		Log.d("DEBUG","Duration:"+ String.valueOf(duration));
		// The other listener is swapped in while the clamped hour is written back, so that write
		// is not handled by timerChangedListener. The normal listener is restored afterward.
		picker.setOnTimeChangedListener(durationChangedListener);

		picker.setCurrentHour(hour);
		picker.setOnTimeChangedListener(timerChangedListener);
	}

	@Override
	public void onResume() {
		super.onResume();
        // Hidden first; it slides back in only when a timer with time left is running.
        timerText.setVisibility(View.GONE);
		// Read again because profile_mode may have changed while the fragment was paused.
		profileMode = prefs.getInt("profile_mode", 0);
		System.out.println("mode:" + profileMode);

		if (profileMode == 1) {
			if (timer.remainingMillis() > 0) {
				startTimerDisplay();
			}
		}
		
	}


	@Override
	public void onDestroy() {
		if (database!=null)
		    database.close();
		super.onDestroy();
	}
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			// Request code 0 comes from the profile settings screen.
			if (requestCode == 0) {
				// If the edited profile is the active one, it is reactivated, under the new name
				// from profileNameUpdate when the result includes one.
				if (editingProfile.equals(currentProfile)) {

					if (data != null) {
						editingProfile = data.getStringExtra("profileNameUpdate");
					}
                    // Duration 0 and unlocked, so this also stops any timer and sets mode 0.
                    activateProfile(editingProfile, 0, false, false);
                }
                loadProfiles(true);

                // Same list-or-empty choice as in onCreateView, since the profile may have been
                // deleted or added.
                if(database.countRows("profiles")>0)
                    viewSwitcher.setDisplayedChild(0);
                else
                    viewSwitcher.setDisplayedChild(1);

            } else if(requestCode==1) {
                // Request code 1 comes from the rearrange screen.
                loadProfiles(true);
            }

		}
	}
	private void cancelTempSchedule(){
		// cancel temp the scheduler
        SharedPreferences prefs = getActivity().getSharedPreferences("ACTIVE_PROFILE", Context.MODE_PRIVATE);
        String msg;
        // -1 means no scenario is recorded.
        int scenarioID= prefs.getInt("scenarioId",-1);
        Log.d(TAG,"scenariodId:" + String.valueOf(scenarioID));
        if (scenarioID != -1) {

            // get label from database
            String label =database.getScenarioLabel(scenarioID);
            Log.d(TAG,"label:" + label);
            msg = getString(R.string.temp_cancel_scheduler);
			// Only the first row matching the label is examined.
			Cursor cursor = database.querySchedulerByLabel(label);
			if (cursor != null) {
				try {
					if (cursor.moveToFirst()) {
						int monday, tuesday, wednesday, thursday, friday, saturday, sunday;
						monday = cursor.getInt(cursor
								.getColumnIndex("monday"));
						tuesday = cursor.getInt(cursor
								.getColumnIndex("tuesday"));
						wednesday = cursor.getInt(cursor
								.getColumnIndex("wednesday"));
						thursday = cursor.getInt(cursor
                                .getColumnIndex("thursday"));
						friday = cursor.getInt(cursor
                                .getColumnIndex("friday"));
						saturday = cursor.getInt(cursor
                                .getColumnIndex("saturday"));

						sunday = cursor.getInt(cursor
                                .getColumnIndex("sunday"));


						// A scenario with no weekday set is treated as one-off: it is disabled and
						// the toast text changes.
						if (monday == 0 && tuesday == 0 && wednesday == 0
								&& thursday == 0 && friday == 0 && saturday == 0
								&& sunday == 0) {
                            // update scheduler state
                            database.updateScenarioStatus(scenarioID,false);
							msg = getString(R.string.cancel_scheduler);
                        }
                        Log.d(TAG, "scenarioID:" + String.valueOf(scenarioID));
                        // save cancel state
                        SharedPreferences.Editor editor = prefs.edit();
                        // Saved only when a matching scheduler row was found.
                        editor.putBoolean("cancel_scheduler", true);
                        editor.apply();
                        Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();

                    }
				} catch(Exception ex) {
					ex.printStackTrace();}
				
				finally{
				   cursor.close();
	
				} 

			}

		}
		

	}
	
    private void activateProfile(String profileName,int msecs,boolean isLocked, boolean launchDashboard){

        boolean manualCancel=true;
        boolean updateUI = true;

        debugLogger.writeLog(TAG + ": activateProfile",true);

        RuleProfileUpdater updater=new RuleProfileUpdater(getActivity());
        // A fresh ProfileTimer, separate from the timer field.
        ProfileTimer timer=new ProfileTimer(getActivity());

        // Any running timer is cancelled before the new mode is chosen.
        if(timer.isRunning()){
            timer.cancelTimer();
        }
        Log.d("DEBUG","Profile Activity duration:"+String.valueOf(msecs));

        if(msecs>0){
            // temporary schedule
            Log.d("DEBUG","duration:"+String.valueOf(msecs));
			// End time is now plus msecs.
			long endTime = timer.offsetNow(msecs).getTimeInMillis();
            Log.d("DEBUG","end time:"+String.valueOf(endTime));
            // Uses the pendingProfile and activeName fields rather than profileName, so callers
            // passing msecs greater than 0 must set them first, as showTimerChoiceDialog does
            // before startTimer.
            timer.startTimer(endTime,scheduledTime, pendingProfile,activeName);
            profileMode=1;
            // Timer activations pass manualCancel false; all others pass true.
            manualCancel=false;

        }else{
			if (isLocked) {
                profileMode = 2;
            } else {
                profileMode = 0;
            }
            // cancel timer
            stopTimer();
        }
        SharedPreferences preferences=getActivity().getSharedPreferences("ACTIVE_PROFILE", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor=preferences.edit();

        // Saved so onResume, refreshMode and onListItemClick see the new mode.
        editor.putInt("profile_mode", profileMode);
        editor.apply();

        // Status text: the locked label, the timer label with an optional "[end time]", or empty
        // for a manual activation.
        if(isLocked){
            updater.activateProfile(profileName, "", getString(R.string.locked_status),-1,"",manualCancel,updateUI);
        }else{
            if(timer.isRunning()){
                if(scheduledTime.equals("")){
                    updater.activateProfile(profileName, "", getString(R.string.timer),-1,"",manualCancel,updateUI);
                }else{
                    updater.activateProfile(profileName, "", getString(R.string.timer),-1,"[" + scheduledTime + "]",manualCancel,updateUI);
                }

            }else{
                updater.activateProfile(profileName, "", "",-1,"",manualCancel,updateUI);
            }

        }

        // Reloads so the status icon moves to the new profile.
        loadProfiles(true);

        // check preferences for closing options
        if(PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("tapClosePref",false) && FeatureFlags.isDebug){

                getActivity().finish();
        }else{
                if(launchDashboard){
                    Intent intent =new Intent(getActivity(),DashboardActivity.class);
                    // Started from the activity, so the result goes to the activity's
                    // onActivityResult, not this fragment's.
                    getActivity().startActivityForResult(intent,1);
                }
		}
	}

    public void refreshMode(){
        // prefs is null until onCreateView has run, so the call does nothing before then.
        if(prefs!=null) {
            profileMode = prefs.getInt("profile_mode", 0);
            loadProfiles(true);
        }
    }

	@Override
	public void onAnimationEnd(Animation anim) {
		// The slide-down needs nothing at its end. The slide-up hides the text once it finishes.
		if (anim == slideDownAnimation) {
		} else if (anim == slideUpAnimation) {
			// set hidden
			timerText.setVisibility(View.GONE);
		}
		
	}

	
	
	@Override
	public void onAnimationRepeat(Animation anim) {
		
	}

	@Override
	public void onAnimationStart(Animation anim) {
		// Slide-down makes the text visible as it starts so the motion can be seen.
		if (anim == slideDownAnimation) {
			// set to visible
			timerText.setVisibility(View.VISIBLE);
		} else if (anim == slideUpAnimation) {
			// set hidden
            timerText.setVisibility(View.GONE);
		}
		
	}

	/**
	 * Menu for the contextual action bar opened by a long press. Each action applies to
	 * selectedProfile.
	 */
	class ProfileActionCallback implements ActionMode.Callback {
		
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			mode.setTitle("");
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.profile_context_menu, menu);
            // Forces every item onto the bar itself rather than the overflow menu.
            for(int i=0;i<menu.size();i++){
                menu.getItem(i).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
			return true;

		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returns false because the menu needs no update after creation.
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.menu_edit:
                    openProfileSettings(selectedProfile,false);
                    mode.finish(); // Action picked, so close the CAB
                    return true;
                case R.id.menu_discard:
                    // delete
                    showDeleteDialog();
                    mode.finish(); // Action picked, so close the CAB
                    return true;
                case R.id.menu_copy: // copy allowed only below the free profile limit
                    // With 6 or more profiles (outside debug), a dialog is shown instead and the
                    // action bar stays open.
                    if (profileCount >= 6 && !FeatureFlags.isDebug) {
                        ProfileUtils.showPlusDialog(getActivity(), getActivity(), getString(R.string.go_plus), getString(R.string.profile_limit_msg));
                        return true;
                    } else {
                        showCopyDialog();
                        mode.finish(); // Action picked, so close the CAB
                        return true;
                    }
                case R.id.menu_lock:
                    // Duration 0 with isLocked true sets mode 2 and opens the dashboard.
                    activateProfile(selectedProfile,0,true,true);
                    mode.finish(); // Action picked, so close the CAB
                    return true;
                case R.id.menu_timer:
                    showTimerChoiceDialog(selectedProfile);
                    mode.finish(); // Action picked, so close the CAB
                    return true;
                default:
                    return false;
            }
		}

		// Called when the user exits the action mode
		@Override
		public void onDestroyActionMode(ActionMode mode) {

			// Redraws rows and frees actionMode so the next long press can start a new one.
			adapter.notifyDataSetChanged();
			actionMode = null;
		}

	}

    private void startTimerDisplay(){
		// Slides the countdown text in.
		timerText.startAnimation(slideDownAnimation);
		timerText.setText(formatRemaining());
		// The first tick runs one second later.
		handler.postDelayed(timerTick, 1000);
	}

    final void stopTimer(){

        System.out.println("stop timer");
        // Remaining time is read before the countdown stops.
        remainingTime=timer.remainingMillis();

        System.out.println("start remaining:" + remainingTime);
        // remove countdown
        handler.removeCallbacks(timerTick);

        // clear text
        timerText.setText("");
        // Slides out only if the text is showing.
        if(timerText.getVisibility()==View.VISIBLE){
            timerText.startAnimation(slideUpAnimation);
        }
		
	}

    final String formatRemaining() {
        String str;
        remainingTime=timer.remainingMillis();
        // Example: 3,725,000 ms gives hours 1, minutes 2, seconds 5, shown as "1:02:05"; 125,000
        // ms gives "02:05".
        String hoursStr = String.valueOf(remainingTime / (60 * 60 * 1000));
        String minutesStr = String.valueOf((remainingTime / (60 * 1000)) % 60);
        String secondsStr = String.valueOf((remainingTime / (1000)) % 60);

        if (remainingTime > 60 * 60 * 1000) {
            // hh:mm:ss
            str = hoursStr + ":"
                    + ProfileUtils.padLeft(minutesStr, 2) + ":" + ProfileUtils.padLeft(secondsStr, 2);
        } else {
            // mm:ss
            str = ProfileUtils.padLeft(minutesStr, 2) + ":"
                    + ProfileUtils.padLeft(secondsStr, 2);

        }

        // End-time timers also show the target, for example "02:05 [07:30]".
        if (!scheduledTime.equals("")) {
            // add scheduled times
            str = str + " [" + scheduledTime + "]";
        }
        return str;
    }

}
