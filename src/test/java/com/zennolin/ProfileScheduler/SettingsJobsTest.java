/*
 * Checks each preference of the settings screen: a test opens ProfilePreferences the way the
 * drawer's Settings item does, changes one preference by a click or by setting its value, and then
 * checks where the value takes effect. Those places include the default shared preferences, the
 * ACTIVE_PROFILE and RULE_PREF preferences, table counts, started and stopped services, alarms,
 * notifications, dialogs, and files under external storage. Because click builds a fresh settings
 * activity on every call, two clicks in one test act on two separate screens that share the stored
 * value. Several tests launch MainActivity again so that a value read at launch is read anew. The
 * static FeatureFlags outlive a test and are put back after each one.
 */
package com.zennolin.ProfileScheduler;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Environment;
import android.support.design.widget.NavigationView;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The drawer's "Settings" item: each preference of ProfilePreferences and where the app reads it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
    private Application app;
    private MainActivity main;
    /**
     * Set by openSettings; the widget and backup tests read the settings screen's started
     * activities and permission requests from it, and settingsIntent is the intent its result goes
     * back with.
     */
    private ProfilePreferences settingsActivity;
    private Intent settingsIntent;

    @Before
    public void setUp() {
        // A device with its storage card mounted (Robolectric's default state is "removed").
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app = RuntimeEnvironment.getApplication();
        // An empty battery intent is registered before launch, so code that reads the battery
        // state finds one.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
        main = launchMain();
    }

    @After
    public void resetFlags() {
        // Static flags are put back to the defaults of the free build with telephony.
        FeatureFlags.isDebug = false;
        FeatureFlags.hasTelephony = true;
    }

    private MainActivity launchMain() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, MainActivity.class.getName());
        // setup takes the activity through create, start and resume; idling the looper lets posted
        // launch work finish before any assertion.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private void drawer(MainActivity activity, int item) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        ShadowLooper.idleMainLooper();
    }

    /** Drawer "Settings" -> ProfilePreferences, started for result with request code 0. */
    private ProfilePreferences.ProfileFragment openSettings() {
        // Clears earlier starts, such as the intro at first launch, so the next started activity
        // is the settings screen.
        shadowOf(main).clearNextStartedActivities();
        drawer(main, R.id.nav_settings);
        org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // Request code 0; the result is later handed back to main with this same intent.
        assertEquals(0, started.requestCode);
        settingsIntent = started.intent;
        settingsActivity = Robolectric.buildActivity(ProfilePreferences.class, started.intent).setup().get();
        ShadowLooper.idleMainLooper();
        // The preference fragment sits in the activity's content view.
        return (ProfilePreferences.ProfileFragment) settingsActivity.getSupportFragmentManager()
                .findFragmentById(android.R.id.content);
    }

    private Preference click(String key) {
        Preference pref = openSettings().findPreference(key);
        pref.performClick();
        // Idling lets dialogs, toasts and services started by the click show before the caller
        // checks them.
        ShadowLooper.idleMainLooper();
        return pref;
    }

    private SharedPreferences prefs() {
        // Preference keys are stored in the default shared preferences.
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    private DbAdapter db() {
        return new DbAdapter(app).open();
    }

    private int count(String table) {
        DbAdapter db = db();
        int n = db.countRows(table);
        db.close();
        return n;
    }

    private void clickPositive() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private String latestDialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void returningFromSettingsRefreshesTheRuleList() {
        // The rule list is shown first so the result from settings refreshes its ListView.
        drawer(main, R.id.nav_rule);
        openSettings();
        DbAdapter db = db();
        // The scenario is written while settings are open, so only the refresh on return can show
        // it.
        db.insertScenario("Home", app.getString(R.string.normal), true, "", 0);
        db.close();
        settingsActivity.onBackPressed();
        assertTrue(settingsActivity.isFinishing());
        // Hands the settings result back by hand, as Android would on return.
        shadowOf(main).receiveResult(settingsIntent, shadowOf(settingsActivity).getResultCode(),
                shadowOf(settingsActivity).getResultIntent());
        ListView list = main.findViewById(android.R.id.list);
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void twentyFourHourClockOffReachesTheProfileList() {
        // The clock preference starts checked, so one click turns it off; the summary then shows a
        // sample time in 12-hour form, "1:00 PM".
        Preference pref = click("twentyFourHrPref");
        assertFalse(prefs().getBoolean("twentyFourHrPref", true));
        assertEquals("1:00 PM", pref.getSummary());
        // A new launch reads the preference into use24HourView.
        ProfileListFragment list = (ProfileListFragment) launchMain().getSupportFragmentManager().findFragmentById(R.id.frame);
        assertFalse(list.use24HourView);
    }

    @Test
    public void statusBarIconOffRemovesTheProfileNotification() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Launch shows one profile notification; after the preference is turned off, the next
        // launch removes it.
        assertEquals(1, shadowOf(nm).size());
        click("statusbarIconPref");
        assertFalse(prefs().getBoolean("statusbarIconPref", true));
        launchMain();
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void rulesOffMarksEveryScenarioDisabled() {
        DbAdapter db = db();
        // An enabled scenario; with rules off, the list gives it status_icon 3.
        db.insertScenario("Home", app.getString(R.string.normal), true, "", 0);
        db.close();
        Preference pref = click("enableRulePref");
        assertFalse(prefs().getBoolean("enableRulePref", true));
        assertEquals(app.getString(R.string.disabled), pref.getSummary());
        drawer(main, R.id.nav_rule);
        ListView list = main.findViewById(android.R.id.list);
        assertEquals(3, ((Map<?, ?>) list.getAdapter().getItem(0)).get("status_icon"));
    }

    @Test
    public void backgroundServiceStartsAndStops() {
        // The first click starts PSService and the second stops it.
        click("enableBgServicePref");
        assertTrue(prefs().getBoolean("enableBgServicePref", false));
        assertEquals(PSService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        click("enableBgServicePref");
        assertFalse(prefs().getBoolean("enableBgServicePref", true));
        assertEquals(PSService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void backgroundServiceStaysOnWhileARuleNeedsIt() {
        DbAdapter db = db();
        db.insertScenario("Plug", app.getString(R.string.normal), true, "", 0);
        // An enabled scenario with a type 1 rule keeps the background service in use.
        db.insertRule("Plug", "", 1, "1", "", true, "", 0, 2, false, "", "");
        db.close();
        prefs().edit().putBoolean("enableBgServicePref", true).commit();
        // The click is refused: the box stays checked, the value stays true, no service is
        // stopped, and a toast explains why.
        CheckBoxPreference pref = (CheckBoxPreference) click("enableBgServicePref");
        assertTrue(pref.isChecked());
        assertTrue(prefs().getBoolean("enableBgServicePref", false));
        assertNull(shadowOf(app).getNextStoppedService());
        assertEquals(app.getString(R.string.cannot_disable_bg_service), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void timerPriorityOffLetsTheLaunchCancelARunningTimer() {
        // A timer running an hour ahead; with timer priority off, the next launch cancels it.
        new ProfileTimer(app).startTimer(System.currentTimeMillis() + 3600000, "", app.getString(R.string.normal), "");
        assertTrue(new ProfileTimer(app).isRunning());
        click("timerPriorityPref");
        assertFalse(prefs().getBoolean("timerPriorityPref", true));
        launchMain();
        assertFalse(new ProfileTimer(app).isRunning());
    }

    @Test
    public void whitelistSwitchIsSavedAndRemindsWhenOn() {
        FeatureFlags.hasTelephony = true;
        // The whitelist starts on: the first click turns it off, the second turns it on with the
        // reminder toast.
        click("enableWhitelistPref");
        assertFalse(prefs().getBoolean("enableWhitelistPref", true));
        click("enableWhitelistPref");
        assertTrue(prefs().getBoolean("enableWhitelistPref", false));
        assertEquals(app.getString(R.string.whitelist_reminder), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void whitelistSwitchIsOffAndDisabledWithoutTelephony() {
        FeatureFlags.hasTelephony = false;
        // Without telephony the preference is disabled and its stored value is false.
        CheckBoxPreference pref = (CheckBoxPreference) openSettings().findPreference("enableWhitelistPref");
        assertFalse(pref.isEnabled());
        assertFalse(prefs().getBoolean("enableWhitelistPref", true));
    }

    @Test
    public void locationProviderGpsOnlyAsksOnlyGps() {
        ListPreference pref = (ListPreference) openSettings().findPreference("locationProviderPref");
        // Value "1" is the GPS-only entry, shown as the summary.
        pref.setValue("1");
        assertEquals(pref.getEntry(), pref.getSummary());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Permissions, both providers on and containMapLoc true let the location update ask for
        // fixes, so only the provider choice limits it.
        app.getSharedPreferences("RULE_PREF", 0).edit().putBoolean("containMapLoc", true).commit();
        Robolectric.buildService(RuleService.class, new Intent("com.zennolin.action.LOCATION_UPDATE"))
                .create().startCommand(0, 1);
        // Exactly one GPS request and none on the network provider.
        assertEquals(1, shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).size());
        assertEquals(0, shadowOf(lm).getLocationRequests(LocationManager.NETWORK_PROVIDER).size());
    }

    @Test
    public void gpsThresholdWidensTheLocationMatch() {
        DbAdapter db = db();
        // A type 8 rule on the point 48.0, 11.0.
        db.insertRule("Office", "", 8, "48.0,11.0", "", true, "", 0, 2, false, "", "");
        db.close();
        // A GPS fix about 330 m north of the rule's point.
        app.getSharedPreferences("RULE_PREF", 0).edit().putLong("latitude", 48003000L)
                .putLong("longitude", 11000000L).putBoolean("gpsEnable", true).commit();
        // The stored coordinates are in millionths of a degree: 48003000 is 48.003°, 0.003° × ~111
        // km ≈ 333 m, beyond the default threshold.
        assertFalse(new RuleManager(app).checkRuleType(8, "", "Office"));
        ListPreference pref = (ListPreference) openSettings().findPreference("gpsThresholdPref");
        // Value "3" is 500 m, which takes in the 333 m fix.
        pref.setValue("3");
        assertEquals("500 m", pref.getSummary());
        assertTrue(new RuleManager(app).checkRuleType(8, "", "Office"));
    }

    @Test
    public void checkFrequencySetsTheNextLocationAlarm() {
        DbAdapter db = db();
        db.insertScenario("Office", app.getString(R.string.normal), true, "", 0);
        db.insertRule("Office", "", 8, "48.0,11.0", "", true, "", 0, 2, false, "", "");
        db.close();
        ListPreference pref = (ListPreference) openSettings().findPreference("locationCheckFreqPref");
        // "300000" ms is 5 minutes.
        pref.setValue("300000");
        assertEquals("5 minutes", pref.getSummary());
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        long before = System.currentTimeMillis();
        Robolectric.buildService(RuleService.class, new Intent("com.zennolin.action.LOCATION_CHECK"))
                .create().startCommand(0, 1);
        // Subtracting the 5 minutes must give a time between the start of the check and now, so
        // the alarm is set from the current time.
        long at = shadowOf(am).getNextScheduledAlarm().triggerAtTime - 300000;
        assertTrue(at >= before && at <= System.currentTimeMillis());
    }

    @Test
    public void quickTipsOffStopsTheTipAtLaunch() {
        // With first_time false, launch shows the quick tips dialog.
        app.getSharedPreferences("ACTIVE_PROFILE", 0).edit().putBoolean("first_time", false).commit();
        launchMain();
        assertEquals(app.getString(R.string.quick_tips), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        click("quickTipPref");
        assertFalse(prefs().getBoolean("quickTipPref", true));
        // Clearing the recorded dialogs means that any dialog seen next comes from the second
        // launch; null is compared as "".
        ShadowAlertDialog.reset();
        launchMain();
        AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
        assertNotEquals(app.getString(R.string.quick_tips), latest == null ? "" : shadowOf(latest).getTitle());
    }

    @Test
    public void tapToCloseIsPlusOnlyInTheFreeBuild() {
        // In the free build the click is undone: the box is unchecked, false is stored, and the
        // paid-version dialog shows.
        CheckBoxPreference pref = (CheckBoxPreference) click("tapClosePref");
        assertFalse(pref.isChecked());
        assertFalse(prefs().getBoolean("tapClosePref", false));
        assertEquals(app.getString(R.string.paid_version_only_msg), latestDialogMessage());
    }

    @Test
    public void tapToCloseInThePlusBuildClosesAfterATap() {
        // In the plus build the value is kept, and tapping profile row 0 finishes MainActivity.
        FeatureFlags.isDebug = true;
        CheckBoxPreference pref = (CheckBoxPreference) click("tapClosePref");
        assertTrue(prefs().getBoolean("tapClosePref", false));
        ProfileListFragment list = (ProfileListFragment) main.getSupportFragmentManager().findFragmentById(R.id.frame);
        list.getListView().performItemClick(null, 0, 0);
        assertTrue(main.isFinishing());
    }

    @Test
    public void widgetBackgroundColourComesFromThePicker() {
        click("widgetBgPref");
        Intent pick = shadowOf(settingsActivity).getNextStartedActivity();
        assertEquals(ColorPickerActivity.class.getName(), pick.getComponent().getClassName());
        // The picker opens with the current colour, 0x88000000 when none is saved.
        assertEquals(0x88000000, pick.getIntExtra("color", 0));
        ColorPickerActivity picker = Robolectric.buildActivity(ColorPickerActivity.class, pick).setup().get();
        picker.onBackPressed();
        int chosen = shadowOf(picker).getResultIntent().getIntExtra("color", 0);
        // The picker's result, handed back, stores the chosen colour and sends a broadcast to
        // MyWidgetProvider.
        shadowOf(settingsActivity).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals(chosen, app.getSharedPreferences("ACTIVE_PROFILE", 0).getInt("widget_bg_color", 0));
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> i.getComponent() != null
                && i.getComponent().getClassName().equals(MyWidgetProvider.class.getName())));
    }

    private File backupFile() {
        return new File(Environment.getExternalStorageDirectory(), "ProfileScheduler/ProfileScheduler.db");
    }

    @Test
    public void backupAsksForStorageThenCopiesTheDatabase() throws Exception {
        // The first confirmation asks for storage permission and copies nothing until the
        // permission is granted.
        click("backupPref");
        clickPositive();
        org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(settingsActivity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, asked.requestedPermissions);
        assertFalse(backupFile().exists());
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The granted result starts the copy, which must equal the ProfileSchedulers database byte
        // for byte.
        settingsActivity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        ShadowLooper.idleMainLooper();
        assertArrayEquals(Files.readAllBytes(app.getDatabasePath("ProfileSchedulers").toPath()),
                Files.readAllBytes(backupFile().toPath()));
        assertEquals(app.getString(R.string.backup_complete_msg), latestDialogMessage());
    }

    @Test
    public void restoreBringsBackAProfileDeletedAfterTheBackup() {
        // With the permission already granted, the confirmed backup is written at once.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click("backupPref");
        clickPositive();
        assertTrue(backupFile().exists());
        DbAdapter db = db();
        // Deleting Normal after the backup leaves 4 of the 5 default profiles; the restore brings
        // back all 5.
        db.deleteProfileByName(app.getString(R.string.normal));
        db.close();
        assertEquals(4, count("profiles"));
        click("restorePref");
        clickPositive();
        assertEquals(app.getString(R.string.restore_complete_msg), latestDialogMessage());
        assertEquals(5, count("profiles"));
    }

    @Test
    public void restoreWithoutABackupSaysNotFound() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click("restorePref");
        clickPositive();
        // With no backup file, restore reports it and the 5 default profiles stay.
        assertEquals(app.getString(R.string.backup_not_found), latestDialogMessage());
        assertEquals(5, count("profiles"));
    }

    @Test
    public void restoreDefaultsEmptiesTablesAndBringsBackFiveProfiles() {
        DbAdapter db = db();
        // A scenario and a deleted profile show that restoring defaults empties scenario and
        // profile_log and brings back the 5 profiles.
        db.insertScenario("Home", app.getString(R.string.normal), true, "", 0);
        db.deleteProfileByName(app.getString(R.string.normal));
        db.close();
        click("restoreProfilePref");
        clickPositive();
        assertEquals(0, count("scenario"));
        assertEquals(0, count("profile_log"));
        assertEquals(5, count("profiles"));
        // The default "x" makes a missing key fail, so the active name must be set to "".
        assertEquals("", app.getSharedPreferences("ACTIVE_PROFILE", 0).getString("name", "x"));
    }

    @Test
    public void debugLogOnWritesProfileTapsClearEmptiesItOffStopsIt() throws Exception {
        // Turning the log on stores enable_debug_log in ACTIVE_PROFILE and shows a dialog.
        click("enableDebugLogPref");
        assertTrue(app.getSharedPreferences("ACTIVE_PROFILE", 0).getBoolean("enable_debug_log", false));
        assertEquals(app.getString(R.string.enable_debug_log_msg), latestDialogMessage());
        File log = new File(Environment.getExternalStorageDirectory(), "ProfileScheduler/DebugLog.txt");
        ListView profiles = main.findViewById(android.R.id.list);
        // A profile tap is logged by name in DebugLog.txt.
        ProfileJobsTest.tap(profiles, "Meeting");
        assertTrue(new String(Files.readAllBytes(log.toPath())).contains("Meeting"));
        // Clearing the log leaves an empty file.
        click("clearDebugLogPref");
        assertEquals(0, log.length());
        assertEquals(app.getString(R.string.debug_log_cleared), latestDialogMessage());
        click("enableDebugLogPref");
        assertFalse(app.getSharedPreferences("ACTIVE_PROFILE", 0).getBoolean("enable_debug_log", true));
        // With the log off again, a tap writes nothing to the file.
        ProfileJobsTest.tap(profiles, "Silent");
        assertEquals(0, log.length());
    }
}
