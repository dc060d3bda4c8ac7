/*
 * Drives the scenario editor and its condition editors as a user would, through Robolectric views,
 * dialogs and activity results, then checks the rows they leave in the schedulers, rules and
 * calendar tables. Each test opens a new or stored scenario through the base class and adds a
 * condition by its type number. It fills that condition's own dialog or picker, then backs out of
 * each screen in turn; the rows are read only after the editors are closed. Besides stored values,
 * the tests check the limits the editor enforces through toasts, the calendar permission request,
 * the prompt to start the background service and the alarm a periodic rule schedules.
 */
package com.zennolin.ProfileScheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import java.util.Collections;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Jobs 23-36 and 39: each condition editor of a scenario, as the rows are stored for the engine. */
@RunWith(RobolectricTestRunner.class)
public class ScenarioConditionsTest extends ScenarioTestBase {

    /**
     * Picks the condition type in the scenario editor and returns the RuleSettingsActivity that
     * the pick opened.
     */
    private RuleSettingsActivity addRule(ScenarioSettingsActivity editor, int type) {
        pickCondition(editor, type);
        return opened(editor, RuleSettingsActivity.class);
    }

    /** Taps the condition row of the rule editor: its type's own dialog opens. */
    private AlertDialog editCondition(RuleSettingsActivity rule) {
        // Idling lets the dialog built by the click be shown before it is fetched as the latest
        // one.
        rule.findViewById(R.id.rule_condition).performClick();
        ShadowLooper.idleMainLooper();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void choose(AlertDialog dialog, int item) {
        // Idling after the click lets the item's handler finish, including any dialog or activity
        // it opens.
        shadowOf(dialog).clickOnItem(item);
        ShadowLooper.idleMainLooper();
    }

    private static void setTime(int hour, int minute) {
        // The cast fails if the latest dialog is not a time picker, so a missing picker shows up
        // as an error here.
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        press(picker, DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void timeWindowWithRepeatDaysAndNot() {
        ScenarioSettingsActivity editor = newScenario(0, "Office");
        pickCondition(editor, 0);
        SchedulerSettingsActivity window = opened(editor, SchedulerSettingsActivity.class);
        setTime(8, 0); // a new window asks for its start at once
        window.findViewById(R.id.scheduler_end_time).performClick();
        setTime(17, 30);
        window.findViewById(R.id.scheduler_repeat).performClick();
        AlertDialog days = ShadowAlertDialog.getLatestAlertDialog();
        // Items 0 and 4 of the repeat list set the Monday and Friday flags, as the stored 1 0 0 0
        // 1 0 0 shows.
        choose(days, 0);
        choose(days, 4);
        press(days, DialogInterface.BUTTON_POSITIVE);
        window.findViewById(R.id.not_logic).performClick();
        // The window row is checked only after both editors are closed, by which point it carries
        // ok_save 2 and not_logic 1.
        back(window);
        back(editor);
        Map<String, String> row = onlyRow("schedulers", "label", "Office");
        assertEquals("08:00", row.get("start_time"));
        assertEquals("17:30", row.get("end_time"));
        assertEquals("1 0 0 0 1 0 0", row.get("monday") + " " + row.get("tuesday") + " " + row.get("wednesday") + " "
                + row.get("thursday") + " " + row.get("friday") + " " + row.get("saturday") + " " + row.get("sunday"));
        assertEquals("1", row.get("not_logic"));
        assertEquals("2", row.get("ok_save"));
    }

    @Test
    public void conditionLimitsHold() {
        ScenarioSettingsActivity editor = newScenario(0, "Busy");
        pickCondition(editor, 0);
        SchedulerSettingsActivity window = opened(editor, SchedulerSettingsActivity.class);
        setTime(9, 0);
        back(window);
        // With one window stored, a second window is refused with scheduler_limit_msg, and a
        // calendar condition with scheduler_calendar_msg.
        pickCondition(editor, 0);
        assertEquals(app.getString(R.string.scheduler_limit_msg), ShadowToast.getTextOfLatestToast());
        pickCondition(editor, 5);
        assertEquals(app.getString(R.string.scheduler_calendar_msg), ShadowToast.getTextOfLatestToast());
        back(addRule(editor, 1));
        // A second rule of a type already in use is refused with same_rule_type_msg.
        pickCondition(editor, 1);
        assertEquals(app.getString(R.string.same_rule_type_msg), ShadowToast.getTextOfLatestToast());
        back(addRule(editor, 2));
        // With one window and two rules stored, the add icon shows condition_max_msg and no
        // further activity is started.
        editor.findViewById(R.id.icon_image).performClick();
        assertEquals(app.getString(R.string.condition_max_msg), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(editor).getNextStartedActivity());
    }

    @Test
    public void switchConditionsStoreTypeAndNot() {
        // headset, charger, car dock and desk dock share one editor: the type sets the condition text
        ScenarioSettingsActivity editor = newScenario(0, "Plugged");
        RuleSettingsActivity headset = addRule(editor, 1);
        headset.findViewById(R.id.not_logic).performClick();
        back(headset);
        // Type 9 gets no editing: its condition text comes from the type alone, dock_condition,
        // with not_logic left at 0.
        back(addRule(editor, 9));
        back(editor);
        // The assertions require rows to return the headset rule first and the dock rule second,
        // in the order they were added.
        Map<String, String> first = rows("rules", "label", "Plugged").get(0);
        Map<String, String> second = rows("rules", "label", "Plugged").get(1);
        assertEquals("1", first.get("rule_type"));
        assertEquals("1", first.get("not_logic"));
        assertEquals("9", second.get("rule_type"));
        assertEquals(app.getString(R.string.dock_condition), second.get("rule_condition1"));
        assertEquals("0", second.get("not_logic"));
    }

    @Test
    public void batteryRangeFromPickers() {
        ScenarioSettingsActivity editor = newScenario(0, "Low");
        RuleSettingsActivity rule = addRule(editor, 4);
        // Leaving the editor before any range is set is refused with condition_blank.
        rule.onBackPressed(); // no range yet
        assertEquals(app.getString(R.string.condition_blank), ShadowToast.getTextOfLatestToast());
        AlertDialog range = editCondition(rule);
        // The activity's own pickers are set while the range dialog is open; OK stores them as 20%
        // - 80%, the same text the engine tests store directly.
        rule.pickerMin.setValue(20);
        rule.pickerMax.setValue(80);
        press(range, DialogInterface.BUTTON_POSITIVE);
        back(rule);
        back(editor);
        assertEquals("20% - 80%", onlyRow("rules", "label", "Low").get("rule_condition1"));
    }

    /** The device's calendar provider with two visible calendars. */
    public static class Calendars extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Any query gets the same two calendars, ids 7 and 9, whatever the URI, projection or
         * selection.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{"_id", "calendar_displayName"});
            c.addRow(new Object[]{7, "Work"});
            c.addRow(new Object[]{9, "Family"});
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void calendarEventAfterPermissionWithCalendarsKeywordAllDayAndStatus() {
        Robolectric.setupContentProvider(Calendars.class, "com.android.calendar");
        ScenarioSettingsActivity editor = newScenario(0, "Meetings");
        RuleSettingsActivity rule = addRule(editor, 5);
        // The rule editor asks for READ_CALENDAR first; the grant is then delivered by hand with
        // request code 56, as the shadow only records the request.
        assertEquals(Manifest.permission.READ_CALENDAR, shadowOf(rule).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR);
        rule.onRequestPermissionsResult(56, new String[]{Manifest.permission.READ_CALENDAR},
                new int[]{PackageManager.PERMISSION_GRANTED});
        SelectCalendarActivity calendars = opened(rule, SelectCalendarActivity.class);
        ListView list = calendars.findViewById(android.R.id.list);
        // Item 1 is Family, id 9, which is stored with cal_status 1 while Work, id 7, gets 0.
        shadowOf(list).performItemClick(1);
        back(calendars);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.keyword_edittext)).setText("standup");
        ((CheckBox) dialog.findViewById(R.id.checkbox_allday)).setChecked(true);
        ((Spinner) dialog.findViewById(R.id.status_spinner)).setSelection(1);
        // Idling lets the spinner's new selection reach its listener before OK is pressed.
        ShadowLooper.idleMainLooper();
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        back(rule);
        // Once a calendar rule exists, a time window is refused with scheduler_calendar_msg.
        pickCondition(editor, 0);
        assertEquals(app.getString(R.string.scheduler_calendar_msg), ShadowToast.getTextOfLatestToast());
        back(editor);
        Map<String, String> stored = onlyRow("rules", "label", "Meetings");
        assertEquals("5", stored.get("rule_type"));
        assertEquals("standup", stored.get("rule_condition1"));
        // The checked all-day box is stored as 1 in rule_condition3 and the status spinner
        // position as 1 in rule_condition4.
        assertEquals("1", stored.get("rule_condition3"));
        assertEquals("1", stored.get("rule_condition4"));
        assertEquals("2", stored.get("ok_save"));
        Map<String, String> family = onlyRow("calendar", "cal_id", "9");
        // Calendar rows point back at the rule through its _id in cal_rule_id.
        assertEquals(stored.get("_id"), family.get("cal_rule_id"));
        assertEquals("1", family.get("cal_status"));
        assertEquals("0", onlyRow("calendar", "cal_id", "7").get("cal_status"));
    }

