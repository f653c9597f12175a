/*
 * Map enrichment whose coordinates and city come from the action JSON. execute hands the
 * coordinates to an external app through a geo: intent. getInlineView builds an embedded map with
 * its camera already set. initializeView must run afterwards on that view to create the map, add
 * the marker and register a listener that recentres the camera when the view's bounds change.
 */
package com.evsalia.tabook.soldebex.data;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import com.evsalia.tabook.soldebex.reader.InlineMapView;
import com.evsalia.tabook.soldebex.reader.ReaderViewControl;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import org.json.JSONObject;

/*
* class represents a google maps element
*/
public class GoogleMaps extends AbstractEnrichment{
	//the city set for this maps object 
	private String city;
	//the latitude of this instance
	private double latitude;
	//the longitude of this instance
	private double longitude;
	
	//get the longitude of this maps object
	public double getLongitude() {
		return longitude;
	}
	
	//get the latitude of this mapos object
	public double getLatitude() {
		return latitude;
	}
	
	//get the city of this maps object
	public String getCity() {
		return city;
	}
	
	//construct the google maps instance
	public GoogleMaps(Integer id,JSONObject jsonEnrichment,JSONObject action, Publication parent){
		super(id,jsonEnrichment,action,parent);
		// Coordinates arrive as strings. "52.52" parses to 52.52, and a non-numeric string throws
		// NumberFormatException.
		this.longitude = Double.parseDouble((String) getValue("longitude",action));
		this.latitude = Double.parseDouble((String) getValue("latitude",action));		
		this.city = (String) getValue("city",action);
	}
	
	public View execute(Context context, View fromLayer, ReaderViewControl readerControl, View pressedEnrichmentButton) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// With latitude 52.52 and longitude 13.405 this gives "geo:52.52,13.405". startActivity
		// throws ActivityNotFoundException if no app handles the intent.
		intent.setData(Uri.parse("geo:"+getLatitude()+","+getLongitude()));
		context.startActivity(intent);
		return null;
	}

	public View getInlineView(Context context, ViewGroup.LayoutParams layoutParams) {
		
		 GoogleMapOptions options = new GoogleMapOptions();
	     options.mapType(GoogleMap.MAP_TYPE_NORMAL)
	       .zoomGesturesEnabled(true)
	       .compassEnabled(true);
	
	     // Creates a camera positioned.
	     CameraPosition camera = new CameraPosition(new LatLng(latitude, longitude), 16, 0, 0);
	
	     options.camera(camera);
	     return new InlineMapView(context,options);	
	     
	}
	
	public void initializeView(View view){
		if(view instanceof MapView){
			MapView mapView = (MapView) view;
			GoogleMap map = mapView.getMap();
			// A null map is treated as not yet set up, so onCreate, the marker and the listener
			// are added only on that first call. Later calls on the same view do nothing.
			if(map == null){
				mapView.onCreate(null);
				map = mapView.getMap();
				MarkerOptions marker = new MarkerOptions().position(
						new LatLng(latitude, longitude));
				map.addMarker(marker);
				
				mapView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
					@Override
					public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
						// Acts only when the bounds really change. When InlineMapView's
						// previousTarget is non-null, the camera moves there and the field is
						// cleared, so it applies only once.
						if(left!=oldLeft || right!=oldRight || top!=oldTop || bottom!=oldBottom)
						{
							InlineMapView mapView = (InlineMapView) view;
							try{
								float zoom = mapView.getMap().getCameraPosition().zoom;
								if(mapView.previousTarget!=null){
									MapsInitializer.initialize(view.getContext());
									
									CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng(mapView.previousTarget);
									mapView.getMap().moveCamera(cameraUpdate);						
	                                
	                                mapView.previousTarget = null;
								}								
							}
							catch(Exception ex) {
								// Any failure while moving the camera is printed and swallowed, so
								// the layout pass is not aborted.
								ex.printStackTrace();
							}
						}
					}
				});
			}
		}
	}

	@Override
	public void persistViewState(View view) {
		MapView mapView = (MapView) view;
	}

}
