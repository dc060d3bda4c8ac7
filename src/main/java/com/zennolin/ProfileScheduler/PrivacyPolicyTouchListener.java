/*
 * Touch handler on the About screen that opens the privacy policy page through an ACTION_VIEW
 * intent for its web address.
 */
package com.zennolin.ProfileScheduler;

import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;

class PrivacyPolicyTouchListener implements View.OnTouchListener {

	final AboutFragment owner;

	PrivacyPolicyTouchListener(AboutFragment owner) {
		this.owner = owner;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		final String url = "https://app.example/privacy-policy";
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		owner.startActivity(intent);
		// Returning false leaves the touch unconsumed, so the view still handles it.
		return false;
	}
}
