/*
 * Activates the profile named in the launching intent's "profile" extra through RuleProfileUpdater
 * and then finishes right away, so the dummy layout is shown only while the update runs.
 */
package com.zennolin.ProfileScheduler;

import android.content.Intent;
import android.os.Bundle;

/**
 * Application Launcher Intent handler to activate profiles
 */
public class ActivateProfileActivity extends android.support.v7.app.AppCompatActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.profile_scheduler_dummy);
		
		Intent intent = getIntent();
		// If the extra is absent, getStringExtra returns null and that null is passed on to the
		// updater.
		String profileName = intent.getStringExtra("profile");
		activateProfile(profileName);
	}

	private void activateProfile(String profile) {
		//update profile
		RuleProfileUpdater updater = new RuleProfileUpdater(this);
		updater.activateProfile(profile, "", "", -1, "", true, true);
		
		finish();
	}

}
