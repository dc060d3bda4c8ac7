package com.zennolin.ProfileScheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.widget.ListView;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

/**
 * Shared ground of the engine tests: the app after its first start, scenarios written the way the scenario
 * screens write them, and the host's part (broadcasts, alarms, started services, the clock).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class RuleEngineBase {
    static final String SCENARIO_SAVED = "com.zennolin.action.RULE_STATUS_CHANGED";
    private static final TimeZone ZONE = TimeZone.getDefault();
    Application app;
    DbAdapter db;
    AudioManager audio;
    /** Services the app started that the test did not run itself (PSService, ...). */
    final List<String> started = new ArrayList<>();

    @Before
    public void firstStart() {
        app = RuntimeEnvironment.getApplication();
        battery(50, 0);
        audio = app.getSystemService(AudioManager.class);
        // The app as the user leaves it after the first start: default profiles, Normal active.
        Robolectric.buildActivity(MainActivity.class, launcher()).setup().pause().stop().destroy();
        shadowOf(app).clearStartedServices();
        db = new DbAdapter(app).open();
    }

    @After
    public void restore() {
        db.close();
        TimeZone.setDefault(ZONE);
        FeatureFlags.hasTelephony = true; // MyStartUpService caches the device's answer (none here)
    }

    Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, MainActivity.class.getName());
    }

    String s(int id) {
        return app.getString(id);
    }

    // ---- the host's part ----

    /** The system's sticky battery broadcast. */
    void battery(int level, int plugged) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
        ShadowLooper.idleMainLooper();
        runServices();
    }

    /** Moves the local wall clock (through the default time zone) to hh:mm; instants stay where they are. */
    static void clock(int hour, int minute) {
        long utc = (System.currentTimeMillis() / 60000) % 1440;
        long offset = ((hour * 60 + minute - utc) % 1440 + 1440 + 720) % 1440 - 720;
        TimeZone.setDefault(new SimpleTimeZone((int) (offset * 60000), "test"));
    }

    /** A system broadcast, then the services it made the app start. */
    void deliver(Intent intent) {
        app.sendBroadcast(intent);
        ShadowLooper.idleMainLooper();
        runServices();
    }

    /** Runs what startService asked for, as the system would: RuleService and MyStartUpService. */
    void runServices() {
        Intent i;
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            String name = i.getComponent().getClassName();
            if (name.equals(RuleService.class.getName())) {
                Robolectric.buildService(RuleService.class, i).create().startCommand(0, 1);
            } else if (name.equals(MyStartUpService.class.getName())) {
                Robolectric.buildIntentService(MyStartUpService.class, i).create().handleIntent();
            } else {
                started.add(name);
            }
            ShadowLooper.idleMainLooper();
        }
    }

    /** The background service, started as the settings switch or the service dialog start it. */
    PSService monitor() {
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("enableBgServicePref", true).apply();
        return Robolectric.buildService(PSService.class, new Intent(app, PSService.class)).create().startCommand(0, 1).get();
    }

    ShadowAlarmManager alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class));
    }

    ShadowAlarmManager.ScheduledAlarm alarm(Class<?> receiver, String action) {
        for (ShadowAlarmManager.ScheduledAlarm a : alarms().getScheduledAlarms()) {
            Intent i = shadowOf(a.operation).getSavedIntent();
            if (receiver.getName().equals(i.getComponent().getClassName())
                    && (action == null || action.equals(i.getAction()))) return a;
        }
        return null;
    }

    /** The alarm's time has come: the system sends its PendingIntent. */
    void fire(Class<?> receiver, String action) {
        ShadowAlarmManager.ScheduledAlarm a = alarm(receiver, action);
        assertNotNull(receiver.getSimpleName() + " alarm " + action, a);
        alarms().fireAlarm(a);
        ShadowLooper.idleMainLooper();
        runServices();
    }

    /** A reboot forgets every alarm. */
    void reboot() {
        AlarmManager am = app.getSystemService(AlarmManager.class);
        for (ShadowAlarmManager.ScheduledAlarm a : alarms().getScheduledAlarms()) am.cancel(a.operation);
    }

    // ---- what the screens write ----

    /** ScenarioSettingsActivity.onPause for a new scenario. */
    int scenario(String label, int profile, String next) {
        return db.insertScenario(label, s(profile), true, next, db.countRows("scenario"));
    }

    /** RuleSettingsActivity.onPause for a new rule, then the scenario screen's save (ok_save 2). */
    int rule(String label, int type, String c1, String c2, String c3, String c4, boolean not) {
        int id = db.insertRule(label, "", type, c1, c2, true, s(R.string.normal), db.countRows("rules"), 1, not, c3, c4);
        db.updateIntByColumn("rules", "label", label, "ok_save", 2);
        return id;
    }

    int rule(String label, int type, String c1) {
        return rule(label, type, c1, "", "", "", false);
    }

    /** SchedulerSettingsActivity.onPause for a new window (days Monday..Sunday), then the save. */
    void window(String label, String start, String end, boolean not, boolean... days) {
        boolean[] d = days.length == 7 ? days : new boolean[7];
        db.insertScheduler(label, "", start, end, true, d[0], d[1], d[2], d[3], d[4], d[5], d[6],
                s(R.string.normal), db.countRows("schedulers"), 1, not);
        db.updateIntByColumn("schedulers", "label", label, "ok_save", 2);
    }

    /** ScenarioFragment after a scenario is saved: the service check, then onActivityResult's steps. */
    void saved() {
        RuleProfileUpdater updater = new RuleProfileUpdater(app);
        updater.resolveScenarioState();
        updater.clearLocationRecords();
        updater.updateLocationType();
        updater.scheduleLocationAlarm("com.zennolin.action.LOCATION_UPDATE", 5000);
        updater.setManualTrigger(false);
        updater.updateFromRules(SCENARIO_SAVED, true, false);
    }

    /** A tap on the profile in the profile list. */
    void choose(String profile) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher()).setup().get();
        ListView list = ((ProfileListFragment) main.getSupportFragmentManager().findFragmentById(R.id.frame)).getListView();
        for (int i = 0; i < list.getCount(); i++) {
            if (profile.equals(((Map<?, ?>) list.getItemAtPosition(i)).get("profileName"))) list.performItemClick(null, i, i);
        }
        ShadowLooper.idleMainLooper();
        shadowOf(app).clearStartedServices();
    }

    // ---- what the app shows ----

    void assertActive(String profile, int ringerMode) {
        assertEquals(profile, app.getSharedPreferences("ACTIVE_PROFILE", 0).getString("name", ""));
        assertEquals(ringerMode, audio.getRingerMode());
    }

    String active() {
        return app.getSharedPreferences("ACTIVE_PROFILE", 0).getString("name", "");
    }

    int scenarioStatus(int id) {
        Cursor c = db.queryScenarioById(id);
        c.moveToFirst();
        int status = c.getInt(c.getColumnIndex("status"));
        c.close();
        return status;
    }

    long todayAt(int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /**
     * The device's calendar provider: instances of events, answered for content://com.android.calendar/
     * instances/when/begin/end as the platform provider answers them. The test's time passes by moving the
     * events closer (the app's alarms and reloads then see what they would see later).
     */
    public static class CalendarProvider extends ContentProvider {
        static final Uri CHANGES = Uri.parse("content://com.android.calendar/instances/when");
        private SQLiteDatabase events;

        @Override
        public boolean onCreate() {
            events = SQLiteDatabase.create(null);
            events.execSQL("CREATE TABLE instances (begin INTEGER, end INTEGER, calendar_id INTEGER, title TEXT,"
                    + " description TEXT, availability INTEGER, allDay INTEGER)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            List<String> p = uri.getPathSegments();
            return events.query("instances", projection, "(" + selection + ") AND end>=? AND begin<=?",
                    concat(args, p.get(2), p.get(3)), null, null, sort);
        }

        private static String[] concat(String[] args, String from, String to) {
            String[] all = new String[args.length + 2];
            System.arraycopy(args, 0, all, 0, args.length);
            all[args.length] = from;
            all[args.length + 1] = to;
            return all;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            events.insert("instances", null, values);
            getContext().getContentResolver().notifyChange(CHANGES, null);
            return uri;
        }

        void timePasses(int minutes) {
            events.execSQL("UPDATE instances SET begin=begin-?, end=end-?", new Object[]{minutes * 60000L, minutes * 60000L});
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
