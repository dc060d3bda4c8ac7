package com.zennolin.ProfileScheduler;

import android.support.v7.preference.Preference;

/**
 * Runs clearDebugLog and then showDebugLogClearedDialog, in that order, and reports the click handled.
 */
class RefreshPreferenceListener implements Preference.OnPreferenceClickListener {
    
    final ProfilePreferences.ProfileFragment fragment;

    RefreshPreferenceListener(ProfilePreferences.ProfileFragment fragment) {
        this.fragment = fragment;
    }
    
    @Override
    public boolean onPreferenceClick(Preference preference) {
        fragment.clearDebugLog();
        fragment.showDebugLogClearedDialog();
        return true;
    }
    
}
