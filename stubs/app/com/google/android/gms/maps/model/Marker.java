/*
 * Stand-in for Google Play services' map marker: there is no maps service here. The placeholder map
 * draws it as a dot.
 */
package com.google.android.gms.maps.model;

public class Marker {

	private final LatLng mPosition;

	public Marker(LatLng position) {
		mPosition = position;
	}

	public LatLng getPosition() {
		return mPosition;
	}
}
