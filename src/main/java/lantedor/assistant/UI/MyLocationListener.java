package lantedor.assistant.UI;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

/**
 * Keeps GPS updates coming while a 100A or 301 window is open; the app reads positions with
 * getLastKnownLocation, so the updates themselves need no handling here.
 */
public class MyLocationListener implements LocationListener {

	@Override
	public void onLocationChanged(Location location) {
	}

	/**
	 * Status and provider changes need no handling; the listener stays registered through them.
	 */
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
