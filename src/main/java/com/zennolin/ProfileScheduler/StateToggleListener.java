/*
 * Relabels a checkbox preference on each click with the on and off strings through
 * setSummaryByState, then consumes the click.
 */
package com.zennolin.ProfileScheduler;

import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.Preference;

class StateToggleListener implements Preference.OnPreferenceClickListener {

    final ProfilePreferences.ProfileFragment fragment;
    
    StateToggleListener(ProfilePreferences.ProfileFragment fragment) {
        this.fragment = fragment;
    }
    
    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Throws ClassCastException if this listener is set on a preference that is not a
        // CheckBoxPreference.
        CheckBoxPreference checkbox = (CheckBoxPreference) preference ;

        fragment.setSummaryByState(checkbox,
                           fragment.getString(R.string.state_on), 
                           fragment.getString(R.string.state_off));
        
        return true;
    }
    
}
