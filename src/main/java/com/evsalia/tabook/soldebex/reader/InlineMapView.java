/*
 * A MapView that saves the camera target into the public field previousTarget before each layout
 * pass. The field stays null until a layout runs while the map is available.
 */
package com.evsalia.tabook.soldebex.reader;

import android.content.Context;

import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;

public class InlineMapView extends MapView {
	
	public LatLng previousTarget = null;
	
	public InlineMapView(Context context, GoogleMapOptions options) {
		super(context, options);
	}
	
	@Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) 
    {
    	// While getMap returns null the earlier target is kept.
    	if (getMap() != null)
    	{
    		previousTarget = getMap().getCameraPosition().target;
    	}
    	super.onLayout(changed, l, t, r, b);
		
    }

}
