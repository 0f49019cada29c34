/*
 * Shared map helpers. They initialize the maps library and hide the zoom buttons, build a marker
 * with the app's icon, and place that marker at a location while animating the camera to it.
 */
package com.galtevio.location;

import android.content.Context;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.galtevio.R;

public class MapUtils {
	private static final int MAP_CAMERA_ANIMATION_DURATION = 150;

	public static void initMap(Context context, GoogleMap map) {
		// Initialization must come before map factories such as BitmapDescriptorFactory are used,
		// and makeMarker relies on that.
		MapsInitializer.initialize(context);
		map.getUiSettings().setZoomControlsEnabled(false);
	}

	public static void addMarkerAndAnimate(GoogleMap map, MarkerOptions marker,
			RawLocation location) {
		final LatLng latLng = new LatLng(location.latitude, location.longitude);
		marker.position(latLng);
		map.addMarker(marker);

		// Centers the camera on the marker at zoom 12 over 150 ms, with no completion callback.
		final CameraUpdate camUpdate = CameraUpdateFactory.newLatLngZoom(latLng, 12);
		map.animateCamera(camUpdate, MAP_CAMERA_ANIMATION_DURATION, null);
	}

	public static MarkerOptions makeMarker() {
		final MarkerOptions marker = new MarkerOptions();
		marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_marker));
		return marker;
	}
}
