/*
 * Makes a preference open the log screen through the fragment's openLogActivity, using the
 * fragment captured in the constructor.
 */
package com.zennolin.ProfileScheduler;

import android.support.v7.preference.Preference;

/**
 * Forwards the click to openLogActivity and reports it as handled.
 */
class ExtraPreferenceListener implements Preference.OnPreferenceClickListener {

    final ProfilePreferences.ProfileFragment fragment;

    /**
     * Every click calls back into this fragment, so it must still be attached when the preference
     * is tapped.
     */
    ExtraPreferenceListener(ProfilePreferences.ProfileFragment fragment) {
        this.fragment = fragment;
    }
    
    @Override
    public boolean onPreferenceClick(Preference preference) {
        fragment.openLogActivity();
        return true;
    }
    
}
