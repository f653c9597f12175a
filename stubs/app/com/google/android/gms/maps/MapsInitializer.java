/*
 * Stand-in for Google Play services' maps initializer: there is no maps service here to set up.
 */
package com.google.android.gms.maps;

import android.content.Context;

public class MapsInitializer {

	public static void initialize(Context context) {
	}
}
