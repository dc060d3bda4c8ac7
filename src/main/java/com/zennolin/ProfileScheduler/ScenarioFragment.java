/*
 * Lists the scenario rules and lets the user toggle, add, edit, rename, delete and reorder them.
 * refreshList rebuilds the rows maps from the scenario table and ACTIVE_PROFILE preferences, and
 * the SimpleAdapter renders them, with setViewValue turning the Integer status and color entries
 * into icon tints or a background. Toggling a rule or returning from the editor writes the
 * database, may bind or unbind PSService through ScenarioServiceConnection, reschedules the
 * periodic timer and asks RuleProfileUpdater to re-evaluate rules. The DbAdapter opened in
 * onCreate is shared by every method and closed in onDestroy, so nothing here may run after that.
 */
package com.zennolin.ProfileScheduler;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class ScenarioFragment extends android.support.v4.app.ListFragment implements SimpleAdapter.ViewBinder {
    public static boolean refreshEnabled = false;
    /**
     * Non-null while the contextual action bar for a long-pressed row is open.
     * ScenarioLongClickListener sets it and onDestroyActionMode clears it.
     */
    ActionMode actionMode;
    DbAdapter database;
    /**
     * Id and label of the long-pressed row, captured by ScenarioLongClickListener and read by the
     * edit and delete actions.
     */
    String selectedRuleId;
    String selectedRuleLabel;
    /**
     * Set by ScenarioServiceConnection once the bind completes, and reset to null on disconnect.
     */
    PSService service;
    /**
     * Child 0 shows the list and child 1 the empty state. The choice depends on whether the
     * scenario table has any rows.
     */
    ViewSwitcher switcher;
    /**
     * Backing list of ruleAdapter. refreshList clears and refills this same instance, so it must
     * not be replaced while the adapter holds it.
     */
    private ArrayList<Map<String, Object>> rows;
    private SimpleAdapter ruleAdapter;
    private ListView list;
    /**
     * Records that bindPsService was called, so unbindPsService only unbinds a binding made here.
     */
    private boolean bound = false;
    private ServiceConnection serviceConnection = new ScenarioServiceConnection(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        database = new DbAdapter(getActivity());
        // An SQLException from open is caught and ignored, and the fragment continues with the
        // same DbAdapter.
        try {
            database.open();
        } catch (SQLException ignored) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.scenario_listview, container, false);
        rows = new ArrayList<>();
        list = v.findViewById(android.R.id.list);
        // The from and to arrays pair up by position: profile text, condition summary, id, status
        // icon, color swatch and label. status_icon and profile_color hold Integers, which
        // setViewValue handles.
        ruleAdapter = new SimpleAdapter(getActivity(), rows, R.layout.scenario_crowview,
                new String[]{"profile", "rule_condition1", "rule_id", "status_icon", "profile_color", "rule_label"},
                new int[]{R.id.text_profile, R.id.text_condition, R.id.text_id, R.id.rule_toggle_icon, R.id.rule_profile_color, R.id.text_label});
        ruleAdapter.setViewBinder(this);
        list.setAdapter(ruleAdapter);
        // The adapter is attached before rows is filled; refreshList notifies it afterwards.
        refreshList();
        switcher = (ViewSwitcher) v.findViewById(R.id.viewSwitcher_scenario);
        if (database.countRows("scenario") > 0) {
            switcher.setDisplayedChild(0);
        } else {
            switcher.setDisplayedChild(1);
        }
        list.setOnItemLongClickListener(new ScenarioLongClickListener(this));
        return v;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // While the action mode is open, a tap only closes it. Otherwise the row's rule_id string
        // toggles that rule.
        if (actionMode != null) {
            actionMode.finish();
        } else {
            toggleRule((String) ((Map) l.getItemAtPosition(position)).get("rule_id"));
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.scenario_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_add:
                addRule();
                break;
            case R.id.action_rearrange:
                // Request code 2 selects the rearrange branch of onActivityResult. The 3 is passed
                // to RearrangeActivity as itemType.
                openRearrange(2, 3);
                break;
        }
        // Returns true for every item, including ids not handled by the switch.
        return true;
    }

    private void showDeleteDialog(String selectedRuleLabel, String selectedRuleId) {
        // The id is parsed before the dialog is built, so a non-numeric id throws and no dialog
        // appears. With setCancelable(false), only the two buttons close the dialog.
        int rule_id = Integer.parseInt(selectedRuleId);
        android.app.AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.delete_rule_dialog_title));
        builder.setMessage(getString(R.string.confirm_delete_rule_msg))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.ok), new RuleEnableClickListener(this, rule_id, selectedRuleLabel))
                .setNegativeButton(getString(R.string.cancel), new DismissClickListener(this));
        builder.show();
    }

    protected void addRule() {
        int ruleCount = database.countRows("scenario");
        // The free version allows at most 8 rules
        if (!FeatureFlags.isDebug && ruleCount >= 8) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
            dialog.setTitle(getString(R.string.rule));
            dialog.setMessage(R.string.rule_limit_msg);
            dialog.setCancelable(true).setPositiveButton(getString(R.string.buy), new BuyClickListener(this))
                    .setNegativeButton(getString(R.string.no_thanks), new DismissClickListener2(this));
            dialog.show();
        } else {
            // When no profiles exist, hasProfiles shows its own dialog and returns false, so
            // nothing else happens here.
            if (hasProfiles()) {
                final String[] profiles = database.getColumnValues("profiles", "name");
                android.app.AlertDialog.Builder popupBuilder = new android.app.AlertDialog.Builder(getActivity());
                popupBuilder.setTitle(R.string.select_profile_title);
                // -1 means no item is preselected. The listener gets the same profiles array so it
                // can map the chosen index back to a name.
                popupBuilder.setSingleChoiceItems(profiles, -1, new ChoiceClickListener2(this, profiles));
                popupBuilder.show();
            }
        }
    }

    void openScenarioEditor(String ruleLabel, String identifier, boolean isNew) {
        Intent intent = new Intent(getActivity(), ScenarioSettingsActivity.class);
        intent.putExtra("name", ruleLabel);
        intent.putExtra("identifier", identifier);
        intent.putExtra("isNew", isNew);
        // Request code 1 selects the edit branch of onActivityResult, which reads scenario_id,
        // scenario_label and scenario_status from the returned intent.
        startActivityForResult(intent, 1);
    }

    private void toggleRule(String identifier) {
        // Flips the stored status. A status of 0 enables the rule and then runs the service check,
        // resets cancel_scheduler and schedules the next run; any other value just disables it.
        int rule_id = Integer.parseInt(identifier);
        String rule_label = "";
        int rule_status = 0;
        Cursor cursor = database.queryScenarioById(rule_id);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                rule_label = cursor.getString(cursor.getColumnIndex("scenario_label"));
                rule_status = cursor.getInt(cursor.getColumnIndex("status"));
                if (rule_status == 0) {
                    database.updateScenarioStatus(rule_id, true);
                    updateBackgroundService(rule_id, rule_label);
                    SharedPreferences sharedPreferences = getActivity().getSharedPreferences("ACTIVE_PROFILE", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean("cancel_scheduler", false);
                    editor.apply();
                    scheduleNextRun(rule_label);
                } else {
                    database.updateScenarioStatus(rule_id, false);
                }
            }
            cursor.close();
        }
        // Runs after either direction and also when no row matched. It clears location records,
        // recomputes the location type, sets a location alarm 5000 ms ahead and re-evaluates rules
        // with the RULE_STATUS_CHANGED action.
        RuleProfileUpdater updater = new RuleProfileUpdater(getActivity());
        updater.clearLocationRecords();
        updater.updateLocationType();
        updater.scheduleLocationAlarm("com.zennolin.action.LOCATION_UPDATE", 5000);
        updater.setManualTrigger(false);
        updater.updateFromRules("com.zennolin.action.RULE_STATUS_CHANGED", true, false);

        // Refreshing last makes the icons show the status just written.
        refreshList();
    }

    /**
     * Reconciles the rule with the enableBgServicePref setting, using the state code from
     * resolveScenarioState. If the setting is off and the state is nonzero, a dialog offers to
     * enable the service (OK) or disable this rule again (cancel). The bind decision below uses
     * the setting as read before that dialog, so choosing OK does not bind during this call.
     */
    private void updateBackgroundService(int identifier, String ruleLabelText) {
        SharedPreferences sp = android.preference.PreferenceManager.getDefaultSharedPreferences(getActivity());
        RuleProfileUpdater updater = new RuleProfileUpdater(getActivity());
        int scenarioState = updater.resolveScenarioState();
        boolean enableBgService = sp.getBoolean("enableBgServicePref", false);
        if (!enableBgService && scenarioState != 0) {
            android.app.AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.bg_service));
            builder.setMessage(getString(R.string.require_bg_service))
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.ok), new EnableServiceClickListener(this, sp))
                    .setNegativeButton(getString(R.string.cancel), new RuleDisableClickListener(this, identifier));
            builder.show();
        }
        // With the setting on, state 2 binds PSService and any other state unbinds it.
        if (enableBgService && scenarioState == 2) {
            bindPsService();
            Log.d("ScenarioActivity", "call doBindService()");
        } else if (enableBgService) {
            unbindPsService();
            Log.d("ScenarioActivity", "call doUnbindService()");
        }
    }

    protected void showRenameDialog(final String ruleName) {
        LayoutInflater factory = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View textEntry = factory.inflate(R.layout.editname_dialog, getActivity().findViewById(R.id.layout_editname));
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(textEntry);
        builder.setTitle(R.string.rule_name);
        final EditText textView = textEntry.findViewById(R.id.text_name);
        // Limits entered names to 18 characters.
        textView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(18)});
        // The OK handler gets the EditText and the old name, so it reads the new text only when
        // pressed.
        builder.setPositiveButton(R.string.ok, new RuleNameConfirmClickListener(this, textView, ruleName));
        builder.setNegativeButton(R.string.cancel, new CancelClickListener2(this));
        builder.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        RuleProfileUpdater updater = new RuleProfileUpdater(getActivity());
        // Any result other than RESULT_OK skips straight to the refresh below.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1:
                    Log.d("ScenarioActivity", "onActivityResult->EDIT_REQUEST_CODE");
                    if (intent != null) {
                        // -1 when the editor sent no scenario_id.
                        int identifier = intent.getIntExtra("scenario_id", -1);
                        String ruleLabelText = intent.getStringExtra("scenario_label");
                        boolean enabled = intent.getBooleanExtra("scenario_status", true);
                        // equals is called on scenario_label directly, so the editor has to return
                        // that extra. scenario_status defaults to true when absent.
                        if (!ruleLabelText.equals("") && enabled) {
                            updateBackgroundService(identifier, ruleLabelText);
                        }
                        // Called even for disabled rules. If no type-11 rule has this label, only
                        // the timer is set, to the current time.
                        scheduleNextRun(ruleLabelText);
                    }
                    updater.clearLocationRecords();
                    updater.updateLocationType();
                    updater.scheduleLocationAlarm("com.zennolin.action.LOCATION_UPDATE", 5000);
                    updater.setManualTrigger(false);
                    updater.updateFromRules("com.zennolin.action.RULE_STATUS_CHANGED", true, false);
                    break;
                case 2:
                    Log.d("ScenarioActivity", "onActivityResult->EDIT_REARRANCE_CODE");
                    // After reordering, rules are only re-evaluated; location state is left as it
                    // was.
                    updater.updateFromRules("com.zennolin.action.RULE_STATUS_CHANGED", true, false);
                default:
                    break;
            }
        }
        // Runs for every request and result code, including canceled ones, and then picks the
        // switcher child the same way onCreateView does.
        refreshList();
        if (database.countRows("scenario") > 0) {
            switcher.setDisplayedChild(0);
        } else {
            switcher.setDisplayedChild(1);
        }
    }

    // Computes the next trigger time of the rule's periodic timer from its repeat interval
    private void scheduleNextRun(final String ruleName) {
        String repeat = "0";
        int ruleId = 0;
        long startTime = 0;
        // Only the first row of rule_type 11 with this label is used, and its rule_condition2
        // holds the repeat index.
        Cursor c = database.queryRulesByTypeAndLabel(11, ruleName);
        Calendar cal = Calendar.getInstance();
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    ruleId = c.getInt(c.getColumnIndex("_id"));
                    repeat = c.getString(c.getColumnIndex("rule_condition2"));
                    // The calendar is cut back to the start of the current hour before the
                    // interval is added. For example, at 10:47 repeat 2 gives 11:00 and repeat 3
                    // gives 12:00.
                    cal.set(Calendar.MINUTE, 0);
                    cal.set(Calendar.SECOND, 0);
                    cal.set(Calendar.MILLISECOND, 0);
                    // An index outside 0–8 leaves the time at the start of the current hour.
                    switch (Integer.parseInt(repeat)) {
                        case 0:
                            cal.add(Calendar.MINUTE, 15);
                            break;
                        case 1:
                            cal.add(Calendar.MINUTE, 30);
                            break;
                        case 2:
                            cal.add(Calendar.HOUR_OF_DAY, 1);
                            break;
                        case 3:
                            cal.add(Calendar.HOUR_OF_DAY, 2);
                            break;
                        case 4:
                            cal.add(Calendar.HOUR_OF_DAY, 6);
                            break;
                        case 5:
                            cal.add(Calendar.HOUR_OF_DAY, 12);
                            break;
                        case 6:
                            // Index 6 gives midnight at the start of the next day.
                            cal.set(Calendar.HOUR_OF_DAY, 0);
                            cal.add(Calendar.DAY_OF_YEAR, 1);
                            break;
                        case 7:
                            cal.set(Calendar.HOUR_OF_DAY, 0);
                            // Indexes 7 and 8 go to midnight on the locale's first day of the
                            // current week, then one or two weeks later.
                            cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());
                            cal.add(Calendar.WEEK_OF_YEAR, 1);
                            break;
                        case 8:
                            cal.set(Calendar.HOUR_OF_DAY, 0);
                            cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());
                            cal.add(Calendar.WEEK_OF_YEAR, 2);
                            break;
                    }
                    startTime = cal.getTimeInMillis();
                    // The computed start is stored as an epoch-millisecond string in
                    // rule_condition3.
                    database.updateRuleField(ruleId, "rule_condition3", String.valueOf(startTime));
                }
            } catch (Exception e) {
                // A parse or database error is only printed. The timer below is still set from
                // whatever value cal holds at that point.
                e.printStackTrace();
            } finally {
                c.close();
            }
        }

        RuleProfileUpdater updater = new RuleProfileUpdater(getActivity());
        // Runs even when no row matched; in that case cal still holds the current time.
        updater.schedulePeriodicTimer("com.zennolin.action.PERIODIC_TIMER", cal.getTimeInMillis());
    }

    protected void refreshList() {
        Cursor cursor = database.queryTable("scenario", true);
        rows.clear();
        SharedPreferences sp = android.preference.PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("ACTIVE_PROFILE", Context.MODE_PRIVATE);
        // The stored scenarioId and active profile name decide which row shows as active.
        int scenarioId = sharedPreferences.getInt("scenarioId", -1);
        String profileName = sharedPreferences.getString("name", "");
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    Map<String, Object> map = new HashMap<>();
                    int statusIcon;
                    String identifier = String.valueOf(cursor.getInt(cursor.getColumnIndex("_id")));
                    String profile = cursor.getString(cursor.getColumnIndex("profile"));
                    String ruleLabelText = cursor.getString(cursor.getColumnIndex("scenario_label"));
                    String nextProfile = cursor.getString(cursor.getColumnIndex("next_profile"));
                    int isChecked = cursor.getInt(cursor.getColumnIndex("status"));
                    // An empty next_profile is replaced with the localized normal-profile name and
                    // written back, so later reads see that value.
                    if (nextProfile.equals("")) {
                        nextProfile = getString(R.string.normal);
                        database.updateScenarioField(cursor.getInt(cursor.getColumnIndex("_id")), "next_profile", nextProfile);
                    }
                    // The special markers resolve to a profile name from preferences, shown in
                    // parentheses. For example, previous_profile with prevProfile "Work" gives " |
                    // (Work)". An empty preference adds nothing after the profile name.
                    if (nextProfile.equals(getString(R.string.last_manual_trigger))) {
                        nextProfile = getActivity().getSharedPreferences("ACTIVE_PROFILE", Context.MODE_PRIVATE).getString("manual_profile", "");
                        if (!nextProfile.equals("")) {
                            nextProfile = " | (" + nextProfile + ")";
                        }
                    } else if (nextProfile.equals(getString(R.string.previous_profile))) {
                        nextProfile = getActivity().getSharedPreferences("ACTIVE_PROFILE", Context.MODE_PRIVATE).getString("prevProfile", "");
                        if (!nextProfile.equals("")) {
                            nextProfile = " | (" + nextProfile + ")";
                        }
                    } else {
                        // Any ordinary name is appended as " | Name".
                        nextProfile = " | " + nextProfile;
                    }
                    // The first palette color is the default. A stored color of -1 picks a palette
                    // entry by profile id: id 7 with a 5-color palette gives index 2.
                    int color = FeatureFlags.profileColors[0];
                    Cursor c1 = database.queryProfileByName(profile);
                    if (c1 != null) {
                        if (c1.moveToFirst()) {
                            color = c1.getInt(c1.getColumnIndex("color"));
                            if (color == -1) {
                                int index = c1.getInt(c1.getColumnIndex("_id")) % FeatureFlags.profileColors.length;
                                color = FeatureFlags.profileColors[index];
                            }
                        }
                        c1.close();
                    }
                    // Icon: 0 = off, 1 = active, 2 = enabled but not active, 3 = rules disabled
                    if (scenarioId == cursor.getInt(cursor.getColumnIndex("_id")) & isChecked == 1) {
                        statusIcon = 1;
                    } else if (isChecked == 1) {
                        statusIcon = 2;
                    } else {
                        statusIcon = 0;
                    }
                    if (!profileName.equals(profile) & isChecked == 1) {
                        statusIcon = 2;
                    }
                    if (!sp.getBoolean("enableRulePref", true)) {
                        statusIcon = 3;
                    }
                    map.put("rule_id", identifier);
                    map.put("profile", profile + nextProfile);
                    map.put("rule_label", ruleLabelText);
                    map.put("status_icon", statusIcon);
                    // buildRuleSummary runs its own queries for each row.
                    map.put("rule_condition1", buildRuleSummary(ruleLabelText));
                    map.put("profile_color", color);
                    rows.add(map);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        // The adapter is notified once, after all rows are rebuilt.
        ruleAdapter.notifyDataSetChanged();
    }

    /**
     * Joins condition names with " | ", listing the scheduler entry first and prefixing "x " to
     * negated ones. For example, a negated scheduler plus a rule of type 2 gives "x " + scheduler
     * text + " | " + ruleListArray[2]. No conditions give an empty string.
     */
    private String buildRuleSummary(String ruleName) {
        String conditionText = "";
        String[] ruleTypes = getResources().getStringArray(R.array.ruleListArray);
        int schedulerCount = database.countByColumn("schedulers", "label", ruleName);
        boolean notLogic = database.isNotLogicRow("schedulers", "label", ruleName);
        if (schedulerCount > 0) {
            if (notLogic) {
                conditionText += "x ";
            }
            conditionText += getString(R.string.scheduler);
        }
        Cursor cursor = database.queryByColumn("rules", "label", ruleName);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    int ruleId = cursor.getInt(cursor.getColumnIndex("rule_type"));
                    notLogic = cursor.getInt(cursor.getColumnIndex("not_logic")) == 1;
                    if (!conditionText.equals(""))
                        conditionText += " | ";
                    if (notLogic)
                        conditionText += "x ";
                    // rule_type indexes ruleListArray directly, so every stored type must be
                    // within that array's bounds.
                    conditionText += ruleTypes[ruleId];
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return conditionText;
    }

    /**
     * Returns true when at least one profile exists. Otherwise it shows the go-to-main dialog and
     * returns false, so callers simply stop.
     */
    public boolean hasProfiles() {
        boolean isProfile = false;
        if (database.countRows("profiles") == 0) {
            android.app.AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.addRuleButtonLabel));
            builder.setMessage(getString(R.string.add_new_profile_dialog_msg))
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.ok), new GoToMainClickListener(this))
                    .setNegativeButton(getString(R.string.cancel), new NoOpClickListener3(this));
            builder.show();
        } else {
            isProfile = true;
        }
        return isProfile;
    }

    public boolean setViewValue(View view, Object data, String textRepresentation) {
        // Only Integer values bound to ImageViews, status_icon and profile_color, are handled
        // here. Returning false leaves text binding to SimpleAdapter.
        if (view instanceof ImageView & data instanceof Integer) {
            ImageView iv = (ImageView) view;
            if ((Integer) data == 0) {
                iv.setImageResource(R.drawable.ic_rule_unchecked);
                iv.setColorFilter(getActivity().getResources().getColor(R.color.grey), PorterDuff.Mode.SRC_IN);
            } else if ((Integer) data == 1) {
                iv.setImageResource(R.drawable.ic_rule_checked);
                iv.setColorFilter(getActivity().getResources().getColor(R.color.green), PorterDuff.Mode.SRC_IN);
            } else if ((Integer) data == 2) {
                iv.setImageResource(R.drawable.ic_rule_unchecked);
                iv.setColorFilter(getActivity().getResources().getColor(R.color.yellow), PorterDuff.Mode.SRC_IN);
            } else if ((Integer) data == 3) {
                iv.setImageResource(R.drawable.ic_rule_unchecked);
                iv.setColorFilter(getActivity().getResources().getColor(R.color.grey), PorterDuff.Mode.SRC_IN);
            } else {
                // Any integer other than 0–3 is applied as a background color, which is how the
                // profile color swatch is drawn. A color value equal to 0–3 would instead take a
                // status branch.
                iv.setBackgroundColor((Integer) data);
            }
            return true;
        }
        return false;
    }

    void bindPsService() {
        getActivity().bindService(new Intent(getActivity(), PSService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        // bound is set as soon as the bind is requested, before onServiceConnected runs.
        bound = true;
    }

    void unbindPsService() {
        if (bound) {
            getActivity().unbindService(serviceConnection);
            bound = false;
        }
    }

    @Override
    public void onDestroy() {
        // Unbinding happens first, while the activity is still attached. After rows and database
        // are set to null, refreshList and queries on this instance can no longer run.
        unbindPsService();

        if (rows != null) {
            rows.clear();
            rows = null;
        }
        if (database != null) {
            database.close();
            database = null;
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("ACTIVE_PROFILE", Context.MODE_PRIVATE);
        boolean isRefresh = sharedPreferences.getBoolean("refresh_rule", true);
        // refresh_rule defaults to true, so the first resume refreshes the list. Both flags are
        // reset here, so later resumes skip the refresh until something sets one of them again.
        if (isRefresh | FeatureFlags.isLocked) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("refresh_rule", false);
            editor.apply();
            FeatureFlags.isLocked = false;
            refreshList();
        }
    }

    protected void openRearrange(int requestCode, int table) {
        int count = database.countRows("scenario");

        // With no rules, only a toast is shown and RearrangeActivity is not started.
        if (count == 0) {
            Toast.makeText(getActivity(), getString(R.string.nothing_rearrange), Toast.LENGTH_SHORT).show();
        } else {
            Intent intent = new Intent(getActivity(), RearrangeActivity.class);
            intent.putExtra("itemType", table);
            startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Contextual menu for a long-pressed row, acting on selectedRuleId and selectedRuleLabel.
     */
    class ScenarioActionModeCallback implements ActionMode.Callback {
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.scenario_context_menu, menu);
            return true;
        }

        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false means the menu needs no update after creation.
            return false;
        }

        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean isItemProcessed = true;

            switch (item.getItemId()) {
                case R.id.menu_edit:
                    openScenarioEditor(selectedRuleLabel, selectedRuleId, false);
                    // finish leads to onDestroyActionMode, which clears actionMode so taps toggle
                    // rules again.
                    mode.finish();
                    break;
                case R.id.menu_delete:
                    showDeleteDialog(selectedRuleLabel, selectedRuleId);
                    mode.finish();
                    break;
                default:
                    isItemProcessed = false;
                    break;
            }
            return isItemProcessed;
        }

        public void onDestroyActionMode(ActionMode mode) {
            // Redrawing clears the row highlight set by the long press.
            ruleAdapter.notifyDataSetChanged();
            actionMode = null;
        }
    }
}
