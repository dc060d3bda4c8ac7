/*
 * Schedules a one-shot alarm that broadcasts to TimerReceiver at a wall-clock time and carries the
 * name of the profile to switch to. The timer's state is mirrored in the TIMER_PREFERENCE shared
 * preferences so it outlives the process. The constructor loads that state, restoreTimer re-arms
 * from it, startTimer arms and saves, and cancelTimer cancels and clears. isRunning reads the
 * preferences directly, so it reflects the last saved state rather than this instance's fields.
 */
package com.zennolin.ProfileScheduler;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.util.Calendar;

public class ProfileTimer
{
    private static String logTag = "ProfileTimer";

    /**
     * Static, so all instances share it: each new ProfileTimer reloads it from preferences and
     * overwrites the value another instance holds. A value of 0 means no timer is set.
     */
    private static long endTime = 0L;

    private String countdownProfile;

    private String nextProfile;
    private String endTimeString = "";
    private Context context;
    private PendingIntent alarmIntent;
    private DebugLogger logger;

    /**
     * Missing keys load as 0 and empty strings, which isRunning treats as no timer.
     */
    public ProfileTimer(Context context)
    {
        this.context = context;
        SharedPreferences timerPrefs = this.context.getSharedPreferences("TIMER_PREFERENCE", 0);
        endTime = timerPrefs.getLong("timerEndTime", 0L);
        this.countdownProfile = timerPrefs.getString("timerCountdownProfile", "");
        this.nextProfile = timerPrefs.getString("timerNextProfile", "");
        this.endTimeString = timerPrefs.getString("timerEndTimeString", "");
        this.logger = DebugLogger.getInstance(this.context);
    }

    /**
     * Re-arms with the values the constructor loaded from preferences.
     */
    public void restoreTimer() {
        startTimer(endTime, this.endTimeString, this.countdownProfile, this.nextProfile);
    }

    public void startTimer(long endTime, String endTimeString, String countdownProfile, String nextProfile)
    {
        this.countdownProfile = countdownProfile;
        this.nextProfile = nextProfile;

        // Only the next profile name travels with the broadcast; the countdown profile is kept in
        // preferences alone.
        Intent intent = new Intent(this.context, TimerReceiver.class);

        Bundle intentBundle = new Bundle();
        intentBundle.putString("timerNextProfile", this.nextProfile);
        intent.putExtras(intentBundle);

        // Request code 0 and FLAG_UPDATE_CURRENT make each start replace the single pending timer
        // alarm and its extras rather than add a second one.
        this.alarmIntent = PendingIntent.getBroadcast(this.context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);
        // Type 0 is RTC_WAKEUP, so endTime is wall-clock milliseconds and the alarm wakes the
        // device; from API 19, set() may be batched late, hence setExact.
        if (Build.VERSION.SDK_INT >= 19)
            alarmManager.setExact(0, endTime, this.alarmIntent);
        else {
            alarmManager.set(0, endTime, this.alarmIntent);
        }
        // Writes the shared static field, even though it is accessed through this.
        this.endTime = endTime;
        this.endTimeString = endTimeString;
        Log.d("DEBUG", "set endtime:" + String.valueOf(this.endTime));
        // State is saved after the alarm is armed, so preferences record a timer only once it is
        // scheduled.
        saveState();
        this.logger.writeLog(logTag + ": Countdown timer started", true);
    }

    public void cancelTimer() {
        AlarmManager alarmManager = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);
        // The same request code and receiver as startTimer give the alarm's PendingIntent on any instance.
        alarmManager.cancel(PendingIntent.getBroadcast(this.context, 0, new Intent(this.context, TimerReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT));
        // Setting endTime to 0 is what isRunning reads as stopped; the two profile names stay
        // saved.
        this.endTime = 0L;
        this.endTimeString = "";
        saveState();
        this.logger.writeLog(logTag + ": Countdown timer cancelled", true);
        Log.d("DEBUG", "ProfileTimer cancelled");
    }

    /**
     * Field 14 is Calendar.MILLISECOND, so for example offsetNow(900000) returns the current time
     * plus 15 minutes.
     */
    public Calendar offsetNow(int milliseconds) {
        Calendar now = Calendar.getInstance();
        Log.d("DEBUG", "now1:" + String.valueOf(now.getTimeInMillis()));
        now.add(14, milliseconds);
        Log.d("DEBUG", "now2:" + String.valueOf(now.getTimeInMillis()));
        return now;
    }

    /**
     * Negative once endTime has passed, and about minus the current epoch time when no timer is
     * set, because endTime is then 0.
     */
    public long remainingMillis() {
        Calendar currentTime = Calendar.getInstance();
        return endTime - currentTime.getTimeInMillis();
    }

    /**
     * Uses the stored value rather than the static field, so it reports whatever saveState last
     * wrote.
     */
    public boolean isRunning() {
        SharedPreferences timerPrefs = this.context.getSharedPreferences("TIMER_PREFERENCE", 0);
        long loadedTime = timerPrefs.getLong("timerEndTime", 0L);
        if (loadedTime != 0L) {
            return true;
        }
        return false;
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk later, so an isRunning
     * call straight afterwards already sees the new value.
     */
    private void saveState()
    {
        SharedPreferences timerPrefs = this.context.getSharedPreferences("TIMER_PREFERENCE", 0);
        SharedPreferences.Editor timerEditor = timerPrefs.edit();
        timerEditor.putLong("timerEndTime", endTime);
        timerEditor.putString("timerCountdownProfile", this.countdownProfile);
        timerEditor.putString("timerNextProfile", this.nextProfile);
        timerEditor.putString("timerEndTimeString", this.endTimeString);
        timerEditor.apply();
    }
}
