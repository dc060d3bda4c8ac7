/*
 * Stand-in for Google Maps' OnMapReadyCallback: a map renderer, not rebuilt. Called by the
 * stand-in SupportMapFragment once its map is ready.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

	void onMapReady(GoogleMap map);
}