    @Test
    public void calendarConditionAddedToAStoredScenarioGoesWithCancel() {
        Robolectric.setupContentProvider(Calendars.class, "com.android.calendar");
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR);
        DbAdapter db = new DbAdapter(app).open();
        // A stored scenario with one headset rule, type 1, is written straight into the database
        // before the rule list opens.
        db.insertScenario("Work", "Meeting", true, "Normal", 0);
        db.insertRule("Work", "", 1, app.getString(R.string.headset_condition), "", true, "Normal", 0, 2, false, "", "");
        db.close();
        openRules();
        ScenarioSettingsActivity editor = editScenario(0);
        RuleSettingsActivity rule = addRule(editor, 5);
        back(opened(rule, SelectCalendarActivity.class)); // no calendar picked: any event
        back(rule);
        // The calendar rule row is written as soon as its editor closes, so the scenario has two
        // rules before the cancel.
        assertEquals(2, rows("rules", "label", "Work").size());
        cancel(editor);
        // Cancelling the scenario editor removes the added row and leaves only the headset rule.
        assertEquals("1", onlyRow("rules", "label", "Work").get("rule_type"));
    }

    @Test
    public void bluetoothOnOrPairedDevice() {
        BluetoothDevice kit = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(kit).setName("Car kit");
        // The shadow adapter reports a single bonded device, so the paired-device list has one
        // entry.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(kit));
        ScenarioSettingsActivity editor = newScenario(0, "Drive");
        RuleSettingsActivity rule = addRule(editor, 6);
        choose(editCondition(rule), 0);
        // Item 0 stores the marker *_ON_*; item 2 opens the paired-device list, and its pick
        // replaces the marker with the device name.
        assertEquals("*_ON_*", rule.mCondition1);
        choose(editCondition(rule), 2);
        choose(ShadowAlertDialog.getLatestAlertDialog(), 0);
        back(rule);
        back(editor);
        assertEquals("Car kit", onlyRow("rules", "label", "Drive").get("rule_condition1"));
    }

    @Test
    public void wifiAnyOrSavedNetwork() {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration home = new WifiConfiguration();
        // The SSID keeps the quotes WifiConfiguration uses for named networks, and the stored
        // condition keeps them too.
        home.SSID = "\"HomeNet\"";
        wifi.addNetwork(home);
        ScenarioSettingsActivity editor = newScenario(0, "AtHome");
        RuleSettingsActivity rule = addRule(editor, 7);
        choose(editCondition(rule), 1);
        // Item 1 stores the marker *_ANY_*; item 2 opens the saved-network list, and its pick
        // replaces the marker.
        assertEquals("*_ANY_*", rule.mCondition1);
        choose(editCondition(rule), 2);
        choose(ShadowAlertDialog.getLatestAlertDialog(), 0);
        back(rule);
        back(editor);
        assertEquals("\"HomeNet\"", onlyRow("rules", "label", "AtHome").get("rule_condition1"));
    }

    @Test
    public void locationFromStoreMapOrCellIds() {
        DbAdapter db = new DbAdapter(app).open();
        db.insertLocation(0, 1000, "Home", "51.5,-0.12");
        db.close();
        ScenarioSettingsActivity editor = newScenario(0, "Near");
        RuleSettingsActivity rule = addRule(editor, 8);
        // Item 0 lists the stored locations; picking Home gives a condition with the
        // location_store: prefix.
        choose(editCondition(rule), 0);
        choose(ShadowAlertDialog.getLatestAlertDialog(), 0);
        assertEquals("location_store:Home", rule.mCondition1);
        choose(editCondition(rule), 1);
        Intent map = shadowOf(rule).getNextStartedActivity();
        assertEquals(ShowMapActivity.class.getName(), map.getComponent().getClassName());
        // The map's result is fed back by hand; its location_coordinate extra gets the
        // location_coordinate: prefix.
        shadowOf(rule).receiveResult(map, Activity.RESULT_OK, new Intent().putExtra("location_coordinate", "48.8,2.3"));
        assertEquals("location_coordinate:48.8,2.3", rule.mCondition1);
        choose(editCondition(rule), 2);
        Intent cells = shadowOf(rule).getNextStartedActivity();
        assertEquals(SelectCellIdActivity.class.getName(), cells.getComponent().getClassName());
        // Each choice replaces mCondition1, so only the last one reaches the row: the cell ids
        // with the cell_id: prefix.
        shadowOf(rule).receiveResult(cells, Activity.RESULT_OK, new Intent().putExtra("cell_id", "1234|5678"));
        back(rule);
        back(editor);
        assertEquals("cell_id:1234|5678", onlyRow("rules", "label", "Near").get("rule_condition1"));
    }

    @Test
    public void orientationAndScreenAskForTheBackgroundService() {
        ScenarioSettingsActivity editor = newScenario(0, "Desk");
        RuleSettingsActivity flat = addRule(editor, 10);
        // Orientation item 1 stores flat_down; screen item 0 stores 1.
        choose(editCondition(flat), 1);
        back(flat);
        RuleSettingsActivity screen = addRule(editor, 12);
        choose(editCondition(screen), 0);
        back(screen);
        back(editor);
        Map<String, String> first = rows("rules", "label", "Desk").get(0);
        Map<String, String> second = rows("rules", "label", "Desk").get(1);
        assertEquals("flat_down", first.get("rule_condition1"));
        assertEquals("1", second.get("rule_condition1"));
        // After the editor closes, a dialog asks for the background service; OK starts PSService
        // and turns enableBgServicePref on.
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.require_bg_service), shadowOf(ask).getMessage().toString());
        press(ask, DialogInterface.BUTTON_POSITIVE);
        assertEquals(PSService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("enableBgServicePref", false));
    }

    @Test
    public void periodicWindowRefusesOnForLongerThanRepeatAndRunsFromTheHour() {
        ScenarioSettingsActivity editor = newScenario(1, "Pulse");
        RuleSettingsActivity rule = addRule(editor, 11);
        AlertDialog dialog = editCondition(rule);
        ((Spinner) dialog.findViewById(R.id.duration_spinner)).setSelection(5); // on for 2 hours
        ShadowLooper.idleMainLooper();
        press(dialog, DialogInterface.BUTTON_POSITIVE); // repeat every 15 minutes
        // The chosen on-time is longer than the repeat, so OK is refused with duration_repeat_msg
        // and the dialog has to be opened again.
        assertEquals(app.getString(R.string.duration_repeat_msg), ShadowToast.getTextOfLatestToast());
        dialog = editCondition(rule);
        ((Spinner) dialog.findViewById(R.id.repeat_spinner)).setSelection(5); // every 12 hours
        ShadowLooper.idleMainLooper();
        // With the repeat also at position 5, OK is accepted and both spinner positions are stored
        // as 5 in rule_condition1 and rule_condition2.
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        back(rule);
        back(editor);
        Map<String, String> stored = onlyRow("rules", "label", "Pulse");
        assertEquals("5", stored.get("rule_condition1"));
        assertEquals("5", stored.get("rule_condition2"));
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // rule_condition3 holds the same instant as the trigger time of the next scheduled alarm.
        assertEquals(Long.parseLong(stored.get("rule_condition3")), shadowOf(alarms).getNextScheduledAlarm().triggerAtTime);
        // the first window opens at the start of this hour, so it is on now
        assertEquals("Meeting", app.getSharedPreferences("ACTIVE_PROFILE", 0).getString("name", ""));
    }
}
