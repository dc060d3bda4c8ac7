/*
 * Click handler on the About screen that calls the fragment's openDeveloperPage on every click.
 */
package com.zennolin.ProfileScheduler;

import android.view.View;

class ProfileStartClickListener implements View.OnClickListener {

	final AboutFragment owner;

	ProfileStartClickListener(AboutFragment owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(View view) {
		owner.openDeveloperPage();
	}
}
