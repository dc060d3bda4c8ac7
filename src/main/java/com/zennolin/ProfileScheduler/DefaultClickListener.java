/*
 * Connects a preference click to the fragment's restore-defaults dialog, using the fragment given
 * at construction.
 */
package com.zennolin.ProfileScheduler;

import android.support.v7.preference.Preference;

// Forwards the preference click to the fragment
class DefaultClickListener implements Preference.OnPreferenceClickListener {
    
    final ProfilePreferences.ProfileFragment fragment;
    
    DefaultClickListener(ProfilePreferences.ProfileFragment fragment) {
        this.fragment = fragment;
    }
    
    @Override
    public boolean onPreferenceClick(Preference preference) {
        // The dialog is the only action taken here.
        fragment.showRestoreDefaultsDialog();
        return true;
    }
    
}
