package com.zennolin.ProfileScheduler;

import android.support.v7.preference.Preference;

/**
 * Runs prepareRefresh and then refreshPreferences, in that order, and reports the click handled.
 */
class RefreshPreferenceListener implements Preference.OnPreferenceClickListener {
    
    final ProfilePreferences.ProfileFragment fragment;

    RefreshPreferenceListener(ProfilePreferences.ProfileFragment fragment) {
        this.fragment = fragment;
    }
    
    @Override
    public boolean onPreferenceClick(Preference preference) {
        fragment.prepareRefresh();
        fragment.refreshPreferences();
        return true;
    }
    
}
