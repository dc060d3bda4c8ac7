/*
 * Appends debug text to ProfileScheduler/DebugLog.txt under the external storage root, but only
 * when the enable_debug_log flag in the ACTIVE_PROFILE preferences is true. The single instance
 * comes from getInstance, which also rereads that flag and the storage path on every call, so
 * setting changes apply from the next getInstance. All state is static. While logDirectory is
 * empty, both writeLog and clearLog do nothing. Each write opens the file in append mode and
 * closes it again.
 */
package com.zennolin.ProfileScheduler;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Description: Helper class to manage the logging of debug messages to external storage.
 */
public class DebugLogger {
    private static DebugLogger instance = null;
    private static String logTag = "DebugLog";
    private static boolean debugEnabled = false;
    /**
     * Stays "" until updateLogDirectory finds mounted, writable storage. Nothing here sets it back
     * to "", so a found path is kept on later calls.
     */
    private static String logDirectory = "";

    public static DebugLogger getInstance(Context con) {
        if(instance == null) {
            instance = new DebugLogger(con);
        }
        // Mode 0 is Context.MODE_PRIVATE; a missing key reads as false, so logging is off by
        // default.
        SharedPreferences settings = con.getSharedPreferences("ACTIVE_PROFILE", 0);
        debugEnabled = settings.getBoolean("enable_debug_log", false);
        updateLogDirectory();
        return instance;
    }

    public static void updateLogDirectory() {
        String extState;
        try {
            File root = Environment.getExternalStorageDirectory();
            extState = Environment.getExternalStorageState();
            // The path is taken only when storage is both mounted and writable by this process.
            if(extState.equals(Environment.MEDIA_MOUNTED) && root.canWrite()) {
                logDirectory = root.getAbsolutePath();
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    private DebugLogger(Context con) {
    }

    /**
     * Sends the block through writeLog with true, so it gets the same newline and timestamp prefix
     * as other entries and is written only when debugging is enabled.
     */
    public void logDeviceInfo(String appVersion) {
        String output = "\n OS Version: " + System.getProperty("os.version") + "(" + android.os.Build.VERSION.INCREMENTAL + ")";
        output += "\n OS API Level: " + android.os.Build.VERSION.SDK;
        output += "\n Device: " + android.os.Build.DEVICE;
        output += "\n Model (and Product): " + android.os.Build.MODEL + " (" + android.os.Build.PRODUCT + ")";
        output += "\n App version: " + appVersion;

        writeLog(output, true);
    }

    /**
     * Deletes the file and recreates it empty, leaving an empty log. Unlike writeLog, it does not
     * check debugEnabled.
     */
    public void clearLog() {
        Log.d(logTag, "clearing file...");
        if(!logDirectory.equals("")) {
            File extStore = new File(logDirectory + "/ProfileScheduler");
            extStore.mkdirs();

            File debugLogFile = new File(extStore, "DebugLog.txt");
            debugLogFile.delete();
            Log.d(logTag, "file deleted");
            debugLogFile = new File(extStore, "DebugLog.txt");
            try {
                debugLogFile.createNewFile();
                Log.d(logTag, "create new file");
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * With addReturnAndTimestamp, the entry becomes a newline, then the current time in the
     * pattern "dd MMM HH:mm:ss.SSS", then " - " and the input. Without it, the input is appended
     * as is, on the same line.
     */
    public void writeLog(String input, boolean addReturnAndTimestamp) {
        if(!logDirectory.equals("") && debugEnabled) {
            Calendar calendar = Calendar.getInstance();

            File extStore = new File(logDirectory + "/ProfileScheduler");
            extStore.mkdirs();

            File debugLogFile = new File(extStore, "DebugLog.txt");
            if(!debugLogFile.exists()) {
                try {
                    debugLogFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Checked again because createNewFile may have failed; in that case nothing is
            // written.
            if(debugLogFile.exists()) {
                try {
                    // The second FileWriter argument true opens the file for appending, so earlier
                    // entries are kept.
                    BufferedWriter buf = new BufferedWriter(new FileWriter(debugLogFile, true));
                    if(addReturnAndTimestamp) {
                        SimpleDateFormat df = new SimpleDateFormat("dd MMM HH:mm:ss.SSS");
                        input = "\n" + df.format(calendar.getTime()) + " - " + input;
                    }
                    buf.append(input);
                    buf.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Throws so that no second instance can be made by cloning.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }
}
