/*
 * Stand-in for the Google Maps v1 add-on's Projection: a map renderer, not rebuilt. Converts
 * between points and the stand-in MapView's pixels: the map centre lies on the view's middle
 * pixel, and each zoom level doubles the pixels per degree (256 pixels for 360 degrees at zoom 0).
 */
package com.google.android.maps;

import android.graphics.Point;

public class Projection {

	private final MapView mapView;

	Projection(MapView mapView) {
		this.mapView = mapView;
	}

	private double pixelsPerMicrodegree() {
		return 256.0 * Math.pow(2, mapView.zoomLevel) / 360E6;
	}

	/**
	 * Fills out (or a new Point when out is null) with the pixel of the point, and returns it.
	 */
	public Point toPixels(GeoPoint point, Point out) {
		if (out == null) {
			out = new Point();
		}
		double scale = pixelsPerMicrodegree();
		out.x = mapView.getWidth() / 2
				+ (int) Math.round((point.getLongitudeE6() - mapView.center.getLongitudeE6()) * scale);
		out.y = mapView.getHeight() / 2
				- (int) Math.round((point.getLatitudeE6() - mapView.center.getLatitudeE6()) * scale);
		return out;
	}

	public GeoPoint fromPixels(int x, int y) {
		double scale = pixelsPerMicrodegree();
		return new GeoPoint(
				mapView.center.getLatitudeE6() - (int) Math.round((y - mapView.getHeight() / 2) / scale),
				mapView.center.getLongitudeE6() + (int) Math.round((x - mapView.getWidth() / 2) / scale));
	}
}
