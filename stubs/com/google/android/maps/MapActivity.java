/*
 * Stand-in for the Google Maps v1 add-on's MapActivity: a map renderer, not rebuilt. A plain
 * Activity that hosts the stand-in MapView.
 */
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {

	/**
	 * Whether the screen shows route information.
	 */
	protected abstract boolean isRouteDisplayed();
}
