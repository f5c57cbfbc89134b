// Stand-in for the Google Maps GoogleMap: a plain replacement for the library that no registry here serves; called members only.
// It keeps the state (camera centre and zoom, map type, markers, polylines) that MapView draws;
// cameras move at once, without animation.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_HYBRID = 4;

	private final MapView view;
	private final UiSettings uiSettings = new UiSettings();
	final List<Marker> markers = new ArrayList<Marker>();
	final List<Polyline> polylines = new ArrayList<Polyline>();
	LatLng center = new LatLng(0, 0);
	float zoom = 2;
	int mapType = MAP_TYPE_NORMAL;

	GoogleMap(MapView view) {
		this.view = view;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options, view);
		markers.add(marker);
		view.postInvalidate();
		return marker;
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline polyline = new Polyline(options, view);
		polylines.add(polyline);
		view.postInvalidate();
		return polyline;
	}

	public void moveCamera(CameraUpdate update) {
		center = update.target;
		if (update.zoom != null)
			zoom = update.zoom;
		view.postInvalidate();
	}

	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	public void setMapType(int type) {
		mapType = type;
		view.postInvalidate();
	}

	/**
	 * Empty: this stub has no zoom limits, while the real map clears any set minimum and maximum.
	 */
	public void resetMinMaxZoomPreference() {
	}
}
