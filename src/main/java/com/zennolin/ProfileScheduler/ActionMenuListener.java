package com.zennolin.ProfileScheduler;

import android.content.Intent;

/**
 * Handles the widget popup: Profile, Timer and Lock (actions 0, 1, 2) open the profile list with
 * that select_type; Launch (action 3) opens the app.
 */
class ActionMenuListener implements QuickActionPopup.ActionListener {
	final PopupActivity activity;

	ActionMenuListener(PopupActivity activity) {
		this.activity = activity;
	}

	public void onActionSelected(int actionId) {
		Intent intent;
		if (actionId == 3) {
			intent = new Intent(activity, MainActivity.class);
		} else {
			intent = new Intent(activity, ProfileDialogActivity.class);
			// 0 activates, 1 asks for a timer, 2 locks the profile.
			intent.putExtra("select_type", actionId);
		}
		activity.startActivity(intent);
	}
}
