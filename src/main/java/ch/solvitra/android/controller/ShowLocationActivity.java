/*
 * Shows one sighting's position on a hybrid map, with a blue marker titled by the species'
 * localized name and described by its GPS text. The sighting comes serialized in the intent, and
 * onCreate finishes early, before any layout is set, when it is absent or has no location, so
 * every later step can assume a sighting with coordinates. Marker and camera set-up wait for the
 * asynchronous map callback.
 */
package ch.solvitra.android.controller;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

import ch.solvitra.android.R;
import ch.solvitra.android.model.Sighting;
import ch.solvitra.android.refdata.RefDataAccess;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.inject.Inject;

import roboguice.activity.RoboFragmentActivity;
import roboguice.util.Ln;

/**
 * An activity to display a sighting's location.
 */
public class ShowLocationActivity extends RoboFragmentActivity {

	public static final String EXTRA_SIGHTING = "sighting";
	private GoogleMap map;
	/**
	 * Injected by RoboGuice and used only to build the marker title.
	 */
	@Inject
	private RefDataAccess refDataAccess;

	private Sighting sighting;

	private static final int DEFAULT_ZOOM_LEVEL = 14;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (!getIntent().hasExtra(EXTRA_SIGHTING)) {
			Ln.w("No sighting supplied, finishing quietly");
			finish();
			// The return is needed because finish does not stop onCreate; without it, the code
			// would go on with no sighting.
			return;
		}

		// The extra must hold a Sighting, or this cast fails.
		sighting = (Sighting) getIntent().getSerializableExtra(EXTRA_SIGHTING);
		if (!sighting.hasLocation()) {
			Ln.w("Sighting has no location, finishing quietly");
			finish();
			return;
		}

		setContentView(R.layout.show_location_activity_v2);

		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
		mapFragment.getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(GoogleMap googleMap) {
				map = googleMap;
				configureMap();
				addSightingMarker(map);
				zoomToSighting(map);
			}
		});
	}

	private void addSightingMarker(GoogleMap map) {
		MarkerOptions options = new MarkerOptions();
		options.position(getSightingLatLng());
		options.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE));
		options.title(refDataAccess.getLocalizedName(refDataAccess.getSpeciesById(sighting.getSpeciesId())));
		options.snippet(sighting.getGPSLocationString(getResources()));
		map.addMarker(options);
	}

	private void zoomToSighting(GoogleMap googleMap) {
		//Enable my location if we have permission to do so
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
				PackageManager.PERMISSION_GRANTED) {
			// Turned on only with fine-location permission; without it, the map still shows the
			// sighting.
			googleMap.setMyLocationEnabled(true);
		}

		// Zoom 14 centers closely on the same point the marker uses.
		googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(getSightingLatLng(), DEFAULT_ZOOM_LEVEL));
	}

	private LatLng getSightingLatLng() {
		return new LatLng(
				sighting.getLatitude(),
				sighting.getLongitude()
		);
	}

	private void configureMap() {
		// configureMap is called only after map is assigned in the ready callback, so this check
		// always passes there.
		if (map != null) {
			map.setTrafficEnabled(false);
			map.setIndoorEnabled(false);
			map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
		}
	}
}
