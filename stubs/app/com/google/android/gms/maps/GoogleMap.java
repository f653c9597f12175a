/*
 * Stand-in for Google Play services' map: there is no maps service here. It keeps the camera and the
 * markers it is given, for MapView's placeholder drawing and to be read back.
 */
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

	public static final int MAP_TYPE_NORMAL = 1;

	private final View mView;
	private final List<Marker> mMarkers = new ArrayList<Marker>();
	private CameraPosition mCamera;

	GoogleMap(View view, CameraPosition camera) {
		mView = view;
		mCamera = camera != null ? camera : new CameraPosition(new LatLng(0, 0), 0, 0, 0);
	}

	public CameraPosition getCameraPosition() {
		return mCamera;
	}

	public void moveCamera(CameraUpdate update) {
		mCamera = update.apply(mCamera);
		mView.invalidate();
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options.getPosition());
		mMarkers.add(marker);
		mView.invalidate();
		return marker;
	}

	/*
	 * The markers added so far
	 */
	public List<Marker> getMarkers() {
		return new ArrayList<Marker>(mMarkers);
	}
}
