/*
 * Stand-in for Firebase Analytics' FirebaseAnalytics: an analytics service, not rebuilt; logs
 * nothing and sends nothing.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

public final class FirebaseAnalytics {

	private static FirebaseAnalytics instance;

	/**
	 * Event names passed to logEvent.
	 */
	public static final class Event {
		public static final String APP_OPEN = "app_open";

		private Event() {
		}
	}

	private FirebaseAnalytics() {
	}

	public static synchronized FirebaseAnalytics getInstance(Context context) {
		if (instance == null) {
			instance = new FirebaseAnalytics();
		}
		return instance;
	}

	/**
	 * The event is dropped.
	 */
	public void logEvent(String name, Bundle params) {
	}
}
