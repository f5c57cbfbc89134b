// Stand-in for the Google Maps LatLng: a plain replacement for the library that no registry here serves; called members only.
package com.google.android.gms.maps.model;

public class LatLng {

	public final double latitude;
	public final double longitude;

	/**
	 * Kept as given, unlike the real LatLng, which clamps latitude to -90..90 and wraps longitude.
	 */
	public LatLng(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}
}
