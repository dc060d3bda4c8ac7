/*
 * Drives the scenario screens through the ScenarioTestBase helpers: it opens the rule list, opens
 * editors by tap or long press, and closes them with Back or cancel, which hands each result to
 * the screen that opened it. Afterwards it checks the stored rows through rows/onlyRow, the texts
 * of list rows, toasts, dialogs and the ACTIVE_PROFILE preferences. Most tests write their own
 * scenarios with seed before touching the screens. Because the list fragment is built in @Before,
 * a test that seeds and then reads the list calls openRules again so the new rows show.
 * FeatureFlags.isDebug, set by one test, is put back by the base class after each test.
 */
package com.zennolin.ProfileScheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.BatteryManager;
import android.support.design.widget.NavigationView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Jobs 16-21: the scenario list, create, edit, switch on/off, delete, reorder. */
@RunWith(RobolectricTestRunner.class)
public class ScenarioJobsTest extends ScenarioTestBase {

    /** A scenario as the editors leave it: the scenario row, a saved time window and a saved NOT charger rule. */
    private int seed(String label, String profile, boolean on, int order) {
        // Each helper opens its own adapter and closes it before the screens run, so the
        // activities read the rows through their own connections.
        DbAdapter db = new DbAdapter(app).open();
        // The returned id is what later tests use to find this row by _id; order becomes the
        // row_order the rearrange test checks.
        int id = db.insertScenario(label, profile, on, "Normal", order);
        // A rule of type 2 with the charger text and NOT set; listShowsProfileNextAndConditions
        // expects it shown as "x Charger", and the editor test expects mNotLogic true.
        db.insertRule(label, "", 2, app.getString(R.string.charger_condition), "", true, "Normal", 0, 2, true, "", "");
        // The 08:00 to 17:00 window that the window editor later reports with startTime "08:00"
        // and repeatMonday true, and whose ok_save of 2 the rename and cancel tests read back.
        db.insertScheduler(label, "", "08:00", "17:00", true, true, false, false, false, false, false, false, "Normal", 0, 2, false);
        db.close();
        return id;
    }

    @Test
    public void listShowsProfileNextAndConditions() {
        seed("Work", "Meeting", true, 0);
        // The list was filled in @Before, before the seed, so it is reopened to read the new
        // scenario.
        openRules();
        View row = row(0);
        assertEquals("Work", text(row, R.id.text_label));
        // The profile and the next profile are joined by " | ".
        assertEquals("Meeting | Normal", text(row, R.id.text_profile));
        // the time window first, then the rules; "x " marks a NOT condition
        assertEquals("Schedule | x Charger", text(row, R.id.text_condition));
    }

    @Test
    public void createScenarioWithCondition() {
        // Profile index 1 of the add dialog; the assertions below show it is "Meeting", with the
        // next profile left at "Normal".
        ScenarioSettingsActivity editor = newScenario(1, "Car");
        // Condition index 1 opens a RuleSettingsActivity and is stored with rule_type 1.
        pickCondition(editor, 1);
        // Back on the rule editor hands its result to the scenario editor; only Back on the
        // scenario editor then stores the scenario.
        back(opened(editor, RuleSettingsActivity.class));
        back(editor);
        // onlyRow fails unless exactly one scenario carries this label.
        Map<String, String> scenario = onlyRow("scenario", "scenario_label", "Car");
        assertEquals("Meeting", scenario.get("profile"));
        assertEquals("Normal", scenario.get("next_profile"));
        assertEquals("1", scenario.get("status"));
        Map<String, String> rule = onlyRow("rules", "label", "Car");
        assertEquals("1", rule.get("rule_type"));
        assertEquals("2", rule.get("ok_save"));
        // close idled the main looper, so the list already shows the new scenario as row 0.
        assertEquals("Meeting | Normal", text(row(0), R.id.text_profile));
    }

