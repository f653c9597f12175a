/*
 * Stand-in for Google Play services' map options: there is no maps service here. The placeholder
 * map takes its first camera from them; it has one look, no gestures and no compass.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public class GoogleMapOptions {

	CameraPosition camera;

	public GoogleMapOptions mapType(int mapType) {
		return this;
	}

	public GoogleMapOptions zoomGesturesEnabled(boolean enabled) {
		return this;
	}

	public GoogleMapOptions compassEnabled(boolean enabled) {
		return this;
	}

	public GoogleMapOptions camera(CameraPosition camera) {
		this.camera = camera;
		return this;
	}
}
