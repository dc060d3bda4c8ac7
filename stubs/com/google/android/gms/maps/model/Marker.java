/*
 * Stand-in for Google Maps' Marker: a map renderer, not rebuilt. Drawn nowhere; it keeps its
 * position so the code can move it.
 */
package com.google.android.gms.maps.model;

public final class Marker {

	private LatLng position;

	public Marker(LatLng position) {
		this.position = position;
	}

	public void setPosition(LatLng position) {
		this.position = position;
	}
}
