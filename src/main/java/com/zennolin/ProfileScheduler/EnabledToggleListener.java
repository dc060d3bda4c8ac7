/*
 * Relabels a checkbox preference after each click. It hands setSummaryByState the enabled and
 * disabled strings, so the summary can follow the checked state.
 */
package com.zennolin.ProfileScheduler;

import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.Preference;

//changes the text on the checkbox when clicked
class EnabledToggleListener implements Preference.OnPreferenceClickListener {

    final ProfilePreferences.ProfileFragment fragment;
    
    EnabledToggleListener(ProfilePreferences.ProfileFragment fragment) {
        this.fragment = fragment;
    }
    
    @Override
    public boolean onPreferenceClick(Preference preference) {
        // The cast requires that this listener is set only on a CheckBoxPreference; any other
        // preference type throws ClassCastException.
        CheckBoxPreference checkbox = (CheckBoxPreference) preference ;

        fragment.setSummaryByState(checkbox,
                           fragment.getString(R.string.enabled), 
                           fragment.getString(R.string.disabled));

        return true;
    }
    
}
