/*
 * Stand-in for Google Play services' camera move: there is no maps service here. It moves the
 * placeholder map's camera to a new target and keeps its zoom, tilt and bearing.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public class CameraUpdate {

	private final LatLng mTarget;

	CameraUpdate(LatLng target) {
		mTarget = target;
	}

	CameraPosition apply(CameraPosition camera) {
		return new CameraPosition(mTarget, camera.zoom, camera.tilt, camera.bearing);
	}
}
