package au.edu.dorbelia.uapply.ui.custom.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Toast;

import au.edu.dorbelia.uapply.R;
import au.edu.dorbelia.uapply.util.location.adapter.AddressAutocompAdapter;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.PlaceBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Location Autocomplete preference.
 * Suggestions are requested within fixed coordinate bounds.
 */
public class AutoCompleteViewPreference extends DialogPreference
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener{

    private static final String TAG = "AutocompPreference";

    /**
     * LatLngBounds takes the southwest corner first and the northeast corner second; suggestions
     * are requested within these bounds.
     */
    private static final LatLngBounds BOUNDS = new LatLngBounds(
            new LatLng(-34.041458, 150.790100), new LatLng(-33.682247, 151.383362));

    public static final String PREF_KEY_ADDRESS = "pref_preferred_loc";
    public static final String PREF_KEY_LAT = "pref_loc_lat";
    public static final String PREF_KEY_LNG = "pref_loc_lng";

    private AutoCompleteTextView mAutoView;
    private GoogleApiClient mGoogleApiClient;

    private AddressAutocompAdapter mAdapter;

    /**
     * Empty until a selected suggestion resolves; only mUpdatePlaceDetailsCallback sets it.
     */
    private String preferredLocation = "";
    private LatLng coordinates;

    // -------------------------------------------------------------------------------------
    // Google API Autocomplete
    // -------------------------------------------------------------------------------------

    private AdapterView.OnItemClickListener mAutoCompleteClickListener
            = new AdapterView.OnItemClickListener() {
        /**
         * Requests the details of the selected suggestion from the Places Geo Data API.
         */
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Get the place ID of the selected item.
            final String placeId = mAdapter.getItem(position).getPlaceId();
            /*
             Issue a request to the Places Geo Data API to retrieve a Place object with additional
              details about the place.
             */
            Places.GeoDataApi.getPlaceById(mGoogleApiClient, placeId)
                    .setResultCallback(mUpdatePlaceDetailsCallback);
        }
    };

    /**
     * Callback for results from a Places Geo Data API query that stores the typed address and
     * the coordinates of the first place result.
     */
    private ResultCallback<PlaceBuffer> mUpdatePlaceDetailsCallback
            = new ResultCallback<PlaceBuffer>() {
        @Override
        public void onResult(PlaceBuffer places) {
            if (!places.getStatus().isSuccess()) {
                // Request did not complete successfully
                Log.e(TAG, "Place query did not complete.  Error: " +
                        places.getStatus().toString());
                // The buffer is released on the failure path as well as on success.
                places.release();
                return;
            }

            // Get place details
            final Place place = places.get(0);

            // Save the data
            preferredLocation = mAutoView.getText().toString();
            coordinates = place.getLatLng();

            // Release the PlaceBuffer to prevent a memory leak
            places.release();
        }
    };

    public AutoCompleteViewPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Set dialog layout
        setDialogLayoutResource(R.layout.autocomplete_preference);

        // Set default buttons
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        // This runs each time the dialog opens, so a new client and adapter are built per dialog;
        // onDialogClosed disconnects the old one.
        mAutoView = (AutoCompleteTextView) view.findViewById(R.id.autocomplete_address);

        // Set autocomplete listener
        mAutoView.setOnItemClickListener(mAutoCompleteClickListener);

        // Load existing persisted values if any
        onSetInitialValue(hasPersistedValue());

        // Init API Client to fetch location
        mGoogleApiClient = new GoogleApiClient.Builder(getContext())
                .addApi(Places.GEO_DATA_API)
                .build();
        // Callbacks are registered before connect() so that onConnected or onConnectionFailed
        // cannot fire unobserved.
        mGoogleApiClient.registerConnectionCallbacks(this);
        mGoogleApiClient.registerConnectionFailedListener(this);

        // Connect to the API
        mGoogleApiClient.connect();

        // Prepare autocomplete suggestions
        mAdapter = new AddressAutocompAdapter(getContext(), mGoogleApiClient, BOUNDS, null);

        // Attach the autocomplete adapter to the text field
        mAutoView.setAdapter(mAdapter);
    }

    /**
     * @param restoreValue True if the value will be restored from the persistent Preference storage
     */
    private void onSetInitialValue(boolean restoreValue) {
        // Restoring only fills the text field. preferredLocation stays as it was, so on a fresh
        // preference OK is refused until a suggestion is picked again.
        if (restoreValue) {
            String address = getSharedPreferences().getString(PREF_KEY_ADDRESS, "");
            mAutoView.setText(address);
        }
    }

    @Override
    protected void showDialog(Bundle state) {
        super.showDialog(state);

        // Replacing the listener bypasses DialogPreference's own button handling, so the dialog
        // only closes when doCommitAddress succeeds and values are written there rather than in
        // onDialogClosed.
        final AlertDialog dialog = (AlertDialog) getDialog();
        // Last chance to prevent the PositiveButton's click-dismiss behaviour
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (doCommitAddress()) {
                    dialog.dismiss();
                }
            }
        });
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        // The next dialog connects a client of its own
        mGoogleApiClient.disconnect();
    }

    private boolean doCommitAddress() {
        // Commits only if a suggestion resolved and the field still holds the exact text seen when
        // it resolved; any edit after picking makes the entry invalid.
        if (!preferredLocation.equals("") && preferredLocation.equals(mAutoView.getText().toString())) {
            // User selected a location, and kept it
            float lat = (float) coordinates.latitude;
            float lng = (float) coordinates.longitude;
            // Change the Preference's persisted value
            SharedPreferences.Editor editor = getEditor();
            editor.putString(PREF_KEY_ADDRESS, preferredLocation);
            editor.putFloat(PREF_KEY_LAT, lat);
            editor.putFloat(PREF_KEY_LNG, lng);
            editor.apply();
            return true;
        } else {
            // User didn't select a valid location from the list
            if (mAutoView.getText().toString().equals("")) {
                // User didn't type anything
                // Save the data as empty
                SharedPreferences.Editor editor = getEditor();
                // Clearing the field resets only the address; the stored lat/lng keys keep their
                // previous values.
                editor.putString(PREF_KEY_ADDRESS, "");
                editor.apply();
                return true;
            }
            // User just typed something -- invalid
            return false;
        }
    }

    private boolean hasPersistedValue() {
        // An empty stored address counts as no value.
        return !getSharedPreferences().getString(PREF_KEY_ADDRESS, "").equals("");
    }

    // -------------------------------------------------------------------------------------
    // Google API Callback
    // -------------------------------------------------------------------------------------

    @Override
    public void onConnected(Bundle connectionHint) {
        // Successfully connected to the API client
        Log.i(TAG, "Autocomplete API client connected.");
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // Connection to the API client has been suspended. Try to reconnect.
        mGoogleApiClient.reconnect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Could not connect to Google Play Services.
        Log.e(TAG, "Unable to connect Play Services" + connectionResult.getErrorCode());
        // The dialog stays usable, but with no connection no suggestion can resolve, so only an
        // empty address can be committed.
        Toast.makeText(getContext(), "Unable to connect to Google Play Services. " +
                "You will not be able to set your preferred location.", Toast.LENGTH_LONG).show();
    }
}
