/*
 * Static helpers for time and date formatting, haversine distance, bitmap decoding and conversion,
 * reading rule flags from the RULE_PREF preferences, a telephony check that also updates
 * FeatureFlags.hasTelephony, a root heuristic, string joining and the plus-version dialog. Only
 * the time formatters build on each other: formatTimeRange uses formatTimeString, which uses
 * formatTime, which uses twoDigits. decodeSampledBitmap relies on calculateSampleSize. None of the
 * helpers keeps state between calls.
 */
package com.zennolin.ProfileScheduler;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Pattern;

public class ProfileUtils
{
    /**
     * Pads only a single digit, for example 5 gives "05" and 12 gives "12"; a negative such as -3
     * gives "0-3".
     */
    public static String twoDigits(int n)
    {
        return n >= 10 ? String.valueOf(n) : "0" + String.valueOf(n);
    }

    /**
     * Converts 24-hour to 12-hour text: 0:05 gives "12:05 AM", 12:30 gives "12:30 PM" and 19:00
     * gives "07:00 PM".
     */
    public static String formatTime(int hour24, int minute) {
        String ampm = " AM";
        if (hour24 >= 12) {
            hour24 -= 12;
            ampm = " PM";
        }
        if (hour24 == 0) {
            hour24 = 12;
        }
        return twoDigits(hour24) + ":" + twoDigits(minute) + ampm;
    }

    /**
     * Hour of day from "HH:mm" or formatTime's "hh:mm AM/PM", e.g. "07:30 PM" -> 19.
     */
    public static int hourOfDay(String time) {
        int hour = Integer.parseInt(time.substring(0, 2));
        // hour % 12 turns "12:xx PM" into 12 and "12:xx AM" into 0; text without a suffix is read
        // as a 24-hour hour.
        if (time.endsWith("PM")) return hour % 12 + 12;
        if (time.endsWith("AM")) return hour % 12;
        return hour;
    }

    /**
     * Expects "HH:mm" with the colon at index 2, for example "19:45" gives "07:45 PM"; empty input
     * returns empty, while shorter or non-numeric text throws.
     */
    public static String formatTimeString(String time) {
        return !time.equals("") ? formatTime(Integer.parseInt(time.substring(0, 2)), Integer.parseInt(time.substring(3, 5))) : "";
    }

    /**
     * With formattedInput true, the strings are joined unchanged; with false, "08:00" and "17:30"
     * give "08:00 AM - 05:30 PM".
     */
    public static String formatTimeRange(String startTime, String endTime, boolean formattedInput) {
        if (!formattedInput) {
            startTime = formatTimeString(startTime);

            endTime = formatTimeString(endTime);
        }
        return startTime + " - " + endTime;
    }

    /**
     * A null endTime returns only the start; the 12-hour pattern puts no space before the
     * default-locale AM/PM marker, giving for example "07:30PM".
     */
    public static String formatDateRange(Date startTime, Date endTime, boolean is24Hour) {
        String timeFormat = !is24Hour ? "hh:mma" : "HH:mm";
        SimpleDateFormat sdf = new SimpleDateFormat(timeFormat);
        if (endTime != null) {
            return sdf.format(startTime) + " - " + sdf.format(endTime);
        }
        return sdf.format(startTime);
    }

    // Haversine distance in meters between two lat/lng points.
    public static double distanceMeters(double userLat, double userLng, double venueLat, double venueLng)
    {
        // Radius is in kilometres, and the later multiply by 1000 converts to metres; 0.0174... is
        // pi/180, converting degrees to radians.
        int Radius = 6367;
        double dLat = (venueLat - userLat) * 0.017453292519943295D;
        double dLng = (venueLng - userLng) * 0.017453292519943295D;
        double sindLat = Math.sin(dLat / 2.0D);
        double sindLng = Math.sin(dLng / 2.0D);
        double a;
        try
        {
            a = Math.pow(sindLat, 2.0D) + Math.pow(sindLng, 2.0D) * Math.cos(userLat * 0.017453292519943295D) * Math.cos(venueLat * 0.017453292519943295D);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return -1.0D;
        }

        // With equal longitudes, c equals the latitude difference in radians, so one degree apart
        // gives 6367 × 0.017453 × 1000 ≈ 111,125 m.
        double c = 2.0D * Math.atan2(Math.sqrt(a), Math.sqrt(1.0D - a));
        double rDistance = Radius * c;
        rDistance *= 1000.0D;
        return rDistance;
    }

    /**
     * Adds at most one zero whatever n is: ("5", 2) gives "05", and ("5", 3) also gives "05".
     */
    public static String padLeft(String s, int n) {
        if (s.length() < n) {
            return "0" + s;
        }
        return s;
    }

