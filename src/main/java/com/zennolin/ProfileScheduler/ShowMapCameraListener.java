package com.zennolin.ProfileScheduler;

class ShowMapCameraListener implements com.google.android.gms.maps.c.a {
	final ShowMapActivity activity;

	ShowMapCameraListener(ShowMapActivity activity) {
		this.activity = activity;
	}

	/**
	 * Same call as ShowMapCameraIdleListener; keep the two in step if either changes.
	 */
	public void a() {
		activity.marker.a(activity.map.a().a);
	}
}
