/*
 * Handles a checkbox preference click in two steps. setSummaryByState relabels it with the on and
 * off strings, then saveDebugLogEnabled receives the same checkbox.
 */
package com.zennolin.ProfileScheduler;

import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.Preference;

class StateToggleRefreshListener implements Preference.OnPreferenceClickListener {
    
    final ProfilePreferences.ProfileFragment fragment;
    
    StateToggleRefreshListener(ProfilePreferences.ProfileFragment fragment) {
        this.fragment = fragment;
    }
    
    @Override
    public boolean onPreferenceClick(Preference preference) {
        // The preference is cast once for each call, so both calls need a CheckBoxPreference.
        fragment.setSummaryByState((CheckBoxPreference) preference, 
                           fragment.getString(R.string.state_on), 
                           fragment.getString(R.string.state_off));
        // Runs after the label update, so saveDebugLogEnabled sees the relabelled checkbox.
        fragment.saveDebugLogEnabled((CheckBoxPreference) preference);
        return true;
    }
    
}
