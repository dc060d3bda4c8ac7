/*
 * Preference click handler with no action of its own; returning true marks every click as already
 * handled.
 */
package com.zennolin.ProfileScheduler;

import android.support.v7.preference.Preference;

class NoOpPreferenceListenerB implements Preference.OnPreferenceClickListener {

	final ProfilePreferences.ProfileFragment owner;

	NoOpPreferenceListenerB(ProfilePreferences.ProfileFragment owner) {
		this.owner = owner;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		return true;
	}
}
