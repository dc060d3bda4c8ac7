/*
 * Keeps the background PSService in step with a checkbox preference. Checking the box starts the
 * service at once. Unchecking stops it only when resolveScenarioState returns 0; otherwise the box
 * is checked again and a toast says the service cannot be disabled.
 */
package com.zennolin.ProfileScheduler;

import android.content.Intent;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.Preference;
import android.widget.Toast;

//Starts or stops the background service when toggled
class ServiceToggleListener implements Preference.OnPreferenceClickListener {

    final ProfilePreferences.ProfileFragment fragment;
    
    ServiceToggleListener(ProfilePreferences.ProfileFragment fragment) {
        this.fragment = fragment;
    }
    
    @Override
    public boolean onPreferenceClick(Preference preference) {
        CheckBoxPreference checkbox = (CheckBoxPreference) preference ;

        if (checkbox.isChecked()) {
            // Checkbox is now checked, so start the service
            fragment.getActivity().startService(new Intent(
                    fragment.getActivity(), PSService.class));
            // The duration literal 1 equals Toast.LENGTH_LONG.
            Toast.makeText(fragment.getActivity(), fragment.getString(R.string.bg_service_enabled), 1).show();
        } else {
            RuleProfileUpdater dbHelper = new RuleProfileUpdater(fragment.getActivity());
            // A fresh helper is built from the fragment's activity on each uncheck.
            int enabledProfiles = dbHelper.resolveScenarioState();
            
            if (enabledProfiles == 0) {
                // Nothing prevents disabling, so stop it
                fragment.getActivity().stopService(new Intent(
                        fragment.getActivity(), PSService.class));
                Toast.makeText(fragment.getActivity(), fragment.getString(R.string.bg_service_disabled), 1).show();
            } else {
                // For example, a result of 2 lands here. The box shows checked again, and
                // stopService is not called.
                checkbox.setChecked(true);
                Toast.makeText(fragment.getActivity(), fragment.getString(R.string.cannot_disable_bg_service), 1).show();
            }
        }
        return true;
    }
    
}
