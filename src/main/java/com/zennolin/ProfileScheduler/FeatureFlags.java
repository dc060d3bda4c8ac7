/*
 * Holds process-wide mutable flags and fixed lookup tables of resource ids and numbers. The
 * boolean flags are plain static fields with no synchronization, so each value lives only as long
 * as the process and starts from these defaults again after a restart. ProfileUtils.hasTelephony
 * overwrites hasTelephony. Several tables share one order: listIcons and shortcutIcons list the
 * same twenty icons in matching order, and the three intro tables each hold five entries numbered
 * alike, so one index selects matching entries across them.
 */
package com.zennolin.ProfileScheduler;

public class FeatureFlags
{
    protected static boolean isDebug = false;
    protected static boolean isPro = false;
    protected static boolean isLocked = false;
    /**
     * Starts as true until ProfileUtils.hasTelephony queries the package manager and stores the
     * real answer here.
     */
    protected static boolean hasTelephony = true;
    protected static boolean isFirstRun = true;
    /**
     * Final fixes only the array reference: any class in the package can still reassign elements
     * of this or any other table here.
     */
    protected static final int[] timerDurations = { 900, 1800, 3600, 7200, 10800 };
    /**
     * The first entry is -1, while the remaining five rise from 100 to 1500.
     */
    protected static final int[] updateIntervals = { -1, 100, 250, 500, 1000, 1500 };
    protected static final int[] listIcons = { R.drawable.ic_list_vol_normal, R.drawable.ic_list_vol_loud, R.drawable.ic_list_vol_low, R.drawable.ic_list_vol_mute, R.drawable.ic_list_vol_vibrate, R.drawable.ic_list_meeting, R.drawable.ic_list_sleeping, R.drawable.ic_list_home, R.drawable.ic_list_moon, R.drawable.ic_list_sun, R.drawable.ic_list_briefcase, R.drawable.ic_list_aeroplane, R.drawable.ic_list_steering, R.drawable.ic_list_z_alias, R.drawable.ic_list_z_places, R.drawable.ic_list_z_headset, R.drawable.ic_list_z_building, R.drawable.ic_list_z_battery, R.drawable.ic_list_z_power, R.drawable.ic_list_z_refresh };


    protected static final int[] shortcutIcons = { R.drawable.shortcut_vol_normal, R.drawable.shortcut_vol_loud, R.drawable.shortcut_vol_low, R.drawable.shortcut_vol_mute, R.drawable.shortcut_vol_vibrate, R.drawable.shortcut_meeting, R.drawable.shortcut_sleeping, R.drawable.shortcut_home, R.drawable.shortcut_moon, R.drawable.shortcut_sun, R.drawable.shortcut_briefcase, R.drawable.shortcut_aeroplane, R.drawable.shortcut_steering, R.drawable.shortcut_z_alias, R.drawable.shortcut_z_places, R.drawable.shortcut_z_headset, R.drawable.shortcut_z_building, R.drawable.shortcut_z_battery, R.drawable.shortcut_z_power, R.drawable.shortcut_z_refresh };
    /**
     * Twelve entries, while altProfileColors has eleven in a different order, so an index is not
     * interchangeable between the two tables.
     */
    protected static final int[] profileColors = { -16666190, -12236641, -5161834, -43959, -21701, -9254826, -16666773, -16121, -30921, -48590, -9683818, -14325577 };
    /**
     * Nine title string ids; each option's title is taken from its position in this list.
     */
    protected static final int[] optionTitles = { R.string.long_click, R.string.cancel_timer, R.string.black_list, R.string.location_frequency, R.string.location_provider, R.string.location_distance, R.string.calendar_frequency, R.string.keyword_any_event, R.string.avoid_pop_up };
    protected static final int[] altProfileColors = { -48590, -5161834, -9683818, -12236641, -14325577, -16666190, -16666773, -9254826, -21701, -30921, -1239974 };
    /**
     * Thirteen rule-type icons, a separate set from the twenty profile icons above.
     */
    protected static final int[] ruleIcons = { R.drawable.ic_list_clock, R.drawable.ic_list_z_headset, R.drawable.ic_list_z_power, R.drawable.ic_list_steering, R.drawable.ic_list_z_battery, R.drawable.ic_list_calendar, R.drawable.ic_list_bluetooth, R.drawable.ic_list_wifi, R.drawable.ic_list_z_places, R.drawable.ic_list_deskdock, R.drawable.ic_list_orientation, R.drawable.ic_list_timer, R.drawable.ic_list_screen };


    /**
     * accentColors and darkColors both have five entries, so the same index is in range for both.
     */
    protected static final int[] accentColors = { -14575885, -16728876, -16738680, -24576, -1499549 };
    protected static final int[] darkColors = { -15108398, -16738393, -16746133, -37120, -4056997 };
    /**
     * introImages, introTitles and introMessages are aligned by index, with five entries each.
     */
    protected static final int[] introImages = { R.drawable.ic_intro_oneclick, R.drawable.ic_intro_profile, R.drawable.ic_intro_rule, R.drawable.ic_intro_whitelist, R.drawable.ic_intro_location };
    protected static final int[] introTitles = { R.string.intro_title1, R.string.intro_title2, R.string.intro_title3, R.string.intro_title4, R.string.intro_title5 };
    protected static final int[] introMessages = { R.string.intro_msg1, R.string.intro_msg2, R.string.intro_msg3, R.string.intro_msg4, R.string.intro_msg5 };
}
