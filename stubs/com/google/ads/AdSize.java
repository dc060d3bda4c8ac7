/*
 * Stand-in for the legacy AdMob SDK's AdSize: an ad service, not rebuilt. The stand-in AdView
 * ignores the size and shows nothing.
 */
package com.google.ads;

public final class AdSize {

	public static final AdSize BANNER = new AdSize();

	private AdSize() {
	}
}
