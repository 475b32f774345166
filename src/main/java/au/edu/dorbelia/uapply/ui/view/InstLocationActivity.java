/*
 * Shows a map with a marker for each campus that has a nonzero latitude, coloured by whether the
 * campus's institution is direct. Campuses are loaded off the main thread whenever the activity
 * resumes with an empty list. When loading finishes, the map fragment is looked up and asked for
 * its map, and onMapReady positions the camera and adds the markers. Later resumes with a loaded
 * list only call setUpMapIfNeeded, which does nothing once the map fragment is held.
 */
package au.edu.dorbelia.uapply.ui.view;

import android.os.AsyncTask;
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

public class InstLocationActivity extends FragmentActivity implements OnMapReadyCallback {

    private static final float DEFAULT_ZOOM = 6.0f;
    private AppDataManager mAppDataManager;
    // All campuses
    private List<PubCampus> mCampusList = new ArrayList<PubCampus>();
    private SupportMapFragment mMapFragment;

    // Marker hue for direct institutions
    private static final float P375C_HUE = 211;
    // Marker hue for other institutions
    private static final float P320C_HUE = 50;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inst_location);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mCampusList.size() == 0) {
            mAppDataManager = AppDataManager.get(this);
            AsyncCampusList task = new AsyncCampusList();
            task.execute();
        } else {
            setUpMapIfNeeded();
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Moves the camera to latitude -34, longitude 151 and then zooms to level 6, as two
        // separate instant moves with no animation.
        googleMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(-34, 151)));
        googleMap.moveCamera(CameraUpdateFactory.zoomTo(DEFAULT_ZOOM));
        googleMap.setMyLocationEnabled(true);
        setUpCampusMarkers(googleMap);
    }

    private void setUpMapIfNeeded() {
        // Do a null check to confirm that we have not already instantiated the map.
        if (mMapFragment == null) {
            // Obtain the map from the SupportMapFragment.
            mMapFragment = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map));
            // The map arrives later through onMapReady; since mMapFragment is now non-null, later
            // calls never request the map again.
            mMapFragment.getMapAsync(this);
        }
    }

    private void setUpCampusMarkers(GoogleMap map) {
        // Puts pinpoints for all locations
        for (PubCampus c : mCampusList) {
            // A latitude of exactly 0.0 is treated as no location, so that campus gets no marker;
            // the longitude is not checked.
            if (c.getLat() != 0.0) {
                // Direct institutions get hue 211 and all others hue 50. The title is the
                // institution name and the snippet is the campus name, so one institution with
                // three located campuses gives three markers with the same title.
                if (c.getInst().isDirect()) {
                    map.addMarker(new MarkerOptions()
                            .position(new LatLng(c.getLat(), c.getLon()))
                            .title(c.getInst().getInstName())
                            .snippet(c.getName())
                            .icon(BitmapDescriptorFactory.defaultMarker(P375C_HUE)));

                } else {
                    map.addMarker(new MarkerOptions()
                            .position(new LatLng(c.getLat(), c.getLon()))
                            .title(c.getInst().getInstName())
                            .snippet(c.getName())
                            .icon(BitmapDescriptorFactory.defaultMarker(P320C_HUE)));
                }
            }
        }
    }

    // Async task that loads campuses joined with their institutions
    private class AsyncCampusList extends AsyncTask<Void, Void, List<PubCampus>> {

        @Override
        protected List<PubCampus> doInBackground(Void... params) {
            // Assigns the field as well as returning the list, so a later onResume sees a
            // non-empty list and does not load again.
            return mCampusList = mAppDataManager.qryCampusJoinInst();
        }

        /**
         * Runs on the main thread after the load, where the fragment lookup in setUpMapIfNeeded
         * takes place; the campuses argument is the same list already stored in mCampusList.
         */
        @Override
        protected void onPostExecute(List<PubCampus> campuses) {
            // Set up the map, which places markers once it is ready
            setUpMapIfNeeded();
        }

    }

}
