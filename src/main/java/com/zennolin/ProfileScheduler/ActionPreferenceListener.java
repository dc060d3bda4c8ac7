/*
 * Lets a preference open the fragment's restore dialog. It keeps the fragment passed to the
 * constructor and calls it on every click.
 */
package com.zennolin.ProfileScheduler;

import android.support.v7.preference.Preference;

/**
 * Forwards the click to showRestoreDialog and reports it as handled.
 */
class ActionPreferenceListener implements Preference.OnPreferenceClickListener {
    
    final ProfilePreferences.ProfileFragment fragment;
    
    ActionPreferenceListener(ProfilePreferences.ProfileFragment fragment) {
        this.fragment = fragment;
    }
    
    @Override
    public boolean onPreferenceClick(Preference preference) {
        fragment.showRestoreDialog();
        // The framework reads true as the click being consumed.
        return true;
    }

}
