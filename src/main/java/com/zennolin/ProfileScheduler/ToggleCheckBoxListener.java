/*
 * Handles a click on a check box preference. It first passes the box to the fragment's whitelist
 * reminder, then sets the summary to the enabled or disabled text that matches the box's current
 * state.
 */
package com.zennolin.ProfileScheduler;

import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.Preference;

class ToggleCheckBoxListener implements Preference.OnPreferenceClickListener {

	final ProfilePreferences.ProfileFragment owner;

	ToggleCheckBoxListener(ProfilePreferences.ProfileFragment owner) {
		this.owner = owner;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		CheckBoxPreference checkBox = (CheckBoxPreference) preference;
		owner.showWhitelistReminder(checkBox);
		owner.setSummaryByState(checkBox, owner.getString(R.string.enabled), owner.getString(R.string.disabled));
		return true;
	}
}
