// Stand-in for the Google Maps CameraUpdate: a plain replacement for the library that no registry here serves; called members only.
// A new centre and, if zoom is not null, a new zoom.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public class CameraUpdate {

	final LatLng target;
	final Float zoom;

	CameraUpdate(LatLng target, Float zoom) {
		this.target = target;
		this.zoom = zoom;
	}
}
