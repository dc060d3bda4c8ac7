/*
 * Stand-in for Inneractive's InneractiveAdComponent: an ad service, not rebuilt; the views it
 * hands out load and show nothing.
 */
package com.inneractive.api.ads;

import android.content.Context;

import java.util.Hashtable;

public final class InneractiveAdComponent {

	private InneractiveAdComponent() {
	}

	/**
	 * The app id, ad type, reload interval in seconds and targeting parameters are not kept: no ad
	 * is ever requested.
	 */
	public static InneractiveAdView getAdView(Context context, String appId, byte adType,
			int reloadSeconds, Hashtable<String, String> params) {
		return new InneractiveAdView(context);
	}
}
