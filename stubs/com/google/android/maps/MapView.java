/*
 * Stand-in for the Google Maps v1 add-on's MapView: a map renderer, not rebuilt. Usable in layout
 * XML; it draws nothing (no tiles, no overlays, no zoom controls) but keeps its centre, zoom level
 * and overlay list, so code that moves the map and reads its centre back works.
 */
package com.google.android.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {

	private final MapController controller = new MapController(this);
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final Projection projection = new Projection(this);
	GeoPoint center = new GeoPoint(0, 0);
	int zoomLevel = 1;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * No zoom controls are drawn, so the flag has no effect.
	 */
	public void setBuiltInZoomControls(boolean on) {
	}

	public MapController getController() {
		return controller;
	}

	/**
	 * The list is kept and may be changed by the caller; the overlays are never drawn.
	 */
	public List<Overlay> getOverlays() {
		return overlays;
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	public Projection getProjection() {
		return projection;
	}
}
