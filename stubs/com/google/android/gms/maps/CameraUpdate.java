/*
 * Stand-in for Google Maps' CameraUpdate: a map renderer, not rebuilt. A camera move made by
 * CameraUpdateFactory and applied by the stand-in GoogleMap.moveCamera.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

	private final LatLng target;
	/** Null keeps the current zoom. */
	private final Float zoom;

	CameraUpdate(LatLng target, Float zoom) {
		this.target = target;
		this.zoom = zoom;
	}

	CameraPosition applyTo(CameraPosition current) {
		return new CameraPosition(target, zoom != null ? zoom : current.zoom);
	}
}
