/*
 * Stand-in for Google Maps' MarkerOptions: a map renderer, not rebuilt. Describes a marker for
 * the stand-in GoogleMap.addMarker.
 */
package com.google.android.gms.maps.model;

public final class MarkerOptions {

	private LatLng position;

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public LatLng getPosition() {
		return position;
	}
}
