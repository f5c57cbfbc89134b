// Stand-in for the Google Maps Polyline: a plain replacement for the library that no registry here serves; called members only.
// getPoints() returns a copy; setPoints() keeps a copy and redraws the owner view.
package com.google.android.gms.maps.model;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class Polyline {

	private final PolylineOptions options;
	private final View owner;
	private List<LatLng> points = new ArrayList<LatLng>();

	public Polyline(PolylineOptions options, View owner) {
		this.options = options;
		this.owner = owner;
	}

	public List<LatLng> getPoints() {
		return new ArrayList<LatLng>(points);
	}

	public void setPoints(List<LatLng> points) {
		this.points = new ArrayList<LatLng>(points);
		owner.postInvalidate();
	}

	public float getWidth() {
		return options.getWidth();
	}

	public int getColor() {
		return options.getColor();
	}
}
