// Stand-in for the Google Maps OnMapReadyCallback: a plain replacement for the library that no registry here serves; called members only.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
	void onMapReady(GoogleMap googleMap);
}