    @Test
    public void newScenarioNameMustBeGivenAndNew() {
        seed("Work", "Meeting", true, 0);
        shadowOf(main).clickMenuItem(R.id.action_add);
        // Item 0 of the first dialog picks a profile; the name dialog follows.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AlertDialog nameDialog = ShadowAlertDialog.getLatestAlertDialog();
        // An empty name gives a toast and keeps the dialog, so the same dialog can be filled in
        // and pressed again.
        press(nameDialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.rule_empty_dialog_msg), ShadowToast.getTextOfLatestToast());
        ((EditText) nameDialog.findViewById(R.id.text_name)).setText("Work");
        press(nameDialog, DialogInterface.BUTTON_POSITIVE);
        // endsWith because the toast has text in front of the message.
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(app.getString(R.string.name_exist_dialog_msg)));
        // Neither refusal starts the scenario editor.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void freeBuildStopsAtEightScenariosWithBuyDialog() {
        // Eight scenarios reach the limit of the free build, so "add" shows the buy dialog in
        // place of the profile list.
        for (int i = 0; i < 8; i++) seed("S" + i, "Normal", false, i);
        shadowOf(main).clickMenuItem(R.id.action_add);
        AlertDialog buy = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.rule_limit_msg), shadowOf(buy).getMessage().toString());
        press(buy, DialogInterface.BUTTON_POSITIVE);
        // The started ACTION_VIEW intent is read from the application's shadow, not from main.
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void plusBuildAddsANinthScenario() {
        // With isDebug on, the same eight scenarios no longer block a ninth.
        FeatureFlags.isDebug = true;
        for (int i = 0; i < 8; i++) seed("S" + i, "Normal", false, i);
        ScenarioSettingsActivity editor = newScenario(0, "Ninth");
        pickCondition(editor, 2);
        back(opened(editor, RuleSettingsActivity.class));
        back(editor);
        assertEquals(1, rows("scenario", "scenario_label", "Ninth").size());
    }

    @Test
    public void editRenamesAndSavesOnBack() {
        int id = seed("Work", "Meeting", true, 0);
        openRules();
        ScenarioSettingsActivity editor = editScenario(0);
        // Switches the scenario off (status 1 becomes 0).
        editor.findViewById(R.id.rule_enable).performClick();
        editor.findViewById(R.id.rule_profile).performClick();
        // Profile item 2 is stored as "Silent".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        editor.findViewById(R.id.next_profile).performClick();
        // Next-profile item 1 is stored as the previous_profile string.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        editor.findViewById(R.id.rule_label).performClick();
        AlertDialog nameDialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) nameDialog.findViewById(R.id.text_name)).setText("Office");
        press(nameDialog, DialogInterface.BUTTON_POSITIVE);
        // the minus of the second row (the charger rule) marks it for removal
        editor.findViewById(R.id.rule_condition2).findViewById(R.id.minus_icon).performClick();
        back(editor);
        Map<String, String> scenario = onlyRow("scenario", "_id", "" + id);
        assertEquals("Office", scenario.get("scenario_label"));
        assertEquals("0", scenario.get("status"));
        assertEquals("Silent", scenario.get("profile"));
        assertEquals(app.getString(R.string.previous_profile), scenario.get("next_profile"));
        // The window moves to the new label and stays saved with ok_save 2.
        assertEquals("2", onlyRow("schedulers", "label", "Office").get("ok_save"));
        assertEquals(0, rows("rules", "label", "Office").size());
        // Renaming leaves no rule or window under the old label.
        assertEquals(0, rows("rules", "label", "Work").size() + rows("schedulers", "label", "Work").size());
    }

    @Test
    public void tappingAConditionOpensItsEditorWithTheStoredValues() {
        seed("Work", "Meeting", true, 0);
        openRules();
        ScenarioSettingsActivity editor = editScenario(0);
        // The first condition row opens the window editor filled from the stored window.
        editor.findViewById(R.id.rule_condition1).performClick();
        SchedulerSettingsActivity window = opened(editor, SchedulerSettingsActivity.class);
        assertEquals("08:00", window.startTime);
        assertTrue(window.repeatMonday);
        back(window);
        editor.findViewById(R.id.rule_condition2).performClick();
        RuleSettingsActivity rule = opened(editor, RuleSettingsActivity.class);
        assertTrue(rule.mNotLogic);
        // Clears NOT; Back then shows the condition without the "x " mark.
        rule.findViewById(R.id.not_logic).performClick();
        back(rule);
        assertEquals(app.getString(R.string.charger_condition), text(editor.findViewById(R.id.rule_condition2), R.id.text_condition));
        // The cleared NOT reaches the database only when the scenario editor saves on Back.
        back(editor);
        assertEquals("0", onlyRow("rules", "label", "Work").get("not_logic"));
        assertEquals("Schedule | Charger", text(row(0), R.id.text_condition));
    }

    @Test
    public void refusingTheBackgroundServiceSwitchesTheNewScenarioOff() {
        ScenarioSettingsActivity editor = newScenario(0, "Screen");
        // Condition index 12; item 1 of its condition dialog is a choice that needs the background
        // service, so saving asks for it.
        pickCondition(editor, 12);
        RuleSettingsActivity rule = opened(editor, RuleSettingsActivity.class);
        rule.findViewById(R.id.rule_condition).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        back(rule);
        back(editor);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.require_bg_service), shadowOf(ask).getMessage().toString());
        // Refusing keeps the scenario but stores it with status 0.
        press(ask, DialogInterface.BUTTON_NEGATIVE);
        assertEquals("0", onlyRow("scenario", "scenario_label", "Screen").get("status"));
    }

    @Test
    public void cancelRevertsConditionChangesAndRename() {
        seed("Work", "Meeting", true, 0);
        openRules();
        ScenarioSettingsActivity editor = editScenario(0);
        // Removes the time window (row 1), then adds a type 1 rule before renaming.
        editor.findViewById(R.id.rule_condition1).findViewById(R.id.minus_icon).performClick();
        pickCondition(editor, 1);
        back(opened(editor, RuleSettingsActivity.class));
        editor.findViewById(R.id.rule_label).performClick();
        AlertDialog nameDialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) nameDialog.findViewById(R.id.text_name)).setText("Office");
        press(nameDialog, DialogInterface.BUTTON_POSITIVE);
        // During editing the rows are already under the new label: the charger rule and the new
        // one, 2 in all.
        assertEquals(2, rows("rules", "label", "Office").size());
        // Cancel brings back the label, the window and the single type 2 rule as they were before
        // editing.
        cancel(editor);
        assertEquals("Work", text(row(0), R.id.text_label));
        assertEquals("2", onlyRow("schedulers", "label", "Work").get("ok_save"));
        assertEquals("2", onlyRow("rules", "label", "Work").get("rule_type"));
    }

    @Test
    public void newScenarioCancelledOrWithoutConditionsIsNotStored() {
        ScenarioSettingsActivity editor = newScenario(0, "Nothing");
        // Back with no condition keeps the editor open with the condition_blank toast.
        editor.onBackPressed();
        assertFalse(editor.isFinishing());
        assertEquals(app.getString(R.string.condition_blank), ShadowToast.getTextOfLatestToast());
        pickCondition(editor, 1);
        back(opened(editor, RuleSettingsActivity.class));
        // Cancel on a new scenario stores nothing, even after a condition was added.
        cancel(editor);
        assertEquals(0, rows("rules", "label", "Nothing").size());
        assertEquals(0, rows("scenario", "scenario_label", "Nothing").size());
    }

    @Test
    public void tapSwitchesScenarioAndRerunsRules() {
        // the charger is plugged in, so the scenario's condition holds (NOT is cleared below)
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, 1));
        // Seeded off, so the first tap switches it on.
        int id = seed("Work", "Meeting", false, 0);
        DbAdapter db = new DbAdapter(app).open();
        // With NOT cleared and the window deleted, the only condition left is the plugged-in
        // charger, which holds.
        db.updateIntByColumn("rules", "label", "Work", "not_logic", 0);
        db.deleteSchedulerByLabel("Work");
        db.close();
        openRules();
        // Tapping the row switches the scenario on and runs its rules, so the active profile
        // becomes Meeting with this scenario's id.
        shadowOf(fragment.getListView()).performItemClick(0);
        assertEquals("1", onlyRow("scenario", "_id", "" + id).get("status"));
        assertEquals(id, app.getSharedPreferences("ACTIVE_PROFILE", 0).getInt("scenarioId", -1));
        assertEquals("Meeting", app.getSharedPreferences("ACTIVE_PROFILE", 0).getString("name", ""));
        // A second tap switches it off; scenarioId falls back to -1 and the active profile to the
        // next profile, Normal.
        shadowOf(fragment.getListView()).performItemClick(0);
        assertEquals("0", onlyRow("scenario", "_id", "" + id).get("status"));
        assertEquals(-1, app.getSharedPreferences("ACTIVE_PROFILE", 0).getInt("scenarioId", -1));
        assertEquals("Normal", app.getSharedPreferences("ACTIVE_PROFILE", 0).getString("name", ""));
    }

    @Test
    public void pickingAProfileByHandCancelsAOneOffTimeWindow() {
        java.util.Calendar now = java.util.Calendar.getInstance();
        // %tR formats as 24-hour HH:MM; at 14:30 this gives "13:30" to "15:30", a window that
        // holds now.
        String from = String.format("%tR", now.getTimeInMillis() - 3600000), to = String.format("%tR", now.getTimeInMillis() + 3600000);
        DbAdapter db = new DbAdapter(app).open();
        int id = db.insertScenario("Lunch", "Meeting", false, "Normal", 0);
        // No weekday flag is set, so this is the one-off window the test cancels.
        db.insertScheduler("Lunch", "", from, to, true, false, false, false, false, false, false, false, "Normal", 0, 2, false);
        db.close();
        openRules();
        shadowOf(fragment.getListView()).performItemClick(0);
        assertEquals("Meeting", app.getSharedPreferences("ACTIVE_PROFILE", 0).getString("name", ""));
        NavigationView nav = main.findViewById(R.id.nav_view);
        // The drawer's profile item; the looper is idled so the fragment change is committed
        // before it is looked up.
        nav.getMenu().performIdentifierAction(R.id.nav_profile, 0);
        ShadowLooper.idleMainLooper();
        ProfileListFragment profiles = (ProfileListFragment) main.getSupportFragmentManager().findFragmentById(R.id.frame);
        // Choosing profile 2 by hand while the window runs cancels it: a toast, the
        // cancel_scheduler flag and status 0.
        shadowOf(profiles.getListView()).performItemClick(2);
        assertEquals(app.getString(R.string.cancel_scheduler), ShadowToast.getTextOfLatestToast());
        assertTrue(app.getSharedPreferences("ACTIVE_PROFILE", 0).getBoolean("cancel_scheduler", false));
        assertEquals("0", onlyRow("scenario", "_id", "" + id).get("status"));
        // the next start of a window lifts the cancel again
        new AlarmReceiver().onReceive(app, new Intent("com.zennolin.action.SCHEDULER")
                .putExtra("identifier", id).putExtra("repeat", false).putExtra("startAlarm", true));
        // The default true makes a missing key fail too, so the alarm must write false.
        assertFalse(app.getSharedPreferences("ACTIVE_PROFILE", 0).getBoolean("cancel_scheduler", true));
    }

    @Test
    public void deleteRemovesScenarioRulesAndSchedulers() {
        seed("Work", "Meeting", true, 0);
        seed("Home", "Night", true, 1);
        openRules();
        // Long press on row 0 (Work), then "delete" from the action mode; the positive button
        // confirms.
        longClick(0).getMenu().performIdentifierAction(R.id.menu_delete, 0);
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, rows("scenario", "scenario_label", "Work").size());
        assertEquals(0, rows("rules", "label", "Work").size() + rows("schedulers", "label", "Work").size());
        // Home's rule is untouched, and the list shrinks to one row.
        assertEquals(1, rows("rules", "label", "Home").size());
        assertEquals(1, fragment.getListView().getCount());
    }

    @Test
    public void rearrangeWritesRowOrder() {
        int work = seed("Work", "Meeting", true, 0);
        int home = seed("Home", "Night", true, 1);
        // The rearrange screen is started from main's menu.
        shadowOf(main).clickMenuItem(R.id.action_rearrange);
        RearrangeActivity rearrange = opened(main, RearrangeActivity.class);
        ListView list = rearrange.findViewById(android.R.id.list);
        // Without a measure and layout pass the rows have no size or position to aim the touches
        // at.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        View first = list.getChildAt(0), grabber = first.findViewById(R.id.imgGrabber);
        int[] at = new int[2], base = new int[2];
        grabber.getLocationInWindow(at);
        list.getLocationInWindow(base);
        // The grabber's centre in list coordinates; with the grabber at window x 650, the list at
        // 0 and a width of 40, x is 670.
        float x = at[0] - base[0] + grabber.getWidth() / 2f;
        // Starts halfway down row 0 and drops 2 px above the bottom of row 1, so the drop lands
        // inside the second row.
        float y = first.getHeight() / 2f, to = list.getChildAt(1).getBottom() - 2;
        // Down, move and up with event times 0, 10 and 20 ms form one drag of the first row.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x, to, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x, to, 0));
        // Back stores the new order: Work drops to row_order 1, and Home comes first in the list.
        back(rearrange);
        assertEquals("1", onlyRow("scenario", "_id", "" + work).get("row_order"));
        assertEquals("0", onlyRow("scenario", "_id", "" + home).get("row_order"));
        assertEquals("Home", text(row(0), R.id.text_label));
    }
}
