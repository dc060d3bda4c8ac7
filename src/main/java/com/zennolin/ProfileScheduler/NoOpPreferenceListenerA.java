/*
 * Preference click handler that does no work and returns true, so each click counts as handled by
 * this listener.
 */
package com.zennolin.ProfileScheduler;

import android.support.v7.preference.Preference;

class NoOpPreferenceListenerA implements Preference.OnPreferenceClickListener {

	final ProfilePreferences.ProfileFragment owner;

	NoOpPreferenceListenerA(ProfilePreferences.ProfileFragment owner) {
		this.owner = owner;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		return true;
	}
}
