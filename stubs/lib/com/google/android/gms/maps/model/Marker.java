// Stand-in for the Google Maps Marker: a plain replacement for the library that no registry here serves; called members only.
// The owner view is redrawn when the marker moves.
package com.google.android.gms.maps.model;

import android.view.View;

public class Marker {

	private LatLng position;
	private final View owner;

	public Marker(MarkerOptions options, View owner) {
		this.position = options.getPosition();
		this.owner = owner;
	}

	public void setPosition(LatLng position) {
		this.position = position;
		owner.postInvalidate();
	}

	public LatLng getPosition() {
		return position;
	}
}
