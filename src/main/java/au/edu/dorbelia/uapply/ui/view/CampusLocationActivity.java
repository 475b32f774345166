/*
 * Shows a map of one institution's campuses, using the id, name and participation flag from the
 * launching intent. onResume loads the campus list through AppDataManager when it is empty, then
 * requests the map asynchronously only once. onMapReady centres on the first campus with a nonzero
 * latitude, or a fixed fallback point, and zooms to a set level. It then adds a marker, coloured
 * by the flag, for each campus with a location.
 */
package au.edu.dorbelia.uapply.ui.view;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import au.edu.dorbelia.uapply.R;
import au.edu.dorbelia.uapply.db.AppDataManager;
import au.edu.dorbelia.uapply.model.dao.PubCampus;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class CampusLocationActivity extends FragmentActivity implements OnMapReadyCallback {

	private AppDataManager mAppDataManager;
	private SupportMapFragment mMapFragment;
	private boolean isParticipating;
	/**
	 * Marker hues are degrees on the 0 to 360 colour wheel used by
	 * BitmapDescriptorFactory.defaultMarker.
	 */
	private static final float P320C_HUE = 50.0f;
	private static final float P375C_HUE = 211.0f;
	private static final float DEFAULT_ZOOM = 6.0f;

	private String instId;
	private String instName;

	private List<PubCampus> mCampusList = new ArrayList<PubCampus>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_inst_location);
		instId = getIntent().getStringExtra("id");
		instName = getIntent().getStringExtra("name");
		// If the extra is absent, the institution is treated as participating.
		isParticipating = getIntent().getBooleanExtra("isPart", true);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The query runs only while the list is empty, so an institution with no campuses is
		// queried again on every resume.
		if (mCampusList.size() == 0){
			mAppDataManager = AppDataManager.get(this);
			mCampusList = mAppDataManager.qryCampus(instId);
		}
		setUpMapIfNeeded();
	}

	@Override
	public void onMapReady(GoogleMap map) {
		// Fall back to coordinates near Sydney if no campus has a location
		map.moveCamera(CameraUpdateFactory.newLatLng((getDefaultCampusView() == null )? new LatLng(-34, 151)
				: getDefaultCampusView()));
		// This second camera move changes only the zoom and keeps the centre set above.
		map.moveCamera(CameraUpdateFactory.zoomTo(DEFAULT_ZOOM));
		// The Maps API requires location permission to be granted before enabling the my-location
		// layer.
		map.setMyLocationEnabled(true);

		// Generic method to set up different markers
		setUpCampusMarkers(map);
	}

	private void setUpMapIfNeeded() {
		// Load map content only once
		if (mMapFragment == null) {
			mMapFragment = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(
					R.id.map));
			// The map fragment calls onMapReady on this activity once the map is available.
			mMapFragment.getMapAsync(this);
		}
	}


	/**
	 * Adds a marker for each campus with a known location, coloured by whether
	 * the institution is participating.
	 */
	private void setUpCampusMarkers(GoogleMap map) {

		for (PubCampus location : mCampusList) {
			// A latitude of exactly 0.0 counts as no location, so such campuses get no marker.
			if (location.getLat() == 0.0) {
				continue;
			}

			// Both branches build the same marker, differing only in hue.
			if (isParticipating) {
				map.addMarker(new MarkerOptions()
						.position(
								new LatLng(location.getLat(), location
										.getLon()))
						.title(instName)
						.snippet(location.getName())
						.icon(BitmapDescriptorFactory
								.defaultMarker(P320C_HUE)));
			} else {
				map.addMarker(new MarkerOptions()
						.position(
								new LatLng(location.getLat(), location
										.getLon()))
						.title(instName)
						.snippet(location.getName())
						.icon(BitmapDescriptorFactory
								.defaultMarker(P375C_HUE)));
			}
		}
	}

	/**
	 * Returns the first campus with a nonzero latitude, or null if there is none. onMapReady calls
	 * this twice.
	 */
	private LatLng getDefaultCampusView() {
		LatLng defaultCampusLatLng = null;

		for (int i = 0; i < mCampusList.size(); i++) {
			if (mCampusList.get(i).getLat() == 0.0) {
				continue;
			}
			defaultCampusLatLng = new LatLng(mCampusList.get(i).getLat(),
					mCampusList.get(i).getLon());
			break;
		}
		return defaultCampusLatLng;
	}
}
