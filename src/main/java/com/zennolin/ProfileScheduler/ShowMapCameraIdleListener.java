/*
 * On each camera move event, moves the activity's marker to the camera target so it follows the
 * view.
 */
package com.zennolin.ProfileScheduler;

class ShowMapCameraIdleListener implements com.google.android.gms.maps.GoogleMap.OnCameraMoveListener {
	final ShowMapActivity activity;

	ShowMapCameraIdleListener(ShowMapActivity activity) {
		this.activity = activity;
	}

	public void onCameraMove() {
		activity.marker.setPosition(activity.map.getCameraPosition().target);
	}
}
