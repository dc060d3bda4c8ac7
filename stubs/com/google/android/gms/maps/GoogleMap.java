/*
 * Stand-in for Google Maps' GoogleMap: a map renderer, not rebuilt. It draws nothing, but keeps
 * the camera and the camera listeners, so code that moves the camera and reads its target back
 * (picking a location) works.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public final class GoogleMap {

	public interface OnCameraIdleListener {
		void onCameraIdle();
	}

	public interface OnCameraMoveListener {
		void onCameraMove();
	}

	/**
	 * The camera starts at latitude 0, longitude 0, zoom 0 until the code moves it.
	 */
	private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 0);
	private OnCameraIdleListener cameraIdleListener;
	private OnCameraMoveListener cameraMoveListener;

	GoogleMap() {
	}

	/**
	 * No location layer is drawn, so the flag has no effect.
	 */
	public void setMyLocationEnabled(boolean enabled) {
	}

	public CameraPosition getCameraPosition() {
		return cameraPosition;
	}

	/**
	 * The camera jumps to the new position; the move listener and then the idle listener are told.
	 */
	public void moveCamera(CameraUpdate update) {
		cameraPosition = update.applyTo(cameraPosition);
		if (cameraMoveListener != null) {
			cameraMoveListener.onCameraMove();
		}
		if (cameraIdleListener != null) {
			cameraIdleListener.onCameraIdle();
		}
	}

	public Marker addMarker(MarkerOptions options) {
		return new Marker(options.getPosition());
	}

	public void setOnCameraIdleListener(OnCameraIdleListener listener) {
		cameraIdleListener = listener;
	}

	public void setOnCameraMoveListener(OnCameraMoveListener listener) {
		cameraMoveListener = listener;
	}
}
