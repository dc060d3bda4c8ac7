package com.zennolin.ProfileScheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.support.design.widget.NavigationView;
import android.view.ActionMode;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The user's way to the scenario screens: MainActivity from the launcher, the drawer's "Rule" item, the
 * screens each tap opens, and Back handing the result to the screen that opened them.
 */
abstract class ScenarioTestBase {
    Application app;
    MainActivity main;
    ScenarioFragment fragment;
    private final Map<Activity, Intent> openedBy = new HashMap<>();
    private final Map<Activity, Activity> opener = new HashMap<>();
    private final Map<Activity, ActivityController<?>> controllers = new HashMap<>();

    @Before
    public void openRuleScreen() {
        app = RuntimeEnvironment.getApplication();
        // The device's part: the system always keeps a sticky battery broadcast.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, MainActivity.class.getName());
        main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        shadowOf(app).clearNextStartedActivities(); // the intro shown at first start
        openRules();
    }

    /** The drawer's "Rule" item: the scenario list. */
    void openRules() {
        NavigationView nav = main.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(R.id.nav_rule, 0);
        ShadowLooper.idleMainLooper();
        fragment = (ScenarioFragment) main.getSupportFragmentManager().findFragmentById(R.id.frame);
    }

    View row(int position) {
        ListView list = fragment.getListView();
        shadowOf(list).populateItems();
        return list.getChildAt(position);
    }

    /** A long press on a row starts the action mode of the list. */
    ActionMode longClick(int position) {
        ListView list = fragment.getListView();
        list.getOnItemLongClickListener().onItemLongClick(list, row(position), position, position);
        return fragment.actionMode;
    }

    /** Long press, then "edit": the scenario editor of that row. */
    ScenarioSettingsActivity editScenario(int position) {
        longClick(position).getMenu().performIdentifierAction(R.id.menu_edit, 0);
        return opened(main, ScenarioSettingsActivity.class);
    }

    @After
    public void resetFlags() {
        FeatureFlags.isDebug = false;
    }

    /** Menu "add", a profile from the list, a name: the scenario editor that opens. */
    ScenarioSettingsActivity newScenario(int profileIndex, String name) {
        shadowOf(main).clickMenuItem(R.id.action_add);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(profileIndex);
        AlertDialog nameDialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) nameDialog.findViewById(R.id.text_name)).setText(name);
        press(nameDialog, DialogInterface.BUTTON_POSITIVE);
        return opened(main, ScenarioSettingsActivity.class);
    }

    /** A dialog button; the dialog hands the click on through the main looper. */
    static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The "+" of the conditions header, then the condition type at index item of the list. */
    void pickCondition(ScenarioSettingsActivity editor, int item) {
        editor.findViewById(R.id.icon_image).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        ShadowLooper.idleMainLooper();
    }

    /** The activity that from started last, built and shown as Android would. */
    <T extends Activity> T opened(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        T activity = controller.get();
        openedBy.put(activity, intent);
        opener.put(activity, from);
        controllers.put(activity, controller);
        return activity;
    }

    /** Back pressed on the screen: it closes and its result goes to the screen that opened it. */
    void back(Activity screen) {
        screen.onBackPressed();
        close(screen);
    }

    /** The cancel item of the screen's menu. */
    void cancel(Activity screen) {
        shadowOf(screen).clickMenuItem(R.id.menu_cancel);
        close(screen);
    }

    void close(Activity screen) {
        assertTrue("screen stays open", screen.isFinishing());
        controllers.get(screen).pause().stop().destroy();
        ShadowActivity shadow = shadowOf(screen);
        shadowOf(opener.get(screen)).receiveResult(openedBy.get(screen), shadow.getResultCode(), shadow.getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    /** The rows the engine reads for a table and label, as column -> text. */
    List<Map<String, String>> rows(String table, String column, String value) {
        DbAdapter db = new DbAdapter(app).open();
        List<Map<String, String>> list = new ArrayList<>();
        Cursor c = db.queryByColumn(table, column, value);
        while (c.moveToNext()) {
            Map<String, String> row = new HashMap<>();
            for (int i = 0; i < c.getColumnCount(); i++) row.put(c.getColumnName(i), c.getString(i));
            list.add(row);
        }
        c.close();
        db.close();
        return list;
    }

    Map<String, String> onlyRow(String table, String column, String value) {
        List<Map<String, String>> list = rows(table, column, value);
        assertEquals(table + " rows for " + value, 1, list.size());
        return list.get(0);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
