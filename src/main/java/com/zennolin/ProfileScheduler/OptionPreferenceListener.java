/*
 * Hooks a preference up to the widget background color picker: each click calls pickWidgetBgColor
 * on the fragment passed to the constructor.
 */
package com.zennolin.ProfileScheduler;

import android.support.v7.preference.Preference;

/**
 * Forwards the click to pickWidgetBgColor and reports it as handled.
 */
class OptionPreferenceListener implements Preference.OnPreferenceClickListener {
    
    final ProfilePreferences.ProfileFragment fragment;
    
    OptionPreferenceListener(ProfilePreferences.ProfileFragment fragment) {
        this.fragment = fragment;
    }
    
    @Override
    public boolean onPreferenceClick(Preference preference) {
        // No value is read from the clicked preference; the fragment does the picking.
        fragment.pickWidgetBgColor();
        return true;
    }
    
}
