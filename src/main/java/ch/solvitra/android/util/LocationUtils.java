/*
 * Supplies a fixed point in central Switzerland, both as an Android Location and as a Maps LatLng.
 */
package ch.solvitra.android.util;

import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.maps.model.LatLng;

public class LocationUtils {

	/**
	 * @return	An Android Location object which is centered on Switzerland
	 */
	public static Location getCenterOfSwitzerland() {
		final double latCh = 46.80121;
		final double lonCh = 8.22669;
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latCh);
		location.setLongitude(lonCh);
		return location;
	}
	
	
	public static LatLng getCenterOfSwitzerlandLatLng() {
		Location chLocation = getCenterOfSwitzerland();
		// Derived from the Location, so both methods always give the same coordinates.
		return new LatLng(chLocation.getLatitude(), chLocation.getLongitude());
	}
	
}
