/*
 * Stand-in for Google Maps' CameraPosition: a map renderer, not rebuilt. Where the stand-in
 * GoogleMap's camera points: its target and zoom level.
 */
package com.google.android.gms.maps.model;

public final class CameraPosition {

	public final LatLng target;
	public final float zoom;

	public CameraPosition(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}
}
