/*
 * Provides a ListActivity base with helpers that open the about, preferences, app wall and
 * whitelist screens from a subclass.
 */
package com.zennolin.ProfileScheduler;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

public class PSTabActivity extends ListActivity {

	protected static final int APPICON_CODE = 1005;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	protected void showHelp() {
		Intent i = new Intent(this, AboutActivity.class);
		startActivity(i);
	}

	protected void showOptions() {
		Intent i = new Intent(getApplicationContext(), ProfilePreferences.class);
		startActivity(i);
	}

	/**
	 * Only the app wall is started for a result, which comes back to onActivityResult with request
	 * code APPICON_CODE (1005).
	 */
	protected void showAppWall() {
		Intent i = new Intent(this, AppWallActivity.class);
		startActivityForResult(i, APPICON_CODE);
	}

	protected void showWhitelist() {
		Intent i = new Intent(getApplicationContext(), WhitelistActivity.class);
		startActivity(i);
	}
	
	/**
	 * Resets the appIconAdded flag to false in the private ACTIVE_PROFILE preferences; commit
	 * writes synchronously before returning.
	 */
	private void updateSharedPref() {

		SharedPreferences profilePref = getSharedPreferences("ACTIVE_PROFILE", Context.MODE_PRIVATE);

		// We need an Editor object to make preference changes.
		SharedPreferences.Editor editor = profilePref.edit();
		editor.putBoolean("appIconAdded", false); 

		// Commit the edits!
		editor.commit();
	}
}
