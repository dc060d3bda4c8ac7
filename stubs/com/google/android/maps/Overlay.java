/*
 * Stand-in for the Google Maps v1 add-on's Overlay: a map renderer, not rebuilt. Something drawn
 * over a MapView; the stand-in MapView draws nothing and never calls these.
 */
package com.google.android.maps;

import android.graphics.Canvas;

public abstract class Overlay {

	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/**
	 * Draws through draw(canvas, mapView, shadow); false means no further frame is needed.
	 */
	public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
		draw(canvas, mapView, shadow);
		return false;
	}
}
