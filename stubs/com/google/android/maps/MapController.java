/*
 * Stand-in for the Google Maps v1 add-on's MapController: a map renderer, not rebuilt. Moves and
 * zooms the stand-in MapView at once (no animation).
 */
package com.google.android.maps;

public class MapController {

	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void setZoom(int zoomLevel) {
		mapView.zoomLevel = zoomLevel;
		mapView.invalidate();
	}

	/**
	 * Centres the map on the point straight away.
	 */
	public void animateTo(GeoPoint point) {
		mapView.center = point;
		mapView.invalidate();
	}
}
