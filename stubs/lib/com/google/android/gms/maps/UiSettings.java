// Stand-in for the Google Maps UiSettings: a plain replacement for the library that no registry here serves; called members only.
// Only a flag: the stand-in map takes no gestures.
package com.google.android.gms.maps;

public class UiSettings {

	private boolean gestures = true;

	public void setAllGesturesEnabled(boolean enabled) {
		gestures = enabled;
	}

	public boolean isZoomGesturesEnabled() {
		return gestures;
	}
}
