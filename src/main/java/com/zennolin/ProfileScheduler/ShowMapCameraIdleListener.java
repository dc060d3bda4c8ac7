package com.zennolin.ProfileScheduler;

class ShowMapCameraIdleListener implements com.google.android.gms.maps.c.b {
	final ShowMapActivity activity;

	ShowMapCameraIdleListener(ShowMapActivity activity) {
		this.activity = activity;
	}

	/**
	 * Same call as ShowMapCameraListener; keep the two in step if either changes.
	 */
	public void a() {
		activity.marker.a(activity.map.a().a);
	}
}
