/*
 * Checks the rule engine's verdicts on rows written the way the screens write them. Each test
 * stores scenarios with rules or time windows through the base class, then sets the host state:
 * the battery broadcast, the screen preference, the wall clock or the calendar provider. It then
 * reads the state the engine reports, or the profile it activates. The private rules and window
 * helpers each build a fresh engine object, read one scenario's state and release it, so every
 * reading sees the stored rows and preferences as they are at that moment. In these tests a state
 * of 0 is expected while a scenario's conditions hold, and 1 while they do not.
 */
package com.zennolin.ProfileScheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.BatteryManager;
import java.util.Calendar;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The engine's rules: how conditions combine, ranges, windows, days, order and the switches that hold it. */
public class RuleEngineTest extends RuleEngineBase {

    private int rules(String label) {
        RuleManager manager = new RuleManager(app);
        int state = manager.evaluateRules(SCENARIO_SAVED, label);
        manager.release();
        return state;
    }

    /**
     * Overloads the base class's window(label, start, end, not, days...), which writes a window
     * row; this one only reads the stored window's current state against the clock that clock()
     * set through the default time zone.
     */
    private int window(String label) {
        AlarmScheduler scheduler = new AlarmScheduler(app);
        int state = scheduler.getSchedulerState(label);
        scheduler.close();
        return state;
    }

    private void screen(boolean on) {
        // commit writes before returning, so the next rules() call already reads the new screen
        // state.
        app.getSharedPreferences("RULE_PREF", 0).edit().putBoolean("screen_state", on).commit();
    }

    @Test
    public void notInvertsEachConditionBeforeTheAnd() {
        scenario("Away", R.string.silent, s(R.string.normal));
        rule("Away", 2, s(R.string.charger_condition), "", "", "", true);
        rule("Away", 12, "1");
        // Unplugged, the inverted charger rule holds, and before any screen_state is written the
        // screen rule with condition "1" also holds, so the AND gives 0; writing false makes it 1.
        assertEquals(0, rules("Away"));
        screen(false);
        assertEquals(1, rules("Away"));
        screen(true);
        // Plugging in makes the inverted charger rule fail even with the screen back on, so the
        // AND still gives 1.
        battery(50, BatteryManager.BATTERY_PLUGGED_USB);
        assertEquals(1, rules("Away"));

        clock(12, 0);
        // At 12:00 an inverted 10:00-11:00 window holds (0); at 10:30, inside the window, the
        // inversion makes it fail (1).
        window("Away", "10:00", "11:00", true);
        assertEquals(0, window("Away"));
        clock(10, 30);
        assertEquals(1, window("Away"));
    }

    @Test
    public void windowAndRulesAreAndedAndAScenarioWithoutConditionsNeverMatches() {
        clock(10, 30);
        scenario("Work", R.string.silent, s(R.string.normal));
        window("Work", "10:00", "11:00", false);
        rule("Work", 2, s(R.string.charger_condition));
        scenario("Empty", R.string.night, s(R.string.normal));
        RuleProfileUpdater updater = new RuleProfileUpdater(app);
        // At 10:30 the window of Work holds but its charger rule does not, and Empty has no
        // conditions, so nothing applies and Normal stays active.
        assertFalse(updater.updateFromRules(SCENARIO_SAVED, true, false));
        assertEquals("Normal", active());

        battery(50, BatteryManager.BATTERY_PLUGGED_AC);
        // Once the charger is plugged in, both conditions of Work hold and its Silent profile
        // becomes active.
        assertTrue(updater.updateFromRules(SCENARIO_SAVED, true, false));
        assertEquals("Silent", active());
    }

    @Test
    public void batteryRangeIncludesBothBounds() {
        scenario("Mid", R.string.silent, s(R.string.normal));
        rule("Mid", 4, "20% - 80%");
        int[] levels = {19, 20, 80, 81};
        // Expected states around the 20% - 80% range: 20 and 80 count as inside (0), 19 and 81 as
        // outside (1).
        int[] expected = {1, 0, 0, 1};
        for (int i = 0; i < levels.length; i++) {
            battery(levels[i], 0);
            // The level is saved through the updater after each broadcast and before the rule is
            // evaluated.
            new RuleProfileUpdater(app).saveBatteryLevel();
            assertEquals("level " + levels[i], expected[i], rules("Mid"));
        }
    }

    @Test
    public void windowAcrossMidnight() {
        scenario("Night", R.string.night, s(R.string.normal));
        window("Night", "22:00", "07:00", false);
        int[][] times = {{23, 0}, {6, 50}, {7, 10}, {12, 0}, {21, 50}};
        // For 22:00-07:00, 23:00 and 06:50 fall inside (0) while 07:10, 12:00 and 21:50 fall
        // outside (1), so the window runs on past midnight and closes at 07:00.
        int[] expected = {0, 0, 1, 1, 1};
        for (int i = 0; i < times.length; i++) {
            clock(times[i][0], times[i][1]);
            assertEquals(times[i][0] + ":" + times[i][1], expected[i], window("Night"));
        }
    }

