/*
 * Stand-in for Google Play services' map view: there is no maps service here. It fetches no tiles
 * and draws a plain placeholder, a solid background with a dot for each marker; its GoogleMap keeps
 * the camera and the markers it is given.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;

public class MapView extends FrameLayout {

	private static final int BACKGROUND = Color.rgb(0xE8, 0xE4, 0xD8);

	private final GoogleMapOptions mOptions;
	private final Paint mMarkerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private GoogleMap mMap;

	public MapView(Context context, GoogleMapOptions options) {
		super(context);
		mOptions = options;
		mMarkerPaint.setColor(Color.RED);
		setWillNotDraw(false);
	}

	/*
	 * The map, or null until onCreate has made it
	 */
	public GoogleMap getMap() {
		return mMap;
	}

	public void onCreate(Bundle savedInstanceState) {
		mMap = new GoogleMap(this, mOptions.camera);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(BACKGROUND);
		if (mMap == null) {
			return;
		}
		CameraPosition camera = mMap.getCameraPosition();
		// pixels a degree at the camera's zoom, the whole world being 256 pixels wide at zoom 0
		double scale = 256 * Math.pow(2, camera.zoom) / 360;
		float radius = 6 * getResources().getDisplayMetrics().density;
		for (Marker marker : mMap.getMarkers()) {
			double x = getWidth() / 2 + (marker.getPosition().longitude - camera.target.longitude) * scale;
			double y = getHeight() / 2 - (marker.getPosition().latitude - camera.target.latitude) * scale;
			canvas.drawCircle((float) x, (float) y, radius, mMarkerPaint);
		}
	}
}
