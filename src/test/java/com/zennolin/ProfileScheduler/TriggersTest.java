/*
 * Tests the whole path from a system signal to the active profile. Each test first builds
 * scenarios with their rules or time windows and marks them saved. It then fires an alarm,
 * delivers a broadcast, feeds a sensor event or location fix, or simulates a boot. Finally it
 * checks which profile became active and, through assertActive, the ringer mode it set. Tests
 * whose trigger comes from a listened-to state call monitor() before the event. Some tests chain
 * several events, so each assertion depends on the state the previous step left behind.
 */
package com.zennolin.ProfileScheduler;

import static android.media.AudioManager.RINGER_MODE_NORMAL;
import static android.media.AudioManager.RINGER_MODE_VIBRATE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ContentValues;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowWifiInfo;

/** Each trigger from the broadcast or alarm the system delivers to the profile that becomes active. */
public class TriggersTest extends RuleEngineBase {
    /**
     * Action strings select which RuleIntentReceiver alarm fire() triggers and alarm() looks up.
     * The location tests fire the update action before the check action.
     */
    private static final String LOCATION_UPDATE = "com.zennolin.action.LOCATION_UPDATE";
    private static final String LOCATION_CHECK = "com.zennolin.action.LOCATION_CHECK";

    @Test
    public void timeWindowStartsAndOneOffWindowSwitchesOffAtItsEnd() {
        clock(10, 0);
        // A one-off window that ended earlier today, as the first row, must not hide the later start.
        scenario("Early", R.string.night, s(R.string.normal));
        window("Early", "08:00", "09:00", false);
        int id = scenario("Work", R.string.silent, s(R.string.meeting));
        window("Work", "10:30", "11:30", false);
        // At 10:00 neither window covers the clock, so the default profile Normal stays.
        saved();
        assertActive("Normal", RINGER_MODE_NORMAL);

        // 10:31 falls inside 10:30 to 11:30, and the woken alarm activates Work's Silent, which
        // vibrates.
        clock(10, 31);
        fire(AlarmReceiver.class, null);
        assertActive("Silent", RINGER_MODE_VIBRATE);

        // At 11:31 the window has ended, so Work hands over to its next profile, Meeting.
        clock(11, 31);
        fire(AlarmReceiver.class, null);
        assertActive("Meeting", RINGER_MODE_NORMAL);
        // A status of 0 shows the one-off scenario switched itself off after its only run.
        assertEquals(0, scenarioStatus(id));
    }

    @Test
    public void manualChoiceHoldsADailyWindowOffUntilItsNextStart() {
        clock(10, 31);
        scenario("Work", R.string.silent, s(R.string.meeting));
        // The seven extra true flags make this the daily variant of the window the test name
        // refers to.
        window("Work", "10:30", "11:30", false, true, true, true, true, true, true, true);
        choose("Night");
        // Re-evaluating the rules inside the window still leaves the manual choice Night in place.
        new RuleProfileUpdater(app).updateFromRules(SCENARIO_SAVED, true, false);
        assertEquals("Night", active());

        // The window ends while held off, so nothing is handed over and Night stays.
        clock(11, 31);
        fire(AlarmReceiver.class, null);
        assertEquals("Night", active());
        // Reaching the window's start again releases the hold, and Work's Silent applies.
        clock(10, 31);
        fire(AlarmReceiver.class, null);
        assertActive("Silent", RINGER_MODE_VIBRATE);
    }

