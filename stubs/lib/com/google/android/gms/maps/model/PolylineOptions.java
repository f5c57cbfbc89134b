// Stand-in for the Google Maps PolylineOptions: a plain replacement for the library that no registry here serves; called members only.
package com.google.android.gms.maps.model;

import android.graphics.Color;

public class PolylineOptions {

	private float width = 10;
	private int color = Color.BLACK;
	private boolean geodesic;

	public PolylineOptions width(float width) {
		this.width = width;
		return this;
	}

	public PolylineOptions color(int color) {
		this.color = color;
		return this;
	}

	/**
	 * Ignored here; the real map draws great-circle arcs.
	 */
	public PolylineOptions geodesic(boolean geodesic) {
		this.geodesic = geodesic;
		return this;
	}

	public float getWidth() {
		return width;
	}

	public int getColor() {
		return color;
	}
}
