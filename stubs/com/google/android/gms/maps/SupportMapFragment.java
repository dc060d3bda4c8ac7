/*
 * Stand-in for Google Maps' SupportMapFragment: a map renderer, not rebuilt. Its view is empty;
 * the GoogleMap it hands out draws nothing but keeps what the code sets on it.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Usable as a fragment class in layout XML. Each fragment instance holds one map.
 */
public class SupportMapFragment extends Fragment {

	private final GoogleMap map = new GoogleMap();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return new View(inflater.getContext());
	}

	/**
	 * The map is handed over later on the main thread, never from inside this call.
	 */
	public void getMapAsync(final OnMapReadyCallback callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onMapReady(map);
			}
		});
	}
}
