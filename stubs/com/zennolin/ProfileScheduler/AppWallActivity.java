/*
 * Stand-in for the ad "app wall" screen that the old tab screens open (PSTabActivity.showAppWall):
 * an ad service, not rebuilt. It shows nothing and finishes at once, so the caller gets
 * RESULT_CANCELED.
 */
package com.zennolin.ProfileScheduler;

import android.app.Activity;
import android.os.Bundle;

public class AppWallActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
}
