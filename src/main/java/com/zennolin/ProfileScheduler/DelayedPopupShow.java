package com.zennolin.ProfileScheduler;

/**
 * Shows the popup over the anchor view once the activity's layout is in place.
 */
class DelayedPopupShow implements Runnable {
	final PopupActivity activity;

	DelayedPopupShow(PopupActivity activity) {
		this.activity = activity;
	}

	public void run() {
		activity.popupMenu.show(activity.iconView);
	}
}
