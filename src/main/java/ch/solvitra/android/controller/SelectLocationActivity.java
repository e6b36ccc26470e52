/*
 * Shows a hybrid map where a long press drops or moves a single blue marker, and pressing Back
 * returns that marker's coordinates as the activity result. The map arrives asynchronously, so
 * configuration and the first camera move happen only in the ready callback, and the map and
 * marker fields stay null until then. The camera starts at the coordinates in the initial extras,
 * or at the LocationUtils center point at zoom 8 when either extra is missing.
 */
package ch.solvitra.android.controller;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

import ch.solvitra.android.R;
import ch.solvitra.android.util.LocationUtils;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import roboguice.activity.RoboFragmentActivity;

/**
 * An activity that allows the selection of a new location.
 */
public class SelectLocationActivity extends RoboFragmentActivity {

	private static final String TAG = SelectLocationActivity.class.getSimpleName();
	/**
	 * Callers must supply both initial extras as doubles; if only one is present, the initial
	 * location is ignored.
	 */
	public static final String EXTRA_INITIAL_LATITUDE = "initialLatitude";
	public static final String EXTRA_INITIAL_LONGITUDE = "initialLongitude";
	public static final String EXTRA_SELECTED_LATITUDE = "selectedLatitude";
	public static final String EXTRA_SELECTED_LONGITUDE = "selectedLongitude";
	/**
	 * Zoom 14 is used around a supplied point, and 8 for the fallback center.
	 */
	private static final int DEFAULT_ZOOM_LEVEL = 14;
	private static final int CH_ZOOM_LEVEL = 8;

	private GoogleMap map;
	private Marker selectedLocationMarker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_location_activity_v2);
		
		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
		mapFragment.getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(GoogleMap googleMap) {
				// Stored in the field so the long-press listener can add its marker to this map.
				map = googleMap;
				configureMap();
				zoomToInitialLocation(googleMap);
			}
		});
	}

	private void zoomToInitialLocation(GoogleMap googleMap) {
		//Enable my location if we have permission to do so
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
				PackageManager.PERMISSION_GRANTED) {
			// Turned on only when fine-location permission is granted; the rest of the map set-up
			// runs either way.
			googleMap.setMyLocationEnabled(true);
		}

		if (hasInitialLocation()) {
			// hasInitialLocation is checked here first, so getInitialGeoPoint never returns null
			// on this path.
			googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(getInitialGeoPoint(), DEFAULT_ZOOM_LEVEL));
		} else {
			googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(LocationUtils.getCenterOfSwitzerlandLatLng(), CH_ZOOM_LEVEL));
		}
	}

	@Override
	public void onBackPressed() {
		
		// With a marker, Back confirms the choice with RESULT_OK and both coordinates; without
		// one, the default Back finishes with no result set.
		if (selectedLocationMarker != null) {
			Intent intent = new Intent();
			intent.putExtra(EXTRA_SELECTED_LATITUDE, selectedLocationMarker.getPosition().latitude);
			intent.putExtra(EXTRA_SELECTED_LONGITUDE, selectedLocationMarker.getPosition().longitude);
			setResult(RESULT_OK, intent);
			finish();
		} else {
			super.onBackPressed();
		}
	}

	private LatLng getInitialGeoPoint() {
		if (hasInitialLocation()) {
			// The default of 0 is never used, because both extras were just checked.
			return new LatLng(
					getIntent().getDoubleExtra(EXTRA_INITIAL_LATITUDE, 0),
					getIntent().getDoubleExtra(EXTRA_INITIAL_LONGITUDE, 0)
			);
		} else {
			return null;
		}
	}

	private void configureMap() {
		if (map != null) {
			map.setTrafficEnabled(false);
			map.setIndoorEnabled(false);

			map.setOnMapLongClickListener(onMapLongClickListener);

			// Top padding equal to the select_location_map_overlay_height dimension shifts the
			// map's controls and camera center down by that amount.
			map.setPadding(0, getResources().getDimensionPixelSize(R.dimen.select_location_map_overlay_height), 0, 0);

			map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
		}
	}

	private GoogleMap.OnMapLongClickListener onMapLongClickListener = new GoogleMap.OnMapLongClickListener() {
		@Override
		public void onMapLongClick(LatLng location) {
			// Only one marker exists: the first long press creates it, and later presses just move
			// it.
			if (selectedLocationMarker == null) {
				MarkerOptions options = new MarkerOptions();
				options.position(location);
				options.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE));
				selectedLocationMarker = map.addMarker(options);
			}

			selectedLocationMarker.setPosition(location);
		}
	};

	private boolean hasInitialLocation() {
		return getIntent().hasExtra(EXTRA_INITIAL_LATITUDE) &&
				getIntent().hasExtra(EXTRA_INITIAL_LONGITUDE);
	}
}
