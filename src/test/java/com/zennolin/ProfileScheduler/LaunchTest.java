/*
 * Robolectric tests that start MainActivity as the launcher does and check what launch does. They
 * cover the first-run intro and five default profiles with Normal applied, and on later runs the
 * reapplied last profile and the quick tips. They also cover a one-time ringer-mode migration of
 * stored rows, the drawer destinations, the write-settings request and starting the background
 * service. Each test prepares state through DbAdapter, the ACTIVE_PROFILE and default preferences
 * and the audio manager, launches, then reads results back from the same stores.
 * firstLaunchAndIntro completes a first run, so the tests that follow it see a repeat launch.
 */
package com.zennolin.ProfileScheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The launch pipeline (jobs 71, 1, 2, 15, 66-69): MainActivity started as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    /**
     * The application Robolectric uses for every activity built in a test, so the preferences and
     * database written here are the ones the app reads.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // The device always holds the sticky battery broadcast; Robolectric doesn't.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
    }

    /**
     * Each call builds a new MainActivity, so a test can launch twice to see repeat-run behaviour;
     * idling the looper lets posted dialogs and work finish.
     */
    private MainActivity launch() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, MainActivity.class.getName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** A first launch whose intro the user has seen. */
    private void firstLaunchAndIntro() {
        launch();
        // getNextStartedActivity also removes the intro intent from the recorded starts, so later
        // checks see only newer ones; building the intro completes the first run.
        Robolectric.buildActivity(IntroActivity.class, shadowOf(app).getNextStartedActivity()).setup();
    }

    private SharedPreferences state() {
        // ACTIVE_PROFILE holds the launch state the tests read: the active profile name,
        // first_time, manual_trigger and scenarioLabel.
        return app.getSharedPreferences("ACTIVE_PROFILE", 0);
    }

    /** A column of a table row, read back through DbAdapter. */
    private int read(String table, String whereColumn, String value, String column) {
        // A fresh adapter is opened for each read, so the value comes from the database as launch
        // left it.
        DbAdapter db = new DbAdapter(app).open();
        Cursor c = db.queryByColumn(table, whereColumn, value);
        // Fails with the looked-up value as the message when no row matches.
        assertTrue(value, c.moveToFirst());
        int result = c.getInt(c.getColumnIndex(column));
        c.close();
        db.close();
        return result;
    }

    private String tipText(AlertDialog tip) {
        return ((TextView) tip.findViewById(R.id.text_tip)).getText().toString();
    }

    @Test
    public void firstLaunchShowsIntroThenFiveDefaultProfilesWithNormalActive() {
        AudioManager audio = app.getSystemService(AudioManager.class);
        // Set to 2 so that reading 5 below shows Normal's volume was applied, not left over.
        audio.setStreamVolume(AudioManager.STREAM_RING, 2, 0);
        MainActivity activity = launch();

        Intent intro = shadowOf(app).getNextStartedActivity();
        assertEquals(IntroActivity.class.getName(), intro.getComponent().getClassName());
        // A first launch without the background setting starts no service.
        assertNull(shadowOf(app).getNextStartedService());
        IntroActivity introActivity = Robolectric.buildActivity(IntroActivity.class, intro).setup().get();
        // The intro has five pages, and the first is titled intro_title1.
        assertEquals(5, introActivity.pager.getAdapter().getCount());
        assertEquals(app.getString(R.string.intro_title1),
                ((TextView) introActivity.findViewById(R.id.textview_title)).getText().toString());
        // Cleared during the first launch, so the next launch skips the intro.
        assertFalse(state().getBoolean("first_time", true));

        // The defaults were written through DbAdapter and read back from its schema.
        String[] names = {"Normal", "Meeting", "Silent", "Night", "Outdoor"};
        // The main screen lists one map row per profile, in the same order as names.
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        assertEquals(5, list.getAdapter().getCount());
        for (int i = 0; i < 5; i++) {
            Map<?, ?> row = (Map<?, ?>) list.getAdapter().getItem(i);
            assertEquals(names[i], row.get("profileName"));
            // Only Normal, the active profile, gets the checked radio icon; the others get the
            // transparent drawable.
            assertEquals(i == 0 ? R.drawable.ic_radio_button_checked : R.drawable.transparent, row.get("status_icon"));
            IntPair icon = (IntPair) row.get("profile_icon");
            int id = read("profiles", "name", names[i], "_id");
            // The colour is chosen by row id modulo the colour table's length; for example, id 7
            // with five colours picks index 2.
            assertEquals(FeatureFlags.profileColors[id % FeatureFlags.profileColors.length], icon.second);
            // The icon drawable is the listIcons entry at the icon index stored in the row.
            assertEquals(FeatureFlags.listIcons[read("profiles", "name", names[i], "icon")], icon.first);
        }
        assertEquals("Normal", state().getString("name", ""));
        // The default Night profile is stored with brightness 10.
        assertEquals(10, read("profiles", "name", "Night", "brightness"));
        // Normal is applied at once: its ring volume, its notification and a history row.
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_RING));
        // Applying Normal also posts one notification and writes one profile_log row.
        assertEquals(1, shadowOf(app.getSystemService(NotificationManager.class)).size());
        DbAdapter db = new DbAdapter(app).open();
        assertEquals(1, db.countRows("profile_log"));
        db.close();
    }

    @Test
    public void laterLaunchShowsQuickTipsAndReappliesLastProfile() {
        firstLaunchAndIntro();
        // After the first run and the intro, no alert dialog has shown; the quick tips start on a
        // later launch.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Storing Silent with manual_trigger set shows that launch reapplies the stored profile
        // and clears the trigger.
        state().edit().putString("name", "Silent").putBoolean("manual_trigger", true).commit();
        AudioManager audio = app.getSystemService(AudioManager.class);
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        audio.setStreamVolume(AudioManager.STREAM_RING, 4, 0);

        launch();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("Silent", state().getString("name", ""));
        assertFalse(state().getBoolean("manual_trigger", true));
        // Applying Silent takes the ring volume from 4 to 0 and puts the ringer into vibrate mode.
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_RING));
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());

        AlertDialog tip = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(FeatureFlags.optionTitles[0]), tipText(tip));
        // Positive moves on to the next tip in a new dialog and closes the old one.
        tip.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog next = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(tip.isShowing());
        assertEquals(app.getString(FeatureFlags.optionTitles[1]), tipText(next));
        ((CheckBox) next.findViewById(R.id.checkbox_show)).setChecked(true);
        next.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(next.isShowing());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("quickTipPref", true));

        // Reset so that the null check below sees only dialogs from the third launch.
        ShadowAlertDialog.reset();
        launch();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void ringerModeMigrationWritesRingVibrateOnce() {
        DbAdapter db = new DbAdapter(app).open();
        for (String[] p : new String[][] {{"Quiet", "0"}, {"Loud", "5"}}) {
            // The two profiles differ only in one insertProfile argument, 0 for Quiet and 5 for
            // Loud.
            db.insertProfile(p[0], true, 0, true, 0, 5, Integer.parseInt(p[1]), 5, 5, 5, 1, 0, 0, "", "", -1, -1, -1,
                    -1, -1, -1, -1, -1, -1, "", -1, "", -1, -1, "", 1, true, 3, -1, -1, -1, "", -1);
        }
        // A whitelist row with ring and notification volumes of 3 and both ringer-mode values set
        // to 1.
        db.insertWhitelistContact("555", "Ann", true, 3, 3, 1, 1, "", "", 1, 1);
        db.close();

        launch();
        assertEquals(0, read("profiles", "name", "Quiet", "ring_vibrate"));
        assertEquals(2, read("profiles", "name", "Loud", "ring_vibrate"));
        // Launch migrates the stored rows: the profile with 0 gets ring_vibrate 0, the one with 5
        // gets 2, and the whitelist row's 1 becomes 2.
        assertEquals(2, read("whitelist", "contact", "555", "ringtone_vibrate"));
        db.open();
        // A value written after the migration survives the next launch, which shows the migration
        // runs only once.
        db.updateIntByColumn("profiles", "name", "Loud", "ring_vibrate", 1);
        db.close();

        launch();
        assertEquals(1, read("profiles", "name", "Loud", "ring_vibrate"));
    }

    @Test
    public void drawerItemsOpenTheirScreens() {
        // Telephony is reported as present before launch, for the drawer screens under test.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // the whitelist loads on an AsyncTask
        MainActivity activity = launch();
        Menu drawer = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        int[] items = {R.id.nav_rule, R.id.nav_whitelist, R.id.nav_location, R.id.nav_profile};
        Class<?>[] screens = {ScenarioFragment.class, WhitelistFragment.class, LocationListFragment.class,
                ProfileListFragment.class};
        for (int i = 0; i < items.length; i++) {
            drawer.performIdentifierAction(items[i], 0);
            ShadowLooper.idleMainLooper();
            Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.frame);
            // Each drawer item puts its fragment into R.id.frame; the test checks its class and
            // that its view was created.
            assertEquals(screens[i], shown.getClass());
            assertNotNull(shown.getView());
        }

        // Cleared so that the settings request is the next one recorded.
        shadowOf(app).clearNextStartedActivities();
        drawer.performIdentifierAction(R.id.nav_settings, 0);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        // Settings open for a result with request code 0.
        assertEquals(0, settings.requestCode);
        assertEquals(ProfilePreferences.class.getName(), settings.intent.getComponent().getClassName());
        // Building each screen from the recorded intent checks that it starts from that intent.
        Robolectric.buildActivity(ProfilePreferences.class, settings.intent).setup();

        drawer.performIdentifierAction(R.id.nav_help, 0);
        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        Robolectric.buildActivity(HelpActivity.class, help).setup();

        drawer.performIdentifierAction(R.id.nav_iap, 0);
        Dialog plus = ShadowDialog.getLatestDialog();
        assertTrue(plus.isShowing());
        // Go Plus shows a dialog that holds the plus-version layout.
        assertNotNull(plus.findViewById(R.id.layout_plusversion));
    }

    @Test
    public void launchAsksForWriteSettingsWhenNotAllowed() {
        // The write-settings app op is set to errored, so launch finds the permission not granted
        // and asks.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        MainActivity activity = launch();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.permission_msg), shadowOf(ask).getMessage().toString());
        shadowOf(activity).clearNextStartedActivities();
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // The positive button starts the system write-settings screen for this package for a
        // result, with request code 2.
        assertEquals(2, request.requestCode);
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, request.intent.getAction());
        assertEquals("package:" + app.getPackageName(), request.intent.getDataString());
    }

    @Test
    public void launchStartsBackgroundServiceWhenTheSettingAsks() {
        // With the background-service setting on, launch starts PSService.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("enableBgServicePref", true).commit();
        launch();
        assertEquals(PSService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void launchRunsMatchingScenarioAndStartsServiceForItsBackgroundRule() {
        firstLaunchAndIntro();
        DbAdapter db = new DbAdapter(app).open();
        // A Car scenario for the Meeting profile, with one rule, is stored before the second
        // launch, and a wired headset is then reported as on.
        db.insertScenario("Car", "Meeting", true, "", 1);
        db.insertRule("Car", "Meeting", 1, "", "", true, "", 1, 1, false, "", "");
        db.close();
        app.getSystemService(AudioManager.class).setWiredHeadsetOn(true);

        launch();
        assertEquals(PSService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Launch turns the background-service setting on, makes Meeting the active profile and
        // stores Car as the scenario label.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("enableBgServicePref", false));
        assertEquals("Meeting", state().getString("name", ""));
        assertEquals("Car", state().getString("scenarioLabel", ""));
    }
}
