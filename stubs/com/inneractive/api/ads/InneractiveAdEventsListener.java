/*
 * Stand-in for Inneractive's InneractiveAdEventsListener: an ad service, not rebuilt. Nothing ever
 * calls these, since the stand-in views load nothing.
 */
package com.inneractive.api.ads;

public interface InneractiveAdEventsListener {

	void inneractiveOnReceiveAd(InneractiveAdView adView);

	void inneractiveOnReceiveDefaultAd(InneractiveAdView adView);

	void inneractiveOnFailedToReceiveAd(InneractiveAdView adView);

	void inneractiveOnClickAd(InneractiveAdView adView);
}
