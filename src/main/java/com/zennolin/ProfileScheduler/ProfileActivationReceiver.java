package com.zennolin.ProfileScheduler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

/**
 * Receives the local com.zennolin.action.ACTIVATE_PROFILE broadcast while MainActivity is in
 * front and refreshes the shown fragment, as MainActivity.onResume does.
 */
class ProfileActivationReceiver extends BroadcastReceiver {

	final MainActivity activity;

	ProfileActivationReceiver(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.frame);
		if(fragment != null && fragment instanceof ScenarioFragment) {
			((ScenarioFragment)fragment).refreshList();
		}
		else if(fragment != null && fragment instanceof ProfileListFragment) {
			((ProfileListFragment)fragment).refreshMode();
		}
		MainActivity.needsFragmentRefresh = false;
	}

}
