/*
 * When the camera stops moving, puts the activity's marker at the final camera target.
 */
package com.zennolin.ProfileScheduler;

class ShowMapCameraListener implements com.google.android.gms.maps.GoogleMap.OnCameraIdleListener {
	final ShowMapActivity activity;

	ShowMapCameraListener(ShowMapActivity activity) {
		this.activity = activity;
	}

	public void onCameraIdle() {
		activity.marker.setPosition(activity.map.getCameraPosition().target);
	}
}