    @Test
    public void repeatDaysCountFromTheDayTheWindowStarted() {
        // At 01:00 the 22:00-07:00 window flagged for yesterday is still running from last night
        // (0), the same window flagged only for today opens tonight (1), and 00:30-02:00 flagged
        // for tomorrow is off now (1).
        clock(1, 0);
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        boolean[] yesterday = days(today - 1);
        boolean[] onlyToday = days(today);
        boolean[] tomorrow = days(today + 1);
        scenario("Late", R.string.night, s(R.string.normal));
        window("Late", "22:00", "07:00", false, yesterday);
        scenario("Today", R.string.night, s(R.string.normal));
        window("Today", "22:00", "07:00", false, onlyToday);
        scenario("Early", R.string.meeting, s(R.string.normal));
        window("Early", "00:30", "02:00", false, tomorrow);
        assertEquals(0, window("Late"));
        assertEquals(1, window("Today"));
        assertEquals(1, window("Early"));

        // The next alarm: the end of the running window, 07:00 today.
        AlarmScheduler scheduler = new AlarmScheduler(app);
        scheduler.getNextSchedule(false);
        scheduler.close();
        // A null action matches the first scheduled alarm aimed at AlarmReceiver, whatever its
        // action.
        assertEquals(todayAt(7, 0), alarm(AlarmReceiver.class, null).triggerAtTime);
    }

    /** Repeat flags Monday..Sunday with only the given Calendar.DAY_OF_WEEK set (wraps around the week). */
    private static boolean[] days(int dayOfWeek) {
        boolean[] d = new boolean[7];
        // Calendar numbers Sunday 1 to Saturday 7 while the flags start at Monday: Monday 2 maps
        // to 0 and Sunday 1 to 6. Today-1 on a Sunday is 0, which wraps to 5 (Saturday). Today+1
        // on a Saturday is 8, which wraps to 6 (Sunday).
        d[((dayOfWeek + 5) % 7 + 7) % 7] = true;
        return d;
    }

    @Test
    public void firstActiveScenarioInRowOrderWins() {
        // Rows get row_order 0, 1 and 2 as they are inserted; Off is then switched off and Later
        // moved to 5, so First (2) is the first active match and its Silent profile wins.
        int off = scenario("Off", R.string.night, s(R.string.normal));
        rule("Off", 2, s(R.string.charger_condition));
        int later = scenario("Later", R.string.meeting, s(R.string.normal));
        rule("Later", 2, s(R.string.charger_condition));
        scenario("First", R.string.silent, s(R.string.normal));
        rule("First", 2, s(R.string.charger_condition));
        db.updateScenarioStatus(off, false);
        db.updateIntById("scenario", later, "row_order", 5);

        battery(50, BatteryManager.BATTERY_PLUGGED_AC);
        new RuleProfileUpdater(app).updateFromRules(SCENARIO_SAVED, true, false);
        assertEquals("Silent", active());
    }

    @Test
    public void calendarKeepsTheNextEventMatchingKeywordAndAllDayChoice() {
        // Registers the base class's CalendarProvider under the calendar authority, so the app's
        // instance queries and the inserts below reach its in-memory table.
        Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar");
        long now = System.currentTimeMillis();
        // Offsets from now: an all-day standup already running, a lunch that misses the keyword, a
        // timed upper-case standup from +2 h to +2.5 h, and a later standup from +2.5 h to +2.75
        // h.
        event(now - 60000L, now + 86400000L, "Daily standup", 1);
        event(now - 60000L, now + 3600000L, "Lunch", 0);
        event(now + 7200000L, now + 9000000L, "Daily STANDUP", 0);
        event(now + 9000000L, now + 9900000L, "Standup retro", 0);
        scenario("Standup", R.string.silent, s(R.string.normal));
        int ruleId = rule("Standup", 5, "standup", "", "0", "3", false);
        db.insertCalendar(ruleId, "1", "Work", true);

        RuleManager manager = new RuleManager(app);
        manager.reloadCalendarRules();
        manager.release();
        Cursor c = db.queryRuleById(ruleId);
        c.moveToFirst();
        // The reload keeps the begin,end of the timed event at +2 h: the keyword matches
        // regardless of case, the running all-day event is passed over, and the later event is not
        // chosen.
        assertEquals((now + 7200000L) + "," + (now + 9000000L), c.getString(c.getColumnIndex("rule_condition2")));
        c.close();
        assertEquals(1, rules("Standup"));

        // A stored window around now moves the state from 1 to 3.
        db.updateRuleField(ruleId, "rule_condition2", (now - 60000L) + "," + (now + 60000L));
        assertEquals(3, rules("Standup"));
    }

    private void event(long begin, long end, String title, int allDay) {
        ContentValues event = new ContentValues();
        event.put("begin", begin);
        event.put("end", end);
        event.put("calendar_id", 1);
        event.put("title", title);
        event.put("description", "");
        event.put("availability", 0);
        event.put("allDay", allDay);
        app.getContentResolver().insert(Uri.parse("content://com.android.calendar/events"), event);
    }

    @Test
    public void rulesSwitchOffHoldsTheEngine() {
        scenario("Desk", R.string.silent, s(R.string.normal));
        rule("Desk", 2, s(R.string.charger_condition));
        battery(50, BatteryManager.BATTERY_PLUGGED_AC);
        RuleProfileUpdater updater = new RuleProfileUpdater(app);

        // With enableRulePref false, updateFromRules returns false and Normal stays active
        // although the charger rule holds.
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("enableRulePref", false).commit();
        assertFalse(updater.updateFromRules(SCENARIO_SAVED, true, false));
        assertEquals("Normal", active());
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("enableRulePref", true).commit();
        assertTrue(updater.updateFromRules(SCENARIO_SAVED, true, false));
        assertEquals("Silent", active());
    }
}