    @Test
    public void headsetPlugReachesTheServiceReceiver() {
        scenario("Music", R.string.silent, s(R.string.normal));
        rule("Music", 1, s(R.string.headset_condition));
        saved();
        monitor();

        // The headset state is set before each broadcast, so the state the rule reads agrees with
        // the broadcast's extra.
        audio.setWiredHeadsetOn(true);
        deliver(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        assertActive("Silent", RINGER_MODE_VIBRATE);

        audio.setWiredHeadsetOn(false);
        deliver(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        assertActive("Normal", RINGER_MODE_NORMAL);
    }

    @Test
    public void chargerConnectedAndDisconnected() {
        scenario("Desk", R.string.silent, s(R.string.normal));
        rule("Desk", 2, s(R.string.charger_condition));
        saved();

        // The battery's plugged value is set before POWER_CONNECTED, so a check of the battery
        // state sees a charger plugged in.
        battery(50, BatteryManager.BATTERY_PLUGGED_AC);
        deliver(new Intent(Intent.ACTION_POWER_CONNECTED));
        assertActive("Silent", RINGER_MODE_VIBRATE);

        battery(50, 0);
        deliver(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        assertActive("Normal", RINGER_MODE_NORMAL);
    }

    @Test
    public void carAndDeskDockEvents() {
        scenario("Car", R.string.outdoor, s(R.string.normal));
        rule("Car", 3, s(R.string.dock_condition));
        scenario("Office", R.string.silent, s(R.string.meeting));
        rule("Office", 9, s(R.string.dock_condition));
        saved();

        // The car dock matches Car, giving Outdoor. The desk dock then matches Office, giving
        // Silent.
        deliver(new Intent(Intent.ACTION_DOCK_EVENT).putExtra(Intent.EXTRA_DOCK_STATE, Intent.EXTRA_DOCK_STATE_CAR));
        assertEquals("Outdoor", active());
        deliver(new Intent(Intent.ACTION_DOCK_EVENT).putExtra(Intent.EXTRA_DOCK_STATE, Intent.EXTRA_DOCK_STATE_DESK));
        assertActive("Silent", RINGER_MODE_VIBRATE);
        // Undocking ends Office, the last active scenario, so its next profile Meeting applies,
        // not Car's Normal.
        deliver(new Intent(Intent.ACTION_DOCK_EVENT).putExtra(Intent.EXTRA_DOCK_STATE, Intent.EXTRA_DOCK_STATE_UNDOCKED));
        assertActive("Meeting", RINGER_MODE_NORMAL);
    }

    @Test
    public void batteryLevelEntersAndLeavesTheRange() {
        scenario("Low", R.string.silent, s(R.string.normal));
        rule("Low", 4, "0% - 20%");
        saved();
        monitor();

        // No broadcast is delivered here: after monitor(), the level change alone moves the
        // profile. 15 lies inside 0% to 20%, and 60 lies outside it.
        battery(15, 0);
        assertActive("Silent", RINGER_MODE_VIBRATE);
        battery(60, 0);
        assertActive("Normal", RINGER_MODE_NORMAL);
    }

    @Test
    public void calendarEventFromTheProviderStartsAndEnds() {
        // Registers the fake calendar under the authority the insert below targets, so the insert
        // reaches it.
        CalendarProvider calendar = Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar");
        monitor();
        scenario("Meeting", R.string.silent, s(R.string.normal));
        int ruleId = rule("Meeting", 5, "", "", "0", "3", false);
        db.insertCalendar(ruleId, "1", "Work", true);
        saved();
        // With no events in the calendar yet, no calendar wake-up is armed.
        assertNull(alarm(CalendarReceiver.class, null));

        // A new event: the provider announces it, the service's observer has the calendar reloaded.
        long begin = System.currentTimeMillis() + 3600000L;
        ContentValues event = new ContentValues();
        event.put("begin", begin);
        event.put("end", begin + 3600000L);
        event.put("calendar_id", 1);
        event.put("title", "Team meeting");
        event.put("description", "");
        event.put("availability", 0);
        event.put("allDay", 0);
        app.getContentResolver().insert(Uri.parse("content://com.android.calendar/events"), event);
        // Lets the service handle the provider's change notification. The recomputed alarm then
        // lands exactly on the new event's begin.
        runServices();
        assertEquals(begin, alarm(CalendarReceiver.class, null).triggerAtTime);

        // The event starts 60 minutes ahead and lasts 60 minutes. 61 falls inside it; the further
        // 60 (121 in all) falls after its end.
        calendar.timePasses(61);
        fire(CalendarReceiver.class, null);
        assertActive("Silent", RINGER_MODE_VIBRATE);

        calendar.timePasses(60);
        fire(CalendarReceiver.class, null);
        assertActive("Normal", RINGER_MODE_NORMAL);
    }

    @Test
    public void bluetoothDeviceConnectedThenAdapterOff() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice kit = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        // The rule matches the device by this name, not by its address.
        shadowOf(kit).setName("Car kit");
        scenario("Drive", R.string.silent, s(R.string.normal));
        rule("Drive", 6, "Car kit");
        saved();
        monitor();

        deliver(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, kit));
        assertActive("Silent", RINGER_MODE_VIBRATE);

        // The adapter is disabled before the STATE_OFF broadcast, so the rule sees no connected
        // device and the profile returns to Normal.
        shadowOf(adapter).setEnabled(false);
        deliver(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        assertActive("Normal", RINGER_MODE_NORMAL);
    }

    @Test
    public void wifiNetworkJoinedThenWifiOff() {
        WifiManager wifi = app.getSystemService(WifiManager.class);
        scenario("Home", R.string.silent, s(R.string.normal));
        rule("Home", 7, "\"HomeNet\"");
        saved();

        // Wi-Fi is enabled and the connection info set before CONNECTIVITY_ACTION, because the
        // rule reads the current connection when the broadcast arrives.
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("HomeNet");
        shadowOf(wifi).setConnectionInfo(info);
        deliver(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertActive("Silent", RINGER_MODE_VIBRATE);

        wifi.setWifiEnabled(false);
        deliver(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
        assertActive("Normal", RINGER_MODE_NORMAL);
    }

    @Test
    public void locationFixNearAStoredMapLocation() {
        LocationManager gps = app.getSystemService(LocationManager.class);
        // Both location permissions and an enabled network provider are needed for a fix to be
        // requested and delivered.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(gps).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        db.insertLocation(0, 1000, "Home", "52.520000,13.405000");
        scenario("Home", R.string.silent, s(R.string.normal));
        rule("Home", 8, "location_store:Home");
        saved();

        // The update action comes first, then the fix, then the check that compares the fix with
        // the stored point.
        fire(RuleIntentReceiver.class, LOCATION_UPDATE);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        // The fix is about 57 m from the stored 52.52, 13.405: 0.0005 degrees of latitude is about
        // 56 m, and 0.0002 degrees of longitude there is about 14 m.
        fix.setLatitude(52.5205);
        fix.setLongitude(13.4052);
        fix.setAccuracy(40f);
        fix.setTime(System.currentTimeMillis());
        shadowOf(gps).simulateLocation(fix);
        fire(RuleIntentReceiver.class, LOCATION_CHECK);
        assertActive("Silent", RINGER_MODE_VIBRATE);
        // After the check the update alarm is armed again, so fixes keep being taken.
        assertNotNull(alarm(RuleIntentReceiver.class, LOCATION_UPDATE));
    }

    @Test
    public void cellIdOfAStoredCellLocation() {
        TelephonyManager phone = app.getSystemService(TelephonyManager.class);
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION);
        GsmCellLocation cell = new GsmCellLocation();
        cell.setLacAndCid(7, 5678);
        shadowOf(phone).setCellLocation(cell);
        // The stored first field, 1234, differs from the LAC 7 set above, yet the scenario
        // activates; only the cell id 5678 is equal.
        db.insertLocation(0, 1001, "Office", "1234|5678");
        scenario("Office", R.string.silent, s(R.string.normal));
        rule("Office", 8, "location_store:Office");
        saved();

        fire(RuleIntentReceiver.class, LOCATION_UPDATE);
        fire(RuleIntentReceiver.class, LOCATION_CHECK);
        assertActive("Silent", RINGER_MODE_VIBRATE);
    }

    @Test
    public void lyingFlatReportedByTheOrientationSensor() {
        SensorManager sensors = app.getSystemService(SensorManager.class);
        Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        shadowOf(sensors).addSensor(orientation);
        scenario("Face down", R.string.silent, s(R.string.normal));
        rule("Face down", 10, "flat_down");
        saved();
        monitor();

        // Orientation values are azimuth, pitch and roll in degrees. A pitch of 178 with a roll of
        // 1 is close to lying screen down, which matches the "flat_down" rule.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(orientation).setValues(new float[]{90f, 178f, 1f}).setTimestamp(1L).build());
        // Sensor callbacks run through the main looper, so it is drained before the services take
        // the change.
        ShadowLooper.idleMainLooper();
        runServices();
        assertActive("Silent", RINGER_MODE_VIBRATE);
    }

    @Test
    public void periodicWindowAlarm() {
        scenario("Break", R.string.silent, s(R.string.normal));
        // Ten minutes on (index 1) every hour (index 2); the start ScenarioFragment.scheduleNextRun wrote has come.
        long start = System.currentTimeMillis() - 60000L;
        rule("Break", 11, "1", "2", String.valueOf(start), "", false);
        // A second periodic rule starting later must not move the wake-up past the first one's end.
        scenario("Later", R.string.night, s(R.string.normal));
        // The first rule's on period ends 9 minutes from now (start + 600000). The second rule
        // starts 29 minutes from now (start + 1800000), so the earlier time is kept as the next
        // wake-up.
        rule("Later", 11, "1", "2", String.valueOf(start + 1800000L), "", false);
        new RuleProfileUpdater(app).schedulePeriodicTimer("com.zennolin.action.PERIODIC_TIMER", start);
        saved();

        fire(PeriodicTimerReceiver.class, null);
        assertActive("Silent", RINGER_MODE_VIBRATE);
        assertEquals(start + 600000L, alarm(PeriodicTimerReceiver.class, null).triggerAtTime);
    }

    @Test
    public void screenOffAndOn() {
        scenario("Pocket", R.string.silent, s(R.string.normal));
        rule("Pocket", 12, "0");
        saved();
        monitor();

        deliver(new Intent(Intent.ACTION_SCREEN_OFF));
        assertActive("Silent", RINGER_MODE_VIBRATE);
        deliver(new Intent(Intent.ACTION_SCREEN_ON));
        assertActive("Normal", RINGER_MODE_NORMAL);
    }

    @Test
    public void bootReappliesTheScenarioRearmsItsAlarmAndStartsTheService() {
        clock(23, 0);
        scenario("Night", R.string.night, s(R.string.normal));
        window("Night", "22:00", "07:00", false);
        scenario("Pocket", R.string.silent, s(R.string.normal));
        rule("Pocket", 12, "0");

        // No saved() call precedes the boot: the boot alone evaluates the rules and applies the
        // profile.
        deliver(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals("Night", active());
        // At 23:00 the window runs from 22:00 to 07:00 across midnight, so its end is tomorrow's
        // 07:00, today's 07:00 plus 86400000 ms.
        assertEquals(todayAt(7, 0) + 86400000L, alarm(AlarmReceiver.class, null).triggerAtTime);
        assertTrue(started.contains(PSService.class.getName()));
    }

    @Test
    public void timerHoldsOffRulesAcrossARebootUntilItEnds() {
        clock(10, 0);
        scenario("Desk", R.string.silent, s(R.string.normal));
        rule("Desk", 2, s(R.string.charger_condition));
        scenario("Work", R.string.night, s(R.string.normal));
        window("Work", "11:00", "12:00", false);
        saved();
        long end = System.currentTimeMillis() + 1800000L;
        // The timer runs 30 minutes to end, with Meeting applied now.
        new ProfileTimer(app).startTimer(end, "", "Meeting", "Normal");
        new RuleProfileUpdater(app).activateProfile("Meeting", "", "", -1, "", false, true);

        battery(50, BatteryManager.BATTERY_PLUGGED_AC);
        // While the timer runs, a matching charger rule does not replace Meeting.
        deliver(new Intent(Intent.ACTION_POWER_CONNECTED));
        assertEquals("Meeting", active());

        reboot();
        deliver(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals("Meeting", active());
        assertEquals(end, alarm(TimerReceiver.class, null).triggerAtTime);
        // After the reboot the timer's end is re-armed unchanged, and so is the window's 11:00
        // start, still ahead of the 10:00 clock.
        assertEquals(todayAt(11, 0), alarm(AlarmReceiver.class, null).triggerAtTime);

        // When the timer ends, the charger is still plugged in, so the rules apply again and
        // Desk's Silent wins.
        fire(TimerReceiver.class, null);
        assertActive("Silent", RINGER_MODE_VIBRATE);
    }

    @Test
    public void noMatchHandsOverToPreviousOrLastManualProfile() {
        choose("Night");
        scenario("Office", R.string.meeting, s(R.string.last_manual_trigger));
        rule("Office", 9, s(R.string.dock_condition));
        scenario("Desk", R.string.outdoor, s(R.string.previous_profile));
        rule("Desk", 2, s(R.string.charger_condition));
        saved();

        battery(50, BatteryManager.BATTERY_PLUGGED_AC);
        deliver(new Intent(Intent.ACTION_POWER_CONNECTED));
        // Night was chosen by hand; the charger then brings in Desk's Outdoor.
        assertEquals("Outdoor", active());
        deliver(new Intent(Intent.ACTION_DOCK_EVENT).putExtra(Intent.EXTRA_DOCK_STATE, Intent.EXTRA_DOCK_STATE_DESK));
        assertEquals("Meeting", active());
        // Undocking ends Office, but the charger rule still matches, so Outdoor returns instead of
        // Office's hand-over.
        deliver(new Intent(Intent.ACTION_DOCK_EVENT).putExtra(Intent.EXTRA_DOCK_STATE, Intent.EXTRA_DOCK_STATE_UNDOCKED));
        assertEquals("Outdoor", active());
        // The charger scenario stops: its next profile is the one before it (Meeting), not the chosen one.
        battery(50, 0);
        deliver(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        assertEquals("Meeting", active());
        // The dock scenario stops: its next profile is the last one chosen by hand.
        deliver(new Intent(Intent.ACTION_DOCK_EVENT).putExtra(Intent.EXTRA_DOCK_STATE, Intent.EXTRA_DOCK_STATE_DESK));
        deliver(new Intent(Intent.ACTION_DOCK_EVENT).putExtra(Intent.EXTRA_DOCK_STATE, Intent.EXTRA_DOCK_STATE_UNDOCKED));
        assertEquals("Night", active());
    }
}
