/*
 * Shows a swipeable list of published courses, filtered by the user's saved preferences and
 * optionally limited to campuses within a radius of the device's current location or of a chosen
 * preferred location. onAttach wires host callbacks and helpers, and onCreate builds the Google
 * Play services location client; if the "curr_loc" preference is on, it also checks location
 * settings, and onResult then starts updates. Each onResume, each location fix and some activity
 * results run AsyncCourseList, which reads the preferences off the UI thread, replaces the shared
 * mPubCourses list and then rebuilds the adapter. The swipe menu and row clicks index mPubCourses
 * by list position, so that list and the adapter must stay in step.
 */
package au.edu.dorbelia.uapply.ui.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import au.edu.dorbelia.uapply.ActivityResultCallback;
import au.edu.dorbelia.uapply.MainActivityMat;
import au.edu.dorbelia.uapply.R;
import au.edu.dorbelia.uapply.db.AppDataManager;
import au.edu.dorbelia.uapply.model.dao.PubCampus;
import au.edu.dorbelia.uapply.model.dao.PubCourse;
import au.edu.dorbelia.uapply.ui.adapter.PubCourseAdapter;
import au.edu.dorbelia.uapply.util.helper.BackPressedListener;
import au.edu.dorbelia.uapply.util.location.LocationHelper;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CoursesFragment extends Fragment
        implements View.OnClickListener,
        SharedPreferences.OnSharedPreferenceChangeListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener,
        ResultCallback<LocationSettingsResult>,
        FilterPreferencesActivity.OnGoogleApiBuild,
        ActivityResultCallback {

    public static CoursesFragment courseFrag;
    /**
     * Request code for the course web view; onResolution reads its "dataChanged", "pos" and "fav"
     * extras.
     */
    public static final int WEBVIEW_INTENT = 1005;

    // Default location update interval
    public static final long UPDATE_INTERVAL_MS = 1000 * 60 * 10; // 10 mins
    // Fastest update interval
    public static final long FASTEST_UPDATE_INTERVAL_MS = 1000 * 60 * 5; // 5 mins
    /**
     * Request codes 1003 and 1004 route the location-settings dialog and the connection-error
     * resolution back through onResolution.
     */
    private static final int REQUEST_CHECK_SETTINGS = 1003;
    private static final String STATE_RESOLVING_ERROR = "resolving_error";
    /**
     * Bundle key carrying the Play services error code into ErrorDialogFragment's arguments.
     */
    private static final String DIALOG_ERROR = "dialog_error";
    private static final int REQUEST_RESOLVE_ERROR = 1004;
    /**
     * Reported to the host through onSectionAttached each time the fragment attaches.
     */
    private static final int SECTION_NUMBER = 2;
    /**
     * Integer flags passed to qrySetFavourite in place of a boolean.
     */
    private static final int FALSE = 0, TRUE = 1;

    private SwipeMenuListView listView;
    private FloatingActionButton mFab;
    private TextView mCourseCount;
    private PubCourseAdapter adapter;
    private AppDataManager mAppDataManager;
    /**
     * Replaced wholesale by each AsyncCourseList run, so notifyAdapter must be called afterwards
     * to point the list view at the new list.
     */
    private List<PubCourse> mPubCourses = new ArrayList<>();
    private List<PubCampus> mPubCampuses = new ArrayList<>();
    private SharedPreferences preferences;
    private LinearLayout mProgBarHolder;
    private TextView urlView;
    /**
     * Search radius in metres, from the "radius" preference in kilometres times 1000; 0 means no
     * campus restriction is applied.
     */
    private int radius;
    /**
     * Set by AsyncCourseList from the "curr_loc" preference; onConnected reads it to decide
     * whether to start location updates.
     */
    private boolean isSetCurrLocation;
    private boolean isSetPreferredLocation;
    // Keeps track of location settings state
    private Boolean isRequestingLocationUpdates;
    private boolean isInitLoad;
    /**
     * Blocks repeated resolution attempts in onConnectionFailed; onStart and the
     * REQUEST_RESOLVE_ERROR result clear it.
     */
    private boolean isResolvingError = false;
    private boolean hasDataStateChanged = false;

    protected GoogleApiClient mGoogleApiClient;
    protected LocationSettingsRequest mLocationSettingsRequest;
    protected LocationRequest mLocationRequest;
    /**
     * Latest fix, from onLocationChanged or the last known location fetched once updates start;
     * read by AsyncCourseList.
     */
    private Location mLastLocation;
    private LocationHelper lHelper;
    public static FragmentManager fragManager;
    /**
     * Scroll state saved in onPause and restored by notifyAdapter only when listSize matches the
     * new list's size.
     */
    private Parcelable listState;
    private int listSize;

    private OnAppDataSetLoad mDataCallback;
    private OnCourseListItemClick mClickEventCallback;
    private BackPressedListener mBackListener;

    /**
     * Host hook that receives the course list on attach and after each load.
     */
    public interface OnAppDataSetLoad {
        void onAppDataLoad(List<PubCourse> data);
    }

    /**
     * courseCode is the lowercased institution code plus "/" plus the group code, e.g. "ABC" and
     * "G12" give "abc/G12"; courseId is the row id as a string.
     */
    public interface OnCourseListItemClick {
        void onCourseItemClick(String courseCode, boolean isFav,
                               String courseId, int pos, boolean isDirect);
    }

    /**
     * Runs before onCreate, which needs lHelper and preferences set here.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        lHelper = new LocationHelper(activity);
        preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        mAppDataManager = AppDataManager.get(activity);
        ((MainActivityMat) activity).onSectionAttached(SECTION_NUMBER);

        // Casts stop at the first interface the host lacks, leaving that callback and later ones
        // null; the failure is only logged.
        try {
            mDataCallback = (OnAppDataSetLoad) activity;
            mClickEventCallback = (OnCourseListItemClick) activity;
            mBackListener = (BackPressedListener) activity;
            // Gives the host the current list straight away, which is empty on a first attach.
            mDataCallback.onAppDataLoad(mPubCourses);
        } catch (ClassCastException e) {
            Log.e("Courses", "Interface not implemented by host Activity");
        }

        fragManager = getActivity().getSupportFragmentManager();
    }

    /**
     * Instance retention keeps fields such as mPubCourses and the API client across configuration
     * changes, so this setup runs once and not on each rotation.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        setRetainInstance(true);

        mGoogleApiClient = lHelper.buildGoogleApiClient(getActivity());
        mLocationSettingsRequest = lHelper.buildLocationSettingsRequest();
        Boolean currLocEnabled = preferences.getBoolean("curr_loc", false);

        // The settings check answers asynchronously in onResult.
        if(currLocEnabled) {
            lHelper.checkLocationSettings(mGoogleApiClient).setResultCallback(this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater li, ViewGroup container, Bundle savedInstanceState) {
        View inflated = li.inflate(R.layout.fragment_uapply_courses, container, false);
        mProgBarHolder = (LinearLayout) inflated.findViewById(R.id.prog_bar_container);
        // Pubcourses count view
        mCourseCount = (TextView) inflated.findViewById(R.id.course_nbr_view);
        // After a configuration change the retained list already holds courses, so the count is
        // correct before any reload.
        mCourseCount.setText(mPubCourses.size() + " courses");
        // Swipe listview holding pubcourses
        listView = (SwipeMenuListView) inflated.findViewById(R.id.pubCourseListView);
        // FloatingActionButton opening the filter preferences
        mFab = (FloatingActionButton) inflated.findViewById(R.id.fab);
        mFab.setOnClickListener(this);

        // Swipe menu
        SwipeMenuCreator creator = new SwipeMenuCreator() {

            // Builds one 90dp-wide action per row: the dp value is converted to pixels with the
            // display density, e.g. 270 px at density 3.
            @Override
            public void create(SwipeMenu menu) {

                // Set item width
                int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 90,
                        getResources().getDisplayMetrics());
                // Menu item depends on the view type
                int viewType = menu.getViewType();

                // Type 0 gets a yellow favourite action and type 1 a red delete action; any other
                // type gets no menu item.
                switch (viewType) {
                    case 0:
                        SwipeMenuItem swipeFav = new SwipeMenuItem(getActivity());
                        swipeFav.setBackground(R.color.YellowGold);
                        swipeFav.setWidth(width);
                        swipeFav.setIcon(R.drawable.button_favourite);
                        menu.addMenuItem(swipeFav);
                        break;
                    case 1:
                        SwipeMenuItem swipeUnfav = new SwipeMenuItem(getActivity());
                        swipeUnfav.setBackground(R.color.Red);
                        swipeUnfav.setWidth(width);
                        swipeUnfav.setIcon(R.drawable.ic_delete_white_36dp);
                        menu.addMenuItem(swipeUnfav);
                        break;
                }
            }
        };

        listView.setMenuCreator(creator);

        // set SwipeListener

        listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(int pos, SwipeMenu menu, int index) {
                // The in-memory flag and redraw come first so the row updates at once, then the
                // change is written through AppDataManager using the row id as a string.
                int viewType = menu.getViewType();

                switch (viewType) {
                    case 0: // favourite item
                        mPubCourses.get(pos).setFavourite(true);
                        adapter.notifyDataSetChanged();
                        mAppDataManager.qrySetFavourite(mPubCourses.get(pos).getId().toString(), TRUE);
                        break;
                    case 1: // unfavourite item
                        mPubCourses.get(pos).setFavourite(false);
                        adapter.notifyDataSetChanged();
                        mAppDataManager.qrySetFavourite(mPubCourses.get(pos).getId().toString(), FALSE);
                        break;
                }
                return false;
            }
        });

        // set item click listener
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reads every field from the row at the clicked position and hands them to the
                // host, which decides how to open the course.
                String courseCode = mPubCourses.get(position).getInst().getInstCode().toLowerCase() +
                        "/" + mPubCourses.get(position).getGroupCode();
                boolean isFavClicked = mPubCourses.get(position).isFavourite();
                String rowId = mPubCourses.get(position).getId().toString();
                boolean isDirect = mPubCourses.get(position).getInst().isDirect();
                mClickEventCallback.onCourseItemClick(courseCode, isFavClicked, rowId, position, isDirect);
            }
        });

        return inflated;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Restores the saved list size so notifyAdapter can decide whether the old scroll position
        // still applies.
        if(savedInstanceState != null) {
            listSize = savedInstanceState.getInt("listSize");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        // Records the current list size alongside the state so a later reload can compare against
        // it.
        listSize = mPubCourses.size();
        state.putInt("listSize", listSize);
        super.onSaveInstanceState(state);
    }

    @Override
    public void onResume() {
        // Re-registers the preference listener here, with onDestroy as its pair; the client is
        // rebuilt if null.
        super.onResume();
        // Get shared preferences
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Register a shared pref change listener
        preferences.registerOnSharedPreferenceChangeListener(this);

        if (mGoogleApiClient == null) {
            mGoogleApiClient = lHelper.buildGoogleApiClient(getActivity());
        }

        mGoogleApiClient.connect();
        // The check keeps callbacks from being added twice when onStop has not removed them.
        if(!mGoogleApiClient.isConnectionCallbacksRegistered(this)) {
            mGoogleApiClient.registerConnectionCallbacks(this);
            mGoogleApiClient.registerConnectionFailedListener(this);
        }

        // Reloads on every resume, so returning from the filter screen shows the new filters.
        new AsyncCourseList().execute(preferences);
    }

    @Override
    public void onPause() {
        // Saved before the view pauses so the next load can bring the scroll position back.
        listState = listView.onSaveInstanceState();
        super.onPause();
        // Removing updates needs a connected client, so it is skipped otherwise.
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            stopLocationUpdates();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregister shared pref listener
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Pairs with the registration in onResume.
        preferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // A fresh start may try error resolution again.
        isResolvingError = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Undoes onResume's registration and closes the connection; onResume reconnects and
        // registers again.
        if(mGoogleApiClient != null && mGoogleApiClient.isConnectionCallbacksRegistered(this)) {
            // Remove callbacks
            mGoogleApiClient.unregisterConnectionCallbacks(this);
            mGoogleApiClient.unregisterConnectionFailedListener(this);

            if (mGoogleApiClient.isConnected()) {
                mGoogleApiClient.disconnect();
            }
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        // Any preference change only reconnects a disconnected client, which lets onConnected
        // start updates; the list itself reloads on resume or on a new fix.
        if(!mGoogleApiClient.isConnected()) {
            mGoogleApiClient.connect();
        }
    }

    @Override
    public void onClick(View v) {
        // The floating button opens the filter preferences screen.
        startActivity(new Intent(getActivity(), FilterPreferencesActivity.class));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * The error code travels in the fragment's arguments so the dialog can be rebuilt if the
     * framework recreates it.
     */
    private void showErrorDialog(int errorCode) {
        ErrorDialogFragment error = new ErrorDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(DIALOG_ERROR, errorCode);
        error.setArguments(bundle);
        error.show(getActivity().getSupportFragmentManager(), "errordialog");
    }

    /**
     * An uApply courselist location listener, wired to fill/redraw the courselist upon callback
     *      which contains current location coordinates
     */

    @Override
    public void onLocationChanged(Location location) {
        // Each fix re-runs the query so the radius filter uses the new position.
        mLastLocation = location;
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        new AsyncCourseList().execute(preferences);
    }

    /**
     * Handles the result of the location settings check.
     */
    @Override
    public void onResult(@NonNull LocationSettingsResult locationSettingsResult) {
        final Status status = locationSettingsResult.getStatus();
        // SUCCESS starts updates, RESOLUTION_REQUIRED shows the system dialog whose answer
        // onResolution handles under REQUEST_CHECK_SETTINGS, and SETTINGS_CHANGE_UNAVAILABLE only
        // shows a toast.
        switch (locationSettingsResult.getStatus().getStatusCode()) {
            case LocationSettingsStatusCodes.SUCCESS:
                Log.i("Location-svs", "Location settings satisfied");
                startLocationUpdates();
                isRequestingLocationUpdates = true;
                break;

            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                Log.i("Location-svs", "Location settings not satisfied. Show res dialog");
                try {
                    // Show dialog
                    status.startResolutionForResult(getActivity(), REQUEST_CHECK_SETTINGS);
                } catch (IntentSender.SendIntentException e) {
                    Log.i("Location-svs", "PendingIntent unable to execute");
                }
                break;

            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                Log.i("Location-svs", "Location services are inadequate and cannot be fixed");
                Toast.makeText(getActivity(), "Unable to access location services", Toast.LENGTH_LONG).show();
                break;
        }
    }

    /**
     * Gets called via a result upon GoogleApiClient.ConnectionCallbacks.onConnected to perform an update
     */
    protected void startLocationUpdates() {
        // Once the update request returns, the callback also fetches the last known location and
        // recomputes the radius, e.g. "5" gives 5000 m and a blank or non-numeric value gives 0.
        LocationRequest locationRequest = lHelper.createLocationRequest();
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient,
                locationRequest,
                this).setResultCallback(new ResultCallback<Status>() {

            @Override
            public void onResult(@NonNull Status status) {
                isRequestingLocationUpdates = true;
                mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                try {
                    radius = Integer.parseInt(preferences.getString("radius", "")) * 1000;
                } catch (NumberFormatException e) {
                    radius = 0;
                }
            }
        });
    }

    /**
     * Removes location updates callback from Google API Client instance
     */
    protected void stopLocationUpdates() {
        // The flag is cleared only when removal reports back, not at the call.
        LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this)
                .setResultCallback(new ResultCallback<Status>() {
                    @Override
                    public void onResult(@NonNull Status status) {
                        isRequestingLocationUpdates = false;
                    }
                });
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // The flag comes from the last AsyncCourseList run, so updates start only while the
        // current-location preference is on.
        if (isSetCurrLocation) {
            startLocationUpdates();
        }
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

        // Negate repetitive error resolution attempts with the flag
        if (isResolvingError) {
            return;
        } else if (connectionResult.hasResolution()) {
            // The flag is set before launching the resolution so further failures are ignored
            // until the result arrives; if the intent cannot be sent, a plain reconnect is tried
            // instead.
            try {
                isResolvingError = true;
                // Tries to resolve error
                connectionResult.startResolutionForResult(getActivity(),
                        REQUEST_RESOLVE_ERROR);
            } catch (IntentSender.SendIntentException e) {
                mGoogleApiClient.connect();
            }
        } else {
            // No resolution available to resolve error - show error dialog
            showErrorDialog(connectionResult.getErrorCode());
            // Set after the dialog so later failures do not stack more dialogs.
            isResolvingError = true;
        }

        Log.i("Location-Svs", "Connection failed : " + connectionResult.getErrorCode());
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.i("Location-Svs", "Connection suspended");
        // Reconnects at once after a suspension; onConnected then restarts updates if needed.
        mGoogleApiClient.connect();
    }

    /**
     * Static nested so the framework can recreate it; it builds the Play services error dialog
     * from the code in its arguments.
     */
    public static class ErrorDialogFragment extends DialogFragment {

        @NonNull
        @Override
        public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
            int errorCode = this.getArguments().getInt(DIALOG_ERROR);
            return GoogleApiAvailability.getInstance().getErrorDialog(this.getActivity(),
                    errorCode, REQUEST_RESOLVE_ERROR);
        }
    }

    /**
     * Results reach here through the host's ActivityResultCallback and are dispatched by the
     * request code that started them.
     */
    @Override
    public void onResolution(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {

            case WEBVIEW_INTENT:
                if (data != null) {
                    if (data.getBooleanExtra("dataChanged", false)) {
                        hasDataStateChanged = true;
                        // Stores the favourite state returned for that row, mapping true to 1 and
                        // false to 0.
                        int pos = data.getIntExtra("pos", -1);
                        boolean isFav = data.getBooleanExtra("fav", false);
                        mAppDataManager.qrySetFavourite(mPubCourses.get(pos).getId().toString(), isFav ? TRUE : FALSE);
                    }
                }
                break;

            case REQUEST_CHECK_SETTINGS:
                // Accepting the settings starts updates; declining turns "curr_loc" off, which
                // also fires onSharedPreferenceChanged, and reloads so the preferred location is
                // used instead.
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        Log.i("Location-svs", "Required location setting changes made");
                        startLocationUpdates();
                        break;
                    case Activity.RESULT_CANCELED:
                        Log.i("Location-svs", "User chose not to make changes to location settings");

                        // Set location setting flag in shared preferences to false
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putBoolean("curr_loc", false);
                        editor.apply();

                        // Fill list using preferred location instead
                        new AsyncCourseList().execute(preferences);

                        break;
                }
                break;

            case REQUEST_RESOLVE_ERROR:
                // Clearing the flag lets later failures try resolution again; connect is called
                // only when no connection exists or is under way.
                isResolvingError = false;
                if (resultCode == Activity.RESULT_OK) {
                    if (!mGoogleApiClient.isConnecting() && !mGoogleApiClient.isConnected()) {
                        mGoogleApiClient.connect();
                    }
                }
                break;
        }

    }

    /**
     * With a connected client updates start now; otherwise connecting leads to onConnected, which
     * starts them only when isSetCurrLocation is set.
     */
    @Override
    public void onApiBuild() {
        if (mGoogleApiClient.isConnected()) {
            startLocationUpdates();
        } else {
            mGoogleApiClient.connect();
        }
    }

    /**
     * Queries courses off the UI thread from a preferences snapshot, then swaps the result into
     * the list on the UI thread.
     */
    private class AsyncCourseList extends AsyncTask<SharedPreferences, Void, List<PubCourse>> {

        @Override
        protected List<PubCourse> doInBackground(SharedPreferences... params) {
            // Map search criteria from user prefs preferences
            SharedPreferences preferences = params[0];
            // These flags and radius are fields, so each run also updates what onConnected and
            // startLocationUpdates see.
            isSetCurrLocation = preferences.getBoolean("curr_loc", false);

            String preferredLoc = preferences.getString("pref_preferred_loc", "");
            // Any non-empty "pref_preferred_loc" value counts as a preferred location.
            isSetPreferredLocation = !preferredLoc.equals("");

            // Get radius range
            // Note: radius is stored in metres
            if (isSetCurrLocation || isSetPreferredLocation) {
                // Recomputed only when a location mode is on, e.g. "10" gives 10000 m and a
                // non-numeric value gives 0; otherwise the earlier value is kept.
                try {
                    radius = Integer.parseInt(preferences.getString("radius", "")) * 1000;
                } catch (NumberFormatException e) {
                    radius = 0;
                }
            }

            // Stays empty when no location filter applies and is passed to the query as it is.
            CharSequence[] campusArray = new CharSequence[0];

            // The current location takes precedence over the preferred one, and a radius of 0
            // skips campus filtering for either.
            if (isSetCurrLocation) {
                if (radius != 0) {
                    // Any exception here, such as from a location not yet received, is logged and
                    // the query runs with the campus array left empty.
                    try {
                        LatLng currCoord = new LatLng(
                                mLastLocation.getLatitude(),
                                mLastLocation.getLongitude());
                        campusArray = lHelper.findCampusInRadius(currCoord, radius);

                        // No campus within the radius clears the list and returns early, skipping
                        // the query, so zero courses are shown.
                        if (campusArray.length == 0) {
                            mPubCourses.clear();
                            return mPubCourses;
                        }
                    } catch (Exception ex) {
                        Log.i("Courses", "Unable to obtain current location");
                    }
                }
            } else if (isSetPreferredLocation) {
                if (radius != 0) {
                    // Preferred coordinates are stored as floats, each read with a default of 0.
                    LatLng prefCoord = new LatLng(
                            preferences.getFloat("pref_loc_lat", 0),
                            preferences.getFloat("pref_loc_lng", 0));
                    campusArray = lHelper.findCampusInRadius(prefCoord, radius);

                    if (campusArray.length == 0) {
                        mPubCourses.clear();
                        return mPubCourses;
                    }
                }
            }
            // Read the filter selections from the preferences
            Set<String> prefKey = preferences.getStringSet("pref_foe_key", new HashSet<String>());
            // Each multi-select filter becomes an array; a missing key gives an empty set and so
            // an empty array.
            CharSequence[] foePrefKey = prefKey.toArray(new CharSequence[prefKey.size()]);

            prefKey = preferences.getStringSet("pref_inst_key", new HashSet<String>());
            CharSequence[] instPrefKey = prefKey.toArray(new CharSequence[prefKey.size()]);

            prefKey = preferences.getStringSet("pref_mode_key", new HashSet<String>());
            CharSequence[] modePrefKey = prefKey.toArray(new CharSequence[prefKey.size()]);

            prefKey = preferences.getStringSet("pref_start_key", new HashSet<String>());
            CharSequence[] startPrefKey = prefKey.toArray(new CharSequence[prefKey.size()]);

            // Replaces the field rather than filling it, so the list reference changes on every
            // completed query.
            mPubCourses =
                    mAppDataManager.qryFilteredPubCourses(foePrefKey, instPrefKey,
                            modePrefKey, startPrefKey, campusArray);
            return mPubCourses;
        }

        @Override
        protected void onPreExecute() {
            // Hides the count and list behind the progress bar while the query runs.
            mProgBarHolder.setVisibility(View.VISIBLE);
            mCourseCount.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
        }

        @Override
        protected void onPostExecute(List<PubCourse> lPubCourse) {
            // Both return paths in doInBackground return mPubCourses, so the field and the
            // parameter are the same list here.
            mCourseCount.setText(mPubCourses.size() + " courses");
            mDataCallback.onAppDataLoad(mPubCourses);
            notifyAdapter(mPubCourses);
            mProgBarHolder.setVisibility(View.GONE);
            mCourseCount.setVisibility(View.VISIBLE);
            listView.setVisibility(View.VISIBLE);
            isInitLoad = false;
        }
    }

    /**
     * Builds a fresh adapter each time because mPubCourses may be a new object; the saved scroll
     * state is restored only when the size matches the saved listSize, e.g. 40 saved and 40 loaded
     * restores it, while 12 loaded leaves the list at the top.
     */
    public void notifyAdapter(List<PubCourse> pubCourses) {
        adapter = new PubCourseAdapter(getActivity(), pubCourses);
        listView.setAdapter(adapter);

        if(listState != null && listSize == mPubCourses.size()) {
            listView.onRestoreInstanceState(listState);
        }
    }
}
