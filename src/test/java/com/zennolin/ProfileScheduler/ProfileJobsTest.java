/*
 * Robolectric tests that drive MainActivity's profile list as a user would: row taps, long presses
 * into the contextual action bar, toolbar items and dialogs. They then check what changed in the
 * ACTIVE_PROFILE and TIMER_PREFERENCE preferences, the DbAdapter tables, AudioManager volumes,
 * system settings, notifications, scheduled alarms and broadcasts. Before each test, device opens
 * db and leaves an unplugged battery state. launch must run before any helper that reads main or
 * list. Child screens are built from the intent MainActivity started, closed with back, and their
 * results passed back through receiveResult, after which the list reloads or the profile is
 * applied again.
 */
package com.zennolin.ProfileScheduler;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Jobs started from the profile list of MainActivity (jobs 3-15), and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {
    private Application app;
    /**
     * Kept so a test can pause and resume MainActivity after handing it a result.
     */
    private ActivityController<MainActivity> mainController;
    private MainActivity main;
    /**
     * The fragment found in R.id.frame after launch. Every row helper works on its list view.
     */
    private ProfileListFragment list;
    private DbAdapter db;
    private AudioManager audio;
    /**
     * Captured when the test instance is created, so reset can restore whatever default time zone
     * a test leaves behind.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void device() {
        app = RuntimeEnvironment.getApplication();
        // EXTRA_PLUGGED 0 means running on battery. The lock test sends 1 later so that its
        // charging scenario matches.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, 0));
        db = new DbAdapter(app).open();
        audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    }

    @After
    public void reset() {
        FeatureFlags.isDebug = false;
        TimeZone.setDefault(zone);
        db.close();
    }

    private void launch() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, MainActivity.class.getName());
        mainController = Robolectric.buildActivity(MainActivity.class, launch).setup();
        main = mainController.get();
        // Lets the posted fragment transaction commit before the frame is read.
        ShadowLooper.idleMainLooper();
        list = (ProfileListFragment) main.getSupportFragmentManager().findFragmentById(R.id.frame);
        while (shadowOf(main).getNextStartedActivity() != null) { } // the intro on the first start
    }

    /**
     * Lays the list out at 720 by 1280 and returns the row whose text1 equals the name. It returns
     * null when no laid-out row matches, which tests use to show that a row is gone.
     */
    static View rowOf(ListView lv, String name) {
        lv.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        lv.layout(0, 0, 720, 1280);
        for (int i = 0; i < lv.getChildCount(); i++) {
            TextView text = (TextView) lv.getChildAt(i).findViewById(R.id.text1);
            if (text != null && name.equals(text.getText().toString())) return lv.getChildAt(i);
        }
        return null;
    }

    private void tap(String name) {
        tap(list.getListView(), name);
    }

    static void tap(ListView lv, String name) {
        View row = rowOf(lv, name);
        // The id comes from the adapter for that position, so the click reaches the listener with
        // the id a real tap would carry.
        int pos = lv.getPositionForView(row);
        lv.performItemClick(row, pos, lv.getItemIdAtPosition(pos));
        ShadowLooper.idleMainLooper();
    }

    /** Long-press a row, then tap an action of the contextual action bar. */
    private void action(String name, int itemId) {
        action(main, list, name, itemId);
    }

    static void action(Activity host, ProfileListFragment list, String name, int itemId) {
        // The assertion fails if no long-click handler consumed the press.
        assertTrue(rowOf(list.getListView(), name).performLongClick());
        ShadowLooper.idleMainLooper();
        // The decor view is laid out so the action bar's item views get a size and count as shown;
        // findText needs both to find the title.
        View decor = host.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 720, 1280);
        // Clicks the visible view carrying the item's title, so the click goes through the action
        // bar view rather than the menu object.
        findText(decor, list.actionMode.getMenu().findItem(itemId).getTitle().toString()).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static View findText(View v, String text) {
        // A depth-first search that returns the first shown TextView with the exact text. Views
        // hidden or off screen are skipped.
        if (v instanceof TextView && v.isShown() && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    private AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void typeAndOk(String text) {
        AlertDialog d = dialog();
        ((EditText) d.findViewById(R.id.text_name)).setText(text);
        // BUTTON_POSITIVE is the OK button. The click is handled through the main looper, which
        // click idles.
        click(d, DialogInterface.BUTTON_POSITIVE);
    }

    /** A dialog button posts its click to the main looper. */
    static void click(AlertDialog d, int which) {
        d.getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    static String firstRow(ListView lv) {
        // The call to rowOf is made only for its layout; its result is not used.
        rowOf(lv, "");
        return ((TextView) lv.getChildAt(0).findViewById(R.id.text1)).getText().toString();
    }

    private SharedPreferences active() {
        return app.getSharedPreferences("ACTIVE_PROFILE", Context.MODE_PRIVATE);
    }

    private SharedPreferences timer() {
        return app.getSharedPreferences("TIMER_PREFERENCE", Context.MODE_PRIVATE);
    }

    private int column(String profile, String column) {
        Cursor c = db.queryProfileByName(profile);
        try {
            // Integer.MIN_VALUE signals that no profile has that name; the delete tests compare
            // against it.
            return c.moveToFirst() ? c.getInt(c.getColumnIndex(column)) : Integer.MIN_VALUE;
        } finally {
            c.close();
        }
    }

    private String log() {
        StringBuilder s = new StringBuilder();
        Cursor c = db.queryTable("profile_log", false);
        while (c.moveToNext()) s.append(c.getString(c.getColumnIndex("log"))).append('\n');
        c.close();
        return s.toString();
    }

    private ShadowAlarmManager.ScheduledAlarm timerAlarm() {
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
            Intent i = shadowOf(a.operation).getSavedIntent();
            // Finds the alarm whose saved intent targets TimerReceiver, or returns null when none
            // is scheduled.
            if (i.getComponent() != null && i.getComponent().getClassName().equals(TimerReceiver.class.getName())) return a;
        }
        return null;
    }

    private static <T extends Activity> ActivityController<T> back(ActivityController<T> c) {
        // Presses back first, then takes the activity through pause, stop and destroy, so the save
        // steps in those callbacks run before the test reads the database.
        c.get().onBackPressed();
        return c.pause().stop().destroy();
    }

    // ---- job 3, 4, 13, 12: tap a row ----

    @Test
    public void tapActivatesAppliesNotifiesLogsAndOpensDashboard() {
        launch();
        // Clears earlier broadcasts so the widget check below sees only what the tap sent.
        shadowOf(app).clearBroadcastIntents();
        // The row shows the localized label, but the name stored in the preferences reads "Night".
        tap(app.getString(R.string.night));

        assertEquals("Night", active().getString("name", ""));
        assertEquals("Night", active().getString("manual_profile", ""));
        // Across these tests profile_mode is 0 after a tap, 1 while a timer runs and 2 while
        // locked. scenarioId is -1 after a manual tap.
        assertEquals(0, active().getInt("profile_mode", -1));
        assertEquals(-1, active().getInt("scenarioId", 0));
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_RING));
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        assertEquals(10, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1));
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL,
                Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, -1));
        assertEquals(30000, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, -1));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 1 carries the profile name followed by a space.
        assertEquals("Night ", shadowOf(nm).getNotification(1).extras.getCharSequence(android.app.Notification.EXTRA_TEXT).toString());
        assertTrue(log().contains(" - Night\n"));
        boolean widgetUpdated = false;
        // The widget is updated by a broadcast addressed to MyWidgetProvider; any one such intent
        // is enough.
        for (Intent i : shadowOf(app).getBroadcastIntents())
            widgetUpdated |= i.getComponent() != null && i.getComponent().getClassName().equals(MyWidgetProvider.class.getName());
        assertTrue(widgetUpdated);
        assertEquals(DashboardActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void dashboardButtonSwitchesTheDrawerFragment() {
        launch();
        tap(app.getString(R.string.meeting));
        Intent dashboardIntent = shadowOf(main).getNextStartedActivity();
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class, dashboardIntent).setup().get();
        assertEquals("Meeting", ((TextView) dashboard.findViewById(R.id.textview_profile_now)).getText().toString());

        // The dashboard's location button finishes it with a result. Main switches fragments only
        // after it receives that result and resumes.
        dashboard.findViewById(R.id.location_button).findViewById(R.id.imageview_icon).performClick();
        assertTrue(dashboard.isFinishing());
        shadowOf(main).receiveResult(dashboardIntent, shadowOf(dashboard).getResultCode(), shadowOf(dashboard).getResultIntent());
        mainController.pause().resume();
        ShadowLooper.idleMainLooper();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.frame) instanceof LocationListFragment);
    }

    @Test
    public void tapAppliesTheRowsDeviceSettings() {
        // wallpaper left out: Robolectric 4.18.1's WallpaperManager shadow needs a class android-all 15 lacks
        active().edit().putBoolean("mgirate_ringer_mode2", true).commit();
        String tone = "content://media/internal/audio/media/7";
        // "package,class" names an app to start when the profile is applied; the list below
        // confirms that MainActivity was started.
        String start = app.getPackageName() + "," + MainActivity.class.getName();
        db.insertProfile("All", true, 0, true, 0, -1, -1, -1, -1, -1, 2, 0, 0, tone, "", -1, 1, 1, -1, -1, -1,
                -2, 5, 1, "", 1, "", 0, 1, start, 0, false, -1, 1, -1, -1, "", -1);
        launch();
        tap("All");

        assertTrue(((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).isWifiEnabled());
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertTrue(audio.isSpeakerphoneOn());
        assertTrue(ContentResolver.getMasterSyncAutomatically());
        ContentResolver r = app.getContentResolver();
        assertEquals(1, Settings.System.getInt(r, Settings.System.ACCELEROMETER_ROTATION, -1));
        assertEquals(0, Settings.System.getInt(r, Settings.System.DTMF_TONE_WHEN_DIALING, -1));
        assertEquals(1, Settings.System.getInt(r, Settings.System.HAPTIC_FEEDBACK_ENABLED, -1));
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC, Settings.System.getInt(r, Settings.System.SCREEN_BRIGHTNESS_MODE, -1));
        assertEquals(300000, Settings.System.getInt(r, Settings.System.SCREEN_OFF_TIMEOUT, -1));
        // The profile's ringtone URI becomes the default ringtone, while the default notification
        // sound ends up unset.
        assertEquals(tone, String.valueOf(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE)));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        ArrayList<String> started = new ArrayList<>();
        // Drains every started activity, since the dashboard is started as well as the profile's
        // app.
        for (Intent i; (i = shadowOf(main).getNextStartedActivity()) != null; ) started.add(i.getComponent().getClassName());
        assertTrue(started.toString(), started.contains(MainActivity.class.getName()));
    }

    // ---- job 5: create ----

    @Test
    public void addMenuNamesANewProfileAndBackSavesIt() {
        launch();
        shadowOf(main).clickMenuItem(R.id.action_add);
        typeAndOk("Work");
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(ProfileSettingsActivity.class.getName(), started.getComponent().getClassName());
        // The name typed in the dialog reaches the settings screen as an extra, together with
        // isNew set to true.
        assertEquals("Work", started.getStringExtra("profileName"));
        assertTrue(started.getBooleanExtra("isNew", false));

        ActivityController<ProfileSettingsActivity> settings =
                back(Robolectric.buildActivity(ProfileSettingsActivity.class, started).setup());
        // Leaving a new profile without edits saves -1 for ring_vol, which means no change.
        // row_order puts it after the stored rows, 5 here.
        assertEquals(-1, column("Work", "ring_vol"));
        assertEquals(5, column("Work", "row_order"));
        // Handing the result back makes the list reload and show the new row.
        shadowOf(main).receiveResult(started, shadowOf(settings.get()).getResultCode(), shadowOf(settings.get()).getResultIntent());
        assertNotNull(rowOf(list.getListView(), "Work"));
    }

    @Test
    public void nameDialogRefusesAnEmptyOrUsedName() {
        launch();
        shadowOf(main).clickMenuItem(R.id.action_add);
        typeAndOk("");
        assertEquals(app.getString(R.string.name_empty_dialog_msg), ShadowToast.getTextOfLatestToast());
        shadowOf(main).clickMenuItem(R.id.action_add);
        typeAndOk("Silent");
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(app.getString(R.string.name_exist_dialog_msg)));
        // Neither refused name starts the settings screen.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    // ---- job 6: edit (the volume screen's "no change" comes back as -1) ----

    @Test
    public void editingTheActiveProfileSavesOnBackAndAppliesItAgain() {
        launch();
        tap("Meeting");
        // Drains the dashboard that the tap opened.
        shadowOf(main).getNextStartedActivity();
        // The notification volume is set to 4 so the test can show that the "no change" value
        // leaves it alone.
        audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 4, 0);
        action("Meeting", R.id.menu_edit);
        Intent edit = shadowOf(main).getNextStartedActivity();
        assertEquals("Meeting", edit.getStringExtra("profileName"));
        assertFalse(edit.getBooleanExtra("isNew", true));

        ActivityController<ProfileSettingsActivity> settings = Robolectric.buildActivity(ProfileSettingsActivity.class, edit).setup();
        // The volume preference opens VolumeSettingsActivity with the profile's stored volumes.
        settings.get().findViewById(R.id.volume_pref).performClick();
        Intent volumeIntent = shadowOf(settings.get()).getNextStartedActivity();
        ActivityController<VolumeSettingsActivity> volume = Robolectric.buildActivity(VolumeSettingsActivity.class, volumeIntent).setup();
        ((SeekBar) volume.get().findViewById(R.id.ringtone_row).findViewById(R.id.volume_seek)).setProgress(6);
        // Ticking a row's check box marks that stream as "no change", which comes back as -1.
        // Alarm keeps its stored value of 2.
        volume.get().findViewById(R.id.notification_row).findViewById(R.id.volume_check).performClick();
        back(volume);
        Intent volumeResult = shadowOf(volume.get()).getResultIntent();
        assertEquals(6, volumeResult.getIntExtra("RINGTONE", 0));
        assertEquals(-1, volumeResult.getIntExtra("NOTIFICATION", 0));
        assertEquals(2, volumeResult.getIntExtra("ALARM", 0));
        // The volume result must go back to the settings screen before its own back, or the new
        // values are not saved.
        shadowOf(settings.get()).receiveResult(volumeIntent, Activity.RESULT_OK, volumeResult);
        back(settings);

        assertEquals(6, column("Meeting", "ring_vol"));
        assertEquals(-1, column("Meeting", "notif_vol"));
        // Meeting is the active profile, so receiving the edit applies it again. The ring goes to
        // 6 while the notification stays at 4.
        shadowOf(main).receiveResult(edit, Activity.RESULT_OK, shadowOf(settings.get()).getResultIntent());
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_RING));
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
    }

    // ---- job 7: delete ----

    @Test
    public void deleteRemovesTheProfileItsRowsAndPointsNextProfilesAtNormal() {
        launch();
        // Evening names Meeting in the column that ruleNext reads. Old passes Meeting in its
        // second argument, and deleting Meeting removes that rule.
        db.insertRule("Evening", "", 2, "", "", true, "Meeting", 0, 2, false, "", "");
        db.insertRule("Old", "Meeting", 1, "", "", true, "", 1, 2, false, "", "");
        db.insertProfileWhitelist(1, "Meeting", "Bob", true, 0, 1);
        action("Meeting", R.id.menu_discard);
        click(dialog(), DialogInterface.BUTTON_POSITIVE);

        // Deleting a profile also removes its whitelist rows and the rule named Old, and it points
        // Evening's next profile at Normal.
        assertEquals(Integer.MIN_VALUE, column("Meeting", "_id"));
        assertNull(rowOf(list.getListView(), "Meeting"));
        assertEquals("Normal", ruleNext("Evening"));
        assertEquals(0, db.countByColumn("rules", "label", "Old"));
        assertEquals(0, db.countByColumn("profile_whitelist", "profile", "Meeting"));
    }

    @Test
    public void theNormalProfileCannotBeDeleted() {
        launch();
        action("Normal", R.id.menu_discard);
        AlertDialog d = dialog();
        assertEquals(app.getString(R.string.cannot_delete_profile_msg), shadowOf(d).getMessage().toString());
        // Normal's dialog has only a positive button, and OK leaves the row in place.
        assertFalse(d.getButton(DialogInterface.BUTTON_NEGATIVE).isShown());
        click(d, DialogInterface.BUTTON_POSITIVE);
        assertNotEquals(Integer.MIN_VALUE, column("Normal", "_id"));
    }

    // ---- job 8: copy, and its limit in the free build ----

    @Test
    public void copyDuplicatesTheSettingsAndTheWhitelist() {
        launch();
        // After the copy below, exactly one whitelist row is stored under the copy's name.
        db.insertWhitelistContact("content://contacts/people/9", "Bob", true, 3, 4, 2, 1, "", "", 0, 1);
        action("Night", R.id.menu_copy);
        typeAndOk("Night 2");
        // The copy keeps the source's settings; Night's brightness of 10 appears in "Night 2".
        assertEquals(10, column("Night 2", "brightness"));
        assertEquals(1, db.countByColumn("profile_whitelist", "profile", "Night 2"));
        assertNotNull(rowOf(list.getListView(), "Night 2"));
    }

    @Test
    public void copyPastSixProfilesNeedsThePlusVersion() {
        // The flag is set explicitly so the free-build limit applies.
        FeatureFlags.isDebug = false;
        launch();
        action("Night", R.id.menu_copy);
        typeAndOk("Night 2");
        action("Night", R.id.menu_copy);
        // The limit message is read from the dialog's message view; ShadowDialog is used to reach
        // the latest dialog.
        TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(app.getString(R.string.profile_limit_msg), message.getText().toString());
        // One copy brings the table to six profiles, and the second copy is refused at that count.
        assertEquals(6, db.countRows("profiles"));

        // The refused copy leaves the action mode open, so it is finished before the next long
        // press.
        list.actionMode.finish();
        FeatureFlags.isDebug = true;
        action("Night", R.id.menu_copy);
        typeAndOk("Night 3");
        assertEquals(7, db.countRows("profiles"));
    }

    // ---- job 9: lock ----

    @Test
    public void lockKeepsTheProfileAgainstRulesUntilATap() {
        launch();
        action("Meeting", R.id.menu_lock);
        // Locking activates Meeting at once with mode 2 and shows the locked label in place of a
        // scenario label.
        assertEquals(2, active().getInt("profile_mode", 0));
        assertEquals("Meeting", active().getString("name", ""));
        assertEquals(app.getString(R.string.locked_status), active().getString("scenarioLabel", ""));

        // a scenario that matches now: the charger is plugged in
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, 1));
        db.insertScenario("Charging", "Silent", true, "", 0);
        db.insertRule("Charging", "", 2, "", "", true, "", 0, 2, false, "", "");
        // A matching scenario and rule still change nothing while locked: updateFromRules returns
        // false and Meeting stays active.
        assertFalse(new RuleProfileUpdater(app).updateFromRules("android.intent.action.ACTION_POWER_CONNECTED", true, false));
        assertEquals("Meeting", active().getString("name", ""));

        // A tap ends the lock (mode 0). With the charging scenario still matching, the active name
        // then reads Silent rather than Night.
        tap("Night");
        assertEquals(0, active().getInt("profile_mode", -1));
        assertEquals("Silent", active().getString("name", ""));
    }

    // ---- job 10: timer ----

    @Test
    public void timerRunsTheProfileAndTheReceiverRestoresThePreviousOne() {
        launch();
        tap("Night");
        action("Meeting", R.id.menu_timer);
        long before = System.currentTimeMillis();
        // Item 0 is the first preset duration, 15 minutes, as the end-time check below shows.
        shadowOf(dialog()).clickOnItem(0);

        long end = timer().getLong("timerEndTime", 0);
        // The end minus 15 minutes must fall between the time before the click and the time after
        // it.
        assertTrue(end - 15 * 60000 >= before && end - 15 * 60000 <= System.currentTimeMillis());
        assertEquals("Meeting", timer().getString("timerCountdownProfile", ""));
        // The profile active before the timer, Night, is stored so that it can be restored when
        // the timer ends.
        assertEquals("Night", timer().getString("timerNextProfile", ""));
        assertEquals(1, active().getInt("profile_mode", 0));
        assertEquals("Meeting", active().getString("name", ""));
        ShadowAlarmManager.ScheduledAlarm alarm = timerAlarm();
        // The alarm fires exactly at the stored end time.
        assertEquals(end, alarm.triggerAtTime);

        // Runs the receiver with the alarm's own intent. It clears the end time to 0, returns to
        // mode 0 and applies Night again, including its ring volume of 3.
        new TimerReceiver().onReceive(app, shadowOf(alarm.operation).getSavedIntent());
        assertEquals(0, timer().getLong("timerEndTime", -1));
        assertEquals(0, active().getInt("profile_mode", -1));
        assertEquals("Night", active().getString("name", ""));
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_RING));
    }

    @Test
    public void customTimerIsHoursAndMinutesUpTo11_59() {
        launch();
        action("Meeting", R.id.menu_timer);
        // The entry right after the preset durations opens the custom hours-and-minutes picker.
        // The one after it opens an end-time picker.
        shadowOf(dialog()).clickOnItem(FeatureFlags.timerDurations.length);
        AlertDialog custom = dialog();
        TimePicker picker = (TimePicker) custom.findViewById(R.id.timerpicker);
        picker.setMinute(59);
        // setHour(12) reads back as 11, so 11:59 is the longest custom timer.
        picker.setHour(12);
        assertEquals(11, picker.getHour());
        long before = System.currentTimeMillis();
        click(custom, DialogInterface.BUTTON_POSITIVE);
        // 11 h 59 min is 719 minutes, or 43,140,000 ms, before the end time. That start must lie
        // within the time of the click.
        long start = timer().getLong("timerEndTime", 0) - (11 * 60 + 59) * 60000L;
        assertTrue(start >= before && start <= System.currentTimeMillis());
        assertEquals(1, active().getInt("profile_mode", 0));
    }

    @Test
    public void endTimeAlreadyPassedTodayEndsTomorrow() {
        RuleEngineBase.clock(12, 0); // local noon: an hour ago has passed today
        launch();
        action("Meeting", R.id.menu_timer);
        shadowOf(dialog()).clickOnItem(FeatureFlags.timerDurations.length + 1);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        Calendar hourAgo = Calendar.getInstance();
        hourAgo.add(Calendar.HOUR_OF_DAY, -1);
        // The end time is set to one hour before now.
        picker.updateTime(hourAgo.get(Calendar.HOUR_OF_DAY), hourAgo.get(Calendar.MINUTE));
        long now = System.currentTimeMillis();
        click(picker, DialogInterface.BUTTON_POSITIVE);
        long left = timer().getLong("timerEndTime", 0) - now;
        // A time that has already passed today is taken as tomorrow, so about 23 hours remain,
        // between 22 and 24.
        assertTrue(left > 22 * 3600000L && left < 24 * 3600000L);
        // The end time is shown in the condition preference as a zero-padded "[HH:MM]".
        assertEquals(String.format("[%02d:%02d]", hourAgo.get(Calendar.HOUR_OF_DAY), hourAgo.get(Calendar.MINUTE)),
                active().getString("condition", ""));
    }

    // ---- job 11: reorder ----

    @Test
    public void rearrangeDragWritesRowOrder() {
        launch();
        shadowOf(main).clickMenuItem(R.id.action_rearrange);
        Intent rearrange = shadowOf(main).getNextStartedActivity();
        // itemType 0 selects the profile table; the location list sends 5.
        assertEquals(0, rearrange.getIntExtra("itemType", -1));
        ActivityController<RearrangeActivity> c = Robolectric.buildActivity(RearrangeActivity.class, rearrange).setup();
        TouchListView lv = (TouchListView) c.get().findViewById(android.R.id.list);
        drag(lv, 0, 2, false); // off the grabber: nothing moves
        // Moves row 0 to row 2 by its grabber; back then writes the resulting order of the four
        // profiles.
        drag(lv, 0, 2, true);
        back(c);
        assertEquals(0, column("Meeting", "row_order"));
        assertEquals(1, column("Silent", "row_order"));
        assertEquals(2, column("Normal", "row_order"));
        assertEquals(3, column("Night", "row_order"));
        // The returned result makes the list reload, so Meeting is now on top.
        shadowOf(main).receiveResult(rearrange, Activity.RESULT_OK, shadowOf(c.get()).getResultIntent());
        assertEquals("Meeting", firstRow(list.getListView()));
    }

    private static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    private static void drag(TouchListView lv, int from, int to, boolean byGrabber) {
        lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        lv.layout(0, 0, 480, 800);
        View grabber = lv.getChildAt(from).findViewById(R.id.imgGrabber);
        // The press lands on the grabber's centre, or on the list's middle when it is not dragging
        // by the grabber.
        float x = byGrabber ? grabber.getLeft() + grabber.getWidth() / 2f : lv.getWidth() / 2f;
        // Each y lies 5 px below the top of a row, so the press and the release fall inside the
        // start and target rows.
        touch(lv, MotionEvent.ACTION_DOWN, x, lv.getChildAt(from).getTop() + 5);
        touch(lv, MotionEvent.ACTION_MOVE, x, lv.getChildAt(to).getTop() + 5);
        touch(lv, MotionEvent.ACTION_UP, x, lv.getChildAt(to).getTop() + 5);
    }

    // ---- job 14: history ----

    @Test
    public void historyScreenListsTheActivations() {
        launch();
        tap("Silent");
        // Two taps write two log lines in that order.
        tap("Night");
        NavigationView nav = (NavigationView) main.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(R.id.nav_settings, 0);
        Intent settingsIntent = shadowOf(main).getNextStartedActivity();
        ProfilePreferences settings = Robolectric.buildActivity(ProfilePreferences.class, settingsIntent).setup().get();
        ShadowLooper.idleMainLooper();
        // The settings screen puts its preference fragment directly in android.R.id.content.
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
        fragment.findPreference("logPref").performClick();
        Intent logIntent = shadowOf(settings).getNextStartedActivity();
        LogActivity logScreen = Robolectric.buildActivity(LogActivity.class, logIntent).setup().get();
        String text = ((TextView) logScreen.findViewById(R.id.text_log)).getText().toString();
        // The earlier activation comes first in the text. The index above 0 shows that something,
        // such as its time, comes before " - Silent".
        assertTrue(text, text.indexOf(" - Silent\n") < text.indexOf(" - Night\n"));
        assertTrue(text.indexOf(" - Silent\n") > 0);
    }

    // ---- job 13: the notification follows its setting and the profile's status-bar row ----

    @Test
    public void notificationShowsOnlyWhenTheSettingAndTheProfileAllowIt() {
        launch();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // With the status-bar preference off, no notification with id 1 is posted.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("statusbarIconPref", false).commit();
        tap("Silent");
        assertNull(shadowOf(nm).getNotification(1));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("statusbarIconPref", true).commit();
        // A profile whose status column is 0 posts none either, even when the preference is on.
        db.updateProfileIntField("Night", "status", 0);
        tap("Night");
        assertNull(shadowOf(nm).getNotification(1));
        tap("Meeting");
        assertNotNull(shadowOf(nm).getNotification(1));
    }

    // ---- rules ----

    @Test
    public void ringerModeComesFromRingAndNotificationVolumesAndRingVibrate() {
        active().edit().putBoolean("mgirate_ringer_mode2", true).commit();
        // ring 0, notification 0 and ring-vibrate 1 give vibrate mode. With ring-vibrate 0 the
        // phone goes silent. A notification volume of 2 keeps normal mode.
        profile("Vibrate", 0, 0, 1);
        profile("Mute", 0, 0, 0);
        profile("Low", 0, 2, 0);
        profile("Keep", -1, -1, 0);
        launch();
        tap("Vibrate");
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        tap("Mute");
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        tap("Low");
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
        // The ring volume is set to 5 before Keep is tapped; Keep's -1 volumes leave both streams
        // as they were.
        audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        tap("Keep");
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_RING));
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
    }

    private void profile(String name, int ring, int notif, int ringVibrate) {
        // Passing the current row count as the order puts each new profile after those already
        // stored.
        db.insertProfile(name, true, 0, true, 0, ring, notif, -1, -1, -1, ringVibrate, 0, 0, "", "", -1, -1, -1, -1, -1, -1,
                -1, 0, -1, "", -1, "", -1, -1, "", db.countRows("profiles"), false, -1, -1, -1, -1, "", -1);
    }

    private String ruleNext(String label) {
        Cursor c = db.queryByColumn("rules", "label", label);
        try {
            // The result of moveToFirst is not checked, so the label must exist in the rules
            // table.
            c.moveToFirst();
            return c.getString(c.getColumnIndex("next_profile"));
        } finally {
            c.close();
        }
    }
}
