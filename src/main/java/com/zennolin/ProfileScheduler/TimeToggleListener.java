/*
 * Sets a checkbox preference's summary from two fixed sample times, one in 24-hour and one in
 * 12-hour form, on each click.
 */
package com.zennolin.ProfileScheduler;

import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.Preference;

//changes the text on checkbox when clicked
class TimeToggleListener implements Preference.OnPreferenceClickListener {
    
    final ProfilePreferences.ProfileFragment fragment;
    
    TimeToggleListener(ProfilePreferences.ProfileFragment fragment) {
        this.fragment = fragment;
    }
    
    @Override
    public boolean onPreferenceClick(Preference preference) {
        CheckBoxPreference checkbox = (CheckBoxPreference) preference ;

        // Both labels are literals, not resources, so they stay the same in every locale. They
        // name the same hour.
        fragment.setSummaryByState(checkbox,"13:00", "1:00 PM");

        return true;
    }
    
}
