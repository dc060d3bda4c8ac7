/*
 * Button click handler that ends the map screen through the activity's finishWithLocation.
 */
package com.zennolin.ProfileScheduler;

import android.view.View;

class ShowMapRefreshListener implements View.OnClickListener {
	final ShowMapActivity activity;

	ShowMapRefreshListener(ShowMapActivity activity) {
		this.activity = activity;
	}

	public void onClick(View view) {
		activity.finishWithLocation();
	}
}
