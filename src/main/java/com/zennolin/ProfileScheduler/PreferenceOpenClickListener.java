/*
 * Preference click handler that opens the fragment's backup dialog and returns true, so the click
 * counts as handled.
 */
package com.zennolin.ProfileScheduler;

import android.support.v7.preference.Preference;

class PreferenceOpenClickListener implements Preference.OnPreferenceClickListener {

	final ProfilePreferences.ProfileFragment owner;

	PreferenceOpenClickListener(ProfilePreferences.ProfileFragment owner) {
		this.owner = owner;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		owner.showBackupDialog();
		return true;
	}
}
