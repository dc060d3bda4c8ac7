/*
 * Robolectric tests that drive the profile settings screen end to end. Each test starts
 * MainActivity and opens ProfileSettingsActivity with the intent that the list's add or edit
 * action starts. It then taps rows, answers their dialogs or sub-activities, and checks the saved
 * profile table through a DbAdapter opened on the same application. Edits are committed when the
 * settings screen is backed out and torn down, while cancelling through its menu must leave the
 * database as it was, including renamed scenarios and whitelist rows. Results are passed back by
 * hand with receiveResult, since Robolectric only records started activities and never runs them.
 * Helpers from ProfileJobsTest pick list rows and press dialog buttons.
 */
package com.zennolin.ProfileScheduler;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.larswerkman.holocolorpicker.ColorPicker;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Job 6: the rows and sub-screens of ProfileSettingsActivity, opened from the profile list. */
@RunWith(RobolectricTestRunner.class)
public class ProfileSettingsTest {
    private Application app;
    private MainActivity main;
    private ProfileListFragment list;
    /**
     * Opened in launch and closed after each test; tests seed rows and read saved columns through
     * it.
     */
    private DbAdapter db;

    @Before
    public void launch() {
        app = RuntimeEnvironment.getApplication();
        // Sticky broadcast so anything reading the battery status while MainActivity starts gets
        // an intent instead of null.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
        db = new DbAdapter(app).open();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, MainActivity.class.getName());
        // setup() runs create, start, resume and visible, so the list fragment is in place for the
        // lookup below.
        main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // Runs work posted to the main looper during launch before the fragment is looked up.
        ShadowLooper.idleMainLooper();
        list = (ProfileListFragment) main.getSupportFragmentManager().findFragmentById(R.id.frame);
        // Empties the queue of activities started during launch, so the helpers'
        // getNextStartedActivity returns the intent a test triggers rather than a leftover. The
        // loop body is empty because each call itself removes one intent.
        while (shadowOf(main).getNextStartedActivity() != null) { }
    }

    @After
    public void close() {
        db.close();
    }

    /**
     * Starts editing through the list row's edit menu action and returns the intent it launched,
     * or null if nothing was started.
     */
    private Intent edit(String name) {
        ProfileJobsTest.action(main, list, name, R.id.menu_edit);
        return shadowOf(main).getNextStartedActivity();
    }

    /**
     * Adds a profile through the add menu and name dialog; the returned intent is what opens the
     * new profile's settings.
     */
    private Intent add(String name) {
        shadowOf(main).clickMenuItem(R.id.action_add);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) d.findViewById(R.id.text_name)).setText(name);
        ProfileJobsTest.click(d, DialogInterface.BUTTON_POSITIVE);
        return shadowOf(main).getNextStartedActivity();
    }

    /**
     * Clicks a settings row and idles the looper, so dialogs or activity starts posted by the
     * click exist before the test looks for them.
     */
    private static void tapRow(Activity a, int id) {
        a.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Builds the cell view for the position and clicks it, as a tap on the grid would; the id
     * argument 0 is passed as is.
     */
    private static void pick(GridView grid, int position) {
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, 0);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Backing out commits the edits. The lifecycle is then run through to destroy, so anything
     * saved on pause or stop also lands before the database is read.
     */
    private static ActivityController<ProfileSettingsActivity> back(ActivityController<ProfileSettingsActivity> c) {
        c.get().onBackPressed();
        return c.pause().stop().destroy();
    }

    /**
     * Returns null when no row has that name, which is how tests check whether a profile exists
     * via the "_id" column; the cursor is closed even if reading throws.
     */
    private String text(String profile, String column) {
        Cursor c = db.queryProfileByName(profile);
        try {
            return c.moveToFirst() ? c.getString(c.getColumnIndex(column)) : null;
        } finally {
            c.close();
        }
    }

    /**
     * Parses the column text as an int; a missing profile yields a null string, parseInt throws,
     * and the test fails.
     */
    private int number(String profile, String column) {
        return Integer.parseInt(text(profile, column));
    }

    @Test
    public void rowsAndDialogsOfANewProfileAreSavedOnBack() {
        Intent addIntent = add("Work");
        ActivityController<ProfileSettingsActivity> c = Robolectric.buildActivity(ProfileSettingsActivity.class, addIntent).setup();
        ProfileSettingsActivity s = c.get();
        tapRow(s, R.id.profile_icon);
        // The icon dialog's own view holds the GridView as its first child; picking position 4 is
        // expected to save icon 4.
        pick((GridView) ((ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getChildAt(0), 4);
        tapRow(s, R.id.profile_color);
        pick((GridView) ShadowDialog.getLatestDialog().findViewById(R.id.gridview), 2);
        // Tapped once; asserted below to end as 0 in icon_status.
        tapRow(s, R.id.icon_statusbar);
        int[] toggles = {R.id.speaker_status, R.id.wifi_pref, R.id.bluetooth_pref, R.id.mobiledata_pref, R.id.gps_pref,
                R.id.autosync_pref, R.id.autorotate_pref, R.id.audible_touch, R.id.haptic_feedback};
        // Each toggle row is tapped once, and wifi is tapped a second time below, so wifi ends at
        // 0 while the other eight end at 1, as the loop of asserts checks.
        for (int toggle : toggles) tapRow(s, toggle);
        tapRow(s, R.id.wifi_pref);
        tapRow(s, R.id.brightness_pref);
        // First brightness dialog: unticking auto and pressing the negative button must discard
        // the change, so the reopened dialog still shows auto ticked.
        AlertDialog cancelled = ShadowAlertDialog.getLatestAlertDialog();
        ((CheckBox) cancelled.findViewById(R.id.checkbox_auto)).performClick();
        ProfileJobsTest.click(cancelled, DialogInterface.BUTTON_NEGATIVE);
        tapRow(s, R.id.brightness_pref);
        AlertDialog brightness = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(((CheckBox) brightness.findViewById(R.id.checkbox_auto)).isChecked());
        ((CheckBox) brightness.findViewById(R.id.checkbox_auto)).performClick();
        ((SeekBar) brightness.findViewById(R.id.seekbar_brightness)).setProgress(128);
        // Confirming with auto unticked is expected to save the seekbar progress 128 as the
        // brightness column.
        ProfileJobsTest.click(brightness, DialogInterface.BUTTON_POSITIVE);
        tapRow(s, R.id.timeout_pref);
        AlertDialog timeout = ShadowAlertDialog.getLatestAlertDialog();
        // Choosing item 3 of the timeout list and confirming is expected to store 3 in
        // screen_timeout.
        shadowOf(timeout).clickOnItem(3);
        ProfileJobsTest.click(timeout, DialogInterface.BUTTON_POSITIVE);
        tapRow(s, R.id.wallpaper_pref);
        // Wallpaper item 1 stores the text no_wallpaper, with no confirm button pressed.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        back(c);

        assertEquals(4, number("Work", "icon"));
        assertEquals(FeatureFlags.profileColors[2], number("Work", "color"));
        assertEquals(0, number("Work", "status"));
        assertEquals(0, number("Work", "icon_status"));
        assertEquals(0, number("Work", "wifi"));
        for (String on : new String[]{"speaker", "bluetooth", "mobile_network", "gps", "autosync", "auto_rotate", "audible", "haptic"})
            assertEquals(on, 1, number("Work", on));
        assertEquals(128, number("Work", "brightness"));
        assertEquals(3, number("Work", "screen_timeout"));
        assertEquals("no_wallpaper", text("Work", "wallpaper"));
        // Hands the settings result back to MainActivity as the answer to the add intent. Work is
        // then reopened for editing to check that its wallpaper summary shows the no_wallpaper
        // string resource.
        shadowOf(main).receiveResult(addIntent, Activity.RESULT_OK, shadowOf(c.get()).getResultIntent());
        View wallpaper = Robolectric.buildActivity(ProfileSettingsActivity.class, edit("Work")).setup().get()
                .findViewById(R.id.wallpaper_pref);
        assertEquals(app.getString(R.string.no_wallpaper), ((TextView) wallpaper.findViewById(R.id.summary)).getText().toString());
    }

    @Test
    public void subScreensReturnRingtonesColourWallpaperAndApp() {
        // Runs AsyncTask work inline on the calling thread, so sub-screen work finishes before the
        // next step.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ActivityController<ProfileSettingsActivity> c = Robolectric.buildActivity(ProfileSettingsActivity.class, edit("Meeting")).setup();
        ProfileSettingsActivity s = c.get();
        tapRow(s, R.id.phone_ringtone);
        Intent ringtone = shadowOf(s).getNextStartedActivity();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, ringtone.getAction());
        assertEquals(RingtoneManager.TYPE_RINGTONE, ringtone.getIntExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, 0));
        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        // The picked ringtone Uri is expected to be saved in its string form.
        shadowOf(s).receiveResult(ringtone, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        tapRow(s, R.id.notification_sound);
        // A result intent carrying no picked Uri is expected to save an empty notification sound.
        shadowOf(s).receiveResult(shadowOf(s).getNextStartedActivity(), Activity.RESULT_OK, new Intent());

        tapRow(s, R.id.profile_color);
        ShadowDialog.getLatestDialog().findViewById(R.id.arrow).performClick();
        Intent colorIntent = shadowOf(s).getNextStartedActivity();
        ActivityController<ColorPickerActivity> color = Robolectric.buildActivity(ColorPickerActivity.class, colorIntent).setup();
        // A second picker left untouched must hand back the colour it was given; 0 is only the
        // fallback for a missing extra.
        ColorPickerActivity untouched = Robolectric.buildActivity(ColorPickerActivity.class, colorIntent).setup().get();
        untouched.onBackPressed();
        assertEquals(colorIntent.getIntExtra("color", 0), shadowOf(untouched).getResultIntent().getIntExtra("color", 0));
        ((ColorPicker) color.get().findViewById(R.id.picker)).setColor(0xff00ff00);
        color.get().onBackPressed();
        // Green 0xff00ff00, set on the first picker, is the colour expected in the profile.
        shadowOf(s).receiveResult(colorIntent, Activity.RESULT_OK, shadowOf(color.get()).getResultIntent());

        tapRow(s, R.id.wallpaper_pref);
        // Item 2 starts a chooser whose wrapped GET_CONTENT intent asks for images. The returned
        // file Uri is expected to be stored as its path, without the file scheme.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        Intent chooser = shadowOf(s).getNextStartedActivity();
        Intent getContent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, getContent.getAction());
        assertEquals("image/*", getContent.getType());
        shadowOf(s).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/Pictures/beach.jpg")));

        tapRow(s, R.id.start_app_pref);
        Intent appIntent = shadowOf(s).getNextStartedActivity();
        ApplicationListActivity apps = Robolectric.buildActivity(ApplicationListActivity.class, appIntent).setup().get();
        ShadowLooper.idleMainLooper();
        ListView appList = (ListView) apps.findViewById(android.R.id.list);
        // Picking the second row of the app list is expected to return this app's package and
        // MainActivity class, saved joined by a comma.
        appList.performItemClick(appList.getAdapter().getView(1, null, appList), 1, 1);
        shadowOf(s).receiveResult(appIntent, Activity.RESULT_OK, shadowOf(apps).getResultIntent());
        back(c);

        assertEquals(tone.toString(), text("Meeting", "ringtone"));
        assertEquals("", text("Meeting", "notif"));
        assertEquals(0xff00ff00, number("Meeting", "color"));
        assertEquals("/sdcard/Pictures/beach.jpg", text("Meeting", "wallpaper"));
        assertEquals(app.getPackageName() + "," + MainActivity.class.getName(), text("Meeting", "application"));
    }

    @Test
    public void renamingTheActiveProfileRenamesItsScenariosAndWhitelistAndReappliesIt() {
        // Seeds a scenario naming Meeting both as profile and as next profile, plus a whitelist
        // row for Meeting, so a rename has three references to follow.
        db.insertScenario("Work hours", "Meeting", true, "Meeting", 0);
        db.insertProfileWhitelist(1, "Meeting", "Bob", true, 0, 1);
        // Tapping the row is expected to make Meeting active; the rename must then carry over to
        // the ACTIVE_PROFILE preference checked at the end.
        ProfileJobsTest.tap(list.getListView(), "Meeting");
        Intent editIntent = edit("Meeting");
        ActivityController<ProfileSettingsActivity> c = Robolectric.buildActivity(ProfileSettingsActivity.class, editIntent).setup();
        tapRow(c.get(), R.id.profile_name);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText("Office");
        // The rename dialog's view is the EditText itself.
        ProfileJobsTest.click(d, DialogInterface.BUTTON_POSITIVE);
        back(c);

        // The old name has no row left, and the renamed row keeps its other columns, e.g. ring_vol
        // 2.
        assertNull(text("Meeting", "_id"));
        assertEquals(2, number("Office", "ring_vol"));
        assertEquals(1, db.countByColumn("scenario", "profile", "Office"));
        assertEquals(1, db.countByColumn("scenario", "next_profile", "Office"));
        assertEquals(1, db.countByColumn("profile_whitelist", "profile", "Office"));
        // The stored active profile name and the list row are checked only after MainActivity
        // receives the settings result.
        shadowOf(main).receiveResult(editIntent, Activity.RESULT_OK, shadowOf(c.get()).getResultIntent());
        assertEquals("Office", app.getSharedPreferences("ACTIVE_PROFILE", Context.MODE_PRIVATE).getString("name", ""));
        assertNotNull(ProfileJobsTest.rowOf(list.getListView(), "Office"));
    }

    @Test
    public void cancelUndoesARenameOfTheScenariosAndWhitelist() {
        db.insertScenario("Work hours", "Meeting", true, "Meeting", 0);
        db.insertProfileWhitelist(1, "Meeting", "Bob", true, 0, 1);
        ActivityController<ProfileSettingsActivity> c = Robolectric.buildActivity(ProfileSettingsActivity.class, edit("Meeting")).setup();
        tapRow(c.get(), R.id.profile_name);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText("Office");
        ProfileJobsTest.click(d, DialogInterface.BUTTON_POSITIVE);
        // Cancel after a confirmed rename must restore Meeting in the profile, scenario and
        // whitelist tables.
        shadowOf(c.get()).clickMenuItem(R.id.menu_cancel);
        c.pause().stop().destroy();
        assertNull(text("Office", "_id"));
        assertEquals(1, db.countByColumn("scenario", "profile", "Meeting"));
        assertEquals(1, db.countByColumn("profile_whitelist", "profile", "Meeting"));
    }

    @Test
    public void theNormalProfileKeepsItsName() {
        ActivityController<ProfileSettingsActivity> c = Robolectric.buildActivity(ProfileSettingsActivity.class, edit("Normal")).setup();
        tapRow(c.get(), R.id.profile_name);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText("Home");
        ProfileJobsTest.click(d, DialogInterface.BUTTON_POSITIVE);
        // The rename is refused with a toast; after back, Normal still exists and Home does not.
        assertEquals(app.getString(R.string.cannot_change_profile_msg), ShadowToast.getTextOfLatestToast());
        back(c);
        assertNotNull(text("Normal", "_id"));
        assertNull(text("Home", "_id"));
    }

    @Test
    public void cancelDiscardsANewProfileAndTheWhitelistItChose() {
        // Seeds a whitelist contact for the selection screen to offer.
        db.insertWhitelistContact("content://contacts/people/9", "Bob", true, 3, 4, 2, 1, "", "", 0, 1);
        ActivityController<ProfileSettingsActivity> c = Robolectric.buildActivity(ProfileSettingsActivity.class, add("Temp")).setup();
        tapRow(c.get(), R.id.profile_whitelist);
        Intent select = shadowOf(c.get()).getNextStartedActivity();
        // The selection screen is given the profile name and told the profile is new.
        assertEquals("Temp", select.getStringExtra("profileName"));
        assertTrue(select.getBooleanExtra("isNew", false));
        ActivityController<SelectWhitelistActivity> whitelist = Robolectric.buildActivity(SelectWhitelistActivity.class, select).setup();
        whitelist.get().onBackPressed();
        // Backing out of the selection screen already writes a whitelist row for Temp, before the
        // settings screen saves anything.
        assertEquals(1, db.countByColumn("profile_whitelist", "profile", "Temp"));
        shadowOf(c.get()).receiveResult(select, Activity.RESULT_OK, shadowOf(whitelist.get()).getResultIntent());

        // Cancel must then remove both the unsaved profile and that whitelist row.
        shadowOf(c.get()).clickMenuItem(R.id.menu_cancel);
        c.pause().stop().destroy();
        assertNull(text("Temp", "_id"));
        assertEquals(0, db.countByColumn("profile_whitelist", "profile", "Temp"));
    }
}
