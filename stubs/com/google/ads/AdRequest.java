/*
 * Stand-in for the legacy AdMob SDK's AdRequest: an ad service, not rebuilt; a request that is
 * never sent.
 */
package com.google.ads;

public class AdRequest {

	/**
	 * Reason an ad failed to load; named by AdListener.onFailedToReceiveAd, which is never called.
	 */
	public enum ErrorCode {
	}

	public AdRequest() {
	}
}
