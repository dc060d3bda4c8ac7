/*
 * Stand-in for the legacy AdMob SDK's AdListener: an ad service, not rebuilt. Nothing ever calls
 * these, since the stand-in AdView loads nothing.
 */
package com.google.ads;

public interface AdListener {

	void onReceiveAd(Ad ad);

	void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode error);

	void onPresentScreen(Ad ad);

	void onDismissScreen(Ad ad);

	void onLeaveApplication(Ad ad);
}
