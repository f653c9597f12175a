/*
 * Stand-in for Google Play services' map marker options: there is no maps service here.
 */
package com.google.android.gms.maps.model;

public class MarkerOptions {

	private LatLng mPosition;

	public MarkerOptions position(LatLng position) {
		mPosition = position;
		return this;
	}

	public LatLng getPosition() {
		return mPosition;
	}
}
