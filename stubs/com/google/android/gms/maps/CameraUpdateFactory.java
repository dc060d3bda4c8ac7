/*
 * Stand-in for Google Maps' CameraUpdateFactory: a map renderer, not rebuilt. Makes the camera
 * moves the stand-in GoogleMap applies.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {

	private CameraUpdateFactory() {
	}

	/**
	 * Centres the camera on the point and keeps the zoom.
	 */
	public static CameraUpdate newLatLng(LatLng latLng) {
		return new CameraUpdate(latLng, null);
	}

	/**
	 * Centres the camera on the point at the given zoom level.
	 */
	public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
		return new CameraUpdate(latLng, zoom);
	}
}