    /**
     * Draws at the drawable's intrinsic size into an ARGB_4444 bitmap and also resets the
     * drawable's own bounds; drawables without an intrinsic size report -1, which createBitmap
     * rejects.
     */
    public static Bitmap drawableToBitmap(Drawable d)
    {
        Bitmap bit = Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(), Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(bit);
        d.setBounds(new Rect(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()));
        d.draw(canvas);
        return bit;
    }

    /**
     * Both rule flags read false when RULE_PREF lacks the key.
     */
    protected static boolean isMapLocEnabled(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("RULE_PREF", 0);
        return sharedPreferences.getBoolean("containMapLoc", false);
    }

    protected static boolean isCellIdEnabled(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("RULE_PREF", 0);
        return sharedPreferences.getBoolean("containCellId", false);
    }

    /**
     * Queries the package manager on every call and caches the answer in FeatureFlags.hasTelephony
     * as a side effect.
     */
    protected static boolean hasTelephony(Context context) {
        FeatureFlags.hasTelephony = context.getPackageManager().hasSystemFeature("android.hardware.telephony");
        return FeatureFlags.hasTelephony;
    }

    /**
     * Exclusive at both ends, so a start or end equal to the current instant gives false.
     */
    protected static boolean isNowBetween(Calendar start, Calendar end) {
        Calendar now = Calendar.getInstance();
        return (start.before(now)) && (now.before(end));
    }

    /**
     * Divides the smaller side by its requested size and rounds: a 4000x3000 image asked for at
     * 1000x1000 gives round(3000/1000) = 3, which BitmapFactory rounds down to a power of two, 2.
     */
    public static int calculateSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
    {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;

        if ((height > reqHeight) || (width > reqWidth))
        {
            if (width > height)
                inSampleSize = Math.round((float) height / reqHeight);
            else {
                inSampleSize = Math.round((float) width / reqWidth);
            }
        }

        return inSampleSize;
    }

    // Treats test-keys builds or an installed Superuser.apk as rooted.
    public static boolean isRooted() {
        boolean isRootEnabled = false;
        if ((Build.TAGS != null) && (Build.TAGS.contains("test-keys")))
        {
            Log.d("DEBUG", "rooted phone1");
            isRootEnabled = true;
        } else try {
            File file = new File("/system/app/Superuser.apk");
            if (file.exists()) {
                Log.d("DEBUG", "rooted phone2");

                isRootEnabled = true;
            }
            else {
                Log.d("DEBUG", "not rooted phone");
            }
        } catch (Throwable ex) {
            Log.d("DEBUG", "not rooted phone");
        }
        return isRootEnabled;
    }

    /**
     * Two passes: the first fills only outWidth and outHeight without allocating pixels, and the
     * second decodes at the computed sample size; a missing or undecodable file makes decodeFile
     * return null.
     */
    public static Bitmap decodeSampledBitmap(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sampleSize = calculateSampleSize(options, reqWidth, reqHeight);
        Log.d("ProfileUtils", "sample size:" + sampleSize);
        options.inSampleSize = sampleSize;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    // Joins at most limit parts split on any separator char with "|", appending "..." when truncated.
    protected static String joinLimited(String input, String separator, int limit) { String output = "";
        // separator goes inside a character class, so each of its characters splits on its own,
        // for example ",;" splits on either; characters special in brackets, such as ] or ^,
        // change the pattern.
        Pattern pattern = Pattern.compile("[" + separator + "]");
        String[] charInput = pattern.split(input);
        for (int i = 0; ((i < charInput.length) && (i < limit)); i++) {
            output = output + charInput[i];
            if ((i < charInput.length - 1) && (i < limit - 1)) {
                output = output + "|";
            }

        }

        // For example ("a,b,c,d", ",", 2) gives "a|b..."; split drops trailing empty parts, so
        // "a,b," counts as two parts and gets no ellipsis.
        if (charInput.length > limit) {
            output = output + "...";
        }
        return output;
    }

    /**
     * context supplies the strings and the builder, and activity only the parent view for
     * inflation; the positive button goes to GetPlusVersionListener and the negative one
     * dismisses.
     */
    public static void showPlusDialog(Activity activity, Context context, String title, String message) {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService("layout_inflater");
        View dialogLayout = inflater.inflate(R.layout.plusversion_dialog, (ViewGroup)activity.findViewById(R.id.layout_plusversion));
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
        builder.setView(dialogLayout);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(context.getString(R.string.get_now), new GetPlusVersionListener(context))
                .setNegativeButton(context.getString(R.string.no_thanks), new DismissDialogListener3());
        builder.show();
    }
}
