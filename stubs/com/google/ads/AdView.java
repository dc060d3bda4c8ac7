/*
 * Stand-in for the legacy AdMob SDK's AdView: an ad service, not rebuilt; loads and shows nothing.
 */
package com.google.ads;

import android.app.Activity;
import android.view.View;

/**
 * Banner built in code. It takes no room unless its layout params give it an exact size.
 */
public class AdView extends View implements Ad {

	/**
	 * The size and publisher id are not kept: no ad is ever requested.
	 */
	public AdView(Activity activity, AdSize size, String publisherId) {
		super(activity);
	}

	/**
	 * No ad is requested.
	 */
	public void loadAd(AdRequest request) {
	}

	/**
	 * Nothing is held, so there is nothing to release.
	 */
	public void destroy() {
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(resolveSize(0, widthMeasureSpec), resolveSize(0, heightMeasureSpec));
	}
}
