/*
 * Stand-in for Google Mobile Ads' AdRequest: an ad service, not rebuilt; a request that is never
 * sent.
 */
package com.google.android.gms.ads;

public final class AdRequest {

	private AdRequest() {
	}

	public static final class Builder {

		public Builder() {
		}

		/**
		 * The device id is not kept: no request is ever sent.
		 */
		public Builder addTestDevice(String deviceId) {
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
