/*
 * Guards a paid-only check box preference. Unless FeatureFlags.isDebug is set, a click shows the
 * upgrade dialog and unchecks the box again. With the flag set, the new checked state stays.
 */
package com.zennolin.ProfileScheduler;

import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.Preference;

class PaidFeatureCheckListener implements Preference.OnPreferenceClickListener {
	final ProfilePreferences.ProfileFragment owner;

	PaidFeatureCheckListener(ProfilePreferences.ProfileFragment owner) {
		this.owner = owner;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {

		if (!FeatureFlags.isDebug) {
			ProfileUtils.showPlusDialog(owner.getActivity(), owner.getActivity(), owner.getString(R.string.go_plus),
					owner.getString(R.string.paid_version_only_msg));
			((CheckBoxPreference) preference).setChecked(false);
		}

		return true;
	}
}
