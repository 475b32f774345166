/*
 * Lets the user choose filters for the course list and shows a live summary under each choice.
 * Field-of-education and institution choices are filled from AppDataManager before their saved
 * values are read. The radius option is switched on or off from the current-location flag and the
 * stored address. The GoogleApiClient connects in onStart and disconnects in onStop. Ticking
 * current location starts an asynchronous location-settings check; when the check or its
 * resolution dialog succeeds (through onResult or onActivityResult), radius is enabled and
 * onApiBuild is called on the callback read from MainActivityMat.mCourseFragment.
 */
package au.edu.dorbelia.uapply.ui.view;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.MultiSelectListPreference;
import android.preference.PreferenceManager;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Toast;

import au.edu.dorbelia.uapply.MainActivityMat;
import au.edu.dorbelia.uapply.R;
import au.edu.dorbelia.uapply.db.AppDataManager;
import au.edu.dorbelia.uapply.model.dao.PubFos;
import au.edu.dorbelia.uapply.model.dao.PubInst;
import au.edu.dorbelia.uapply.ui.custom.AppCompatPreferenceActivity;
import au.edu.dorbelia.uapply.ui.custom.preference.AutoCompleteViewPreference;
import au.edu.dorbelia.uapply.util.location.LocationHelper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import java.util.List;

/**
 * An activity that shows a list of filter options to be applied to the course list.
 */
public class FilterPreferencesActivity extends AppCompatPreferenceActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        ResultCallback<LocationSettingsResult> {

    /**
     * Key value for saving the field of education preference
     */
    public static final String KEY_PREF_FOE = "pref_foe_key";

    /**
     * Key value for saving the institution preference
     */
    public static final String KEY_PREF_INST = "pref_inst_key";

    /**
     * Key value for saving the study mode preference
     */
    public static final String KEY_PREF_MODE = "pref_mode_key";

    /**
     * Key value for saving the start date preference. Uses a collection of start dates values
     */
    public static final String KEY_PREF_START = "pref_start_key";

    /**
     * Key value for specifying the current location preference
     */
    public static final String KEY_PREF_LOC = "curr_loc";

    /**
     * Key value for specifying the preferred location preference
     */
    public static final String KEY_PREF_ADDRESS = "pref_preferred_loc";

    /**
     * Key value for saving the specified radius preference
     */
    public static final String KEY_PREF_RADIUS = "radius";

    /**
     * Request code for the location-settings resolution dialog started in onResult. It must differ
     * from REQUEST_RESOLVE_ERROR so that onActivityResult can tell the two flows apart.
     */
    private static final int REQUEST_CHECK_SETTINGS = 1002;

    /**
     * Request code for onActivityResult method callback
     */
    private static final int REQUEST_RESOLVE_ERROR = 1001;

    /**
     * Key for Dialog Fragment to track error
     */
    private static final String DIALOG_ERROR = "dialog_error";

    /**
     * Preference objects looked up by key in onCreate. onSharedPreferenceChanged and the location
     * callbacks read them directly, so onCreate must have run before any of those fire.
     */
    private MultiSelectListPreference foePreference;
    private MultiSelectListPreference instPreference;
    private MultiSelectListPreference modePreference;
    private MultiSelectListPreference startDatePreference;
    private EditTextPreference radiusPreference;
    private CheckBoxPreference currLocationPreference;
    private AutoCompleteViewPreference prefLocPreference;

    /**
     * Snapshots of the currently selected values, refreshed on every change to their key. Only
     * their lengths are used, to build the summaries.
     */
    private CharSequence[] foeValues;
    private CharSequence[] instValues;
    private CharSequence[] modeValues;
    private CharSequence[] startDateValues;
    private SharedPreferences preferences;

    /**
     * Keeps track of whether error is currently being resolved
     */
    private boolean isResolvingError = false;

    /**
     * Provides the entry point to Google Play services.
     */
    public GoogleApiClient mGoogleApiClient;

    private LocationHelper lHelper;
    private LocationSettingsRequest mLocationSettingsRequest;
    /**
     * Receives onApiBuild once location settings are confirmed, either directly in onResult or
     * after the resolution dialog returns RESULT_OK.
     */
    private OnGoogleApiBuild mApiBuildCallback;

    private Toolbar mToolbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.filter_preferences);

        // The toolbar is looked up before setupToolbar, which does nothing when it is null.
        mToolbar = (Toolbar) findViewById(R.id.main_toolbar);
        setupToolbar();

        // Read once from a static field when the activity is created, so later changes to that
        // field are not seen by this activity.
        mApiBuildCallback = MainActivityMat.mCourseFragment;

        // The helper builds both the client and the settings request. Connection callbacks are
        // added in onResume only if the client does not already have them.
        lHelper = new LocationHelper(this);
        mGoogleApiClient = lHelper.buildGoogleApiClient(this);
        mLocationSettingsRequest = lHelper.buildLocationSettingsRequest();

        // Must come before every findPreference call below, which would otherwise find nothing.
        addPreferencesFromResource(R.xml.course_search_preferences);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        foePreference = (MultiSelectListPreference) findPreference(KEY_PREF_FOE);
        // Entries are filled from the database before getValues is read, so the saved IDs line up
        // with the listed items.
        setFoePreferenceData(foePreference, this);
        foeValues = foePreference.getValues().toArray(new CharSequence[0]);
        // Summary rule repeated for each multi-select: 0 values gives "Any", 1 gives "1
        // selection", and 4 gives "4 selections".
        if (foeValues.length == 0) {
            foePreference.setSummary("Any");
        } else {
            foePreference.setSummary("" + foeValues.length + (foeValues.length == 1 ?
                    " selection" : " selections"));
        }

        instPreference = (MultiSelectListPreference) findPreference(KEY_PREF_INST);
        setInstPreferenceData(instPreference, this);
        instValues = instPreference.getValues().toArray(new CharSequence[0]);
        if (instValues.length == 0) {
            instPreference.setSummary("Any");
        } else {
            instPreference.setSummary("" + instValues.length + (instValues.length == 1 ?
                    " selection" : " selections"));
        }

        modePreference = (MultiSelectListPreference) findPreference(KEY_PREF_MODE);
        modeValues = modePreference.getValues().toArray(new CharSequence[0]);
        // Study mode also shows "Any" when exactly three values are selected. For example, 3 gives
        // "Any", 2 gives "2 selections", and 0 gives "Any".
        if (modeValues.length == 0 || modeValues.length == 3) {
            modePreference.setSummary("Any");
        } else {
            modePreference.setSummary("" + modeValues.length + (modeValues.length == 1 ?
                    " selection" : " selections"));
        }

        startDatePreference = (MultiSelectListPreference) findPreference(KEY_PREF_START);
        startDateValues = startDatePreference.getValues().toArray(new CharSequence[0]);
        if (startDateValues.length == 0) {
            startDatePreference.setSummary("Any");
        } else {
            startDatePreference.setSummary("" + startDateValues.length + (startDateValues.length == 1 ?
                    " selection" : " selections"));
        }

        radiusPreference = (EditTextPreference) findPreference(KEY_PREF_RADIUS);
        // Emptiness is checked on the stored string, but the summary text comes from the
        // preference's own text. For example, a stored "25" shows "25 km".
        String radiusVal = preferences.getString(KEY_PREF_RADIUS, "");
        if (radiusVal.equals("")) {
            radiusPreference.setSummary("None set");
        } else {
            radiusPreference.setSummary(radiusPreference.getText() + " km");
        }

        currLocationPreference = (CheckBoxPreference) findPreference(KEY_PREF_LOC);
        prefLocPreference = (AutoCompleteViewPreference) findPreference(KEY_PREF_ADDRESS);
        String addressVal = preferences.getString(KEY_PREF_ADDRESS, "");
        if (addressVal.equals("")) {
            prefLocPreference.setSummary("None set");
        } else {
            prefLocPreference.setSummary("Location set");
        }

        // Radius is disabled only when current location is off and no address is stored. For
        // example, false with "" disables it, while false with any address enables it.
        if (!preferences.getBoolean(KEY_PREF_LOC, false) &&
                preferences.getString(KEY_PREF_ADDRESS, "").equals("")) {
            radiusPreference.setEnabled(false);
        } else {
            radiusPreference.setEnabled(true);
        }
    }

    /**
     * Returns the superclass view when one exists. Before Lollipop it swaps in the AppCompat
     * versions of EditText, CheckBox and TextView. Any other name returns null, which leaves
     * inflation to the default path.
     */
    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        View v = super.onCreateView(name, context, attrs);

        if (v != null) {
            return v;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            switch (name) {
                case "EditText":
                    return new AppCompatEditText(this, attrs);
                case "CheckBox":
                    return new AppCompatCheckBox(this, attrs);
                case "TextView":
                    return new AppCompatTextView(this, attrs);
            }
        }

        return null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered here and removed in onPause, so summaries and radius state update only while
        // the screen is in the foreground.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        // Re-adds the connection callbacks if they were removed, for example in onStop or after
        // current location was unticked. The check keeps them from being added twice.
        if (mGoogleApiClient != null && !mGoogleApiClient.isConnectionCallbacksRegistered(this)) {
            mGoogleApiClient.registerConnectionCallbacks(this);
            mGoogleApiClient.registerConnectionFailedListener(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Clears any leftover resolution state so a failure on the new connection can be handled
        // again.
        isResolvingError = false;
        mGoogleApiClient.connect();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Callbacks are removed before disconnecting. onResume adds them back, and onStart
        // reconnects.
        if (mGoogleApiClient != null && mGoogleApiClient.isConnectionCallbacksRegistered(this)) {
            mGoogleApiClient.unregisterConnectionCallbacks(this);
            mGoogleApiClient.unregisterConnectionFailedListener(this);
        }
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
    }


    public void setupToolbar() {
        if (mToolbar != null) {

            // Converts 8 dp to pixels for the current display. It is applied only on Lollipop and
            // later, where setElevation exists.
            final float elevation = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources()
                    .getDisplayMetrics());

            mToolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
            mToolbar.setTitle("Refine course list");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mToolbar.setElevation(elevation);
            }

            mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The back arrow simply closes this screen. The chosen values are already
                    // saved by the preferences themselves.
                    finish();
                }
            });

        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Each key recomputes only its own summary or enabled state, using the same rules as
        // onCreate.
        if (key.equals(KEY_PREF_FOE)) {
            foeValues = foePreference.getValues().toArray(new CharSequence[0]);
            if (foeValues.length == 0) {
                foePreference.setSummary("Any");
            } else {
                foePreference.setSummary("" + foeValues.length + (foeValues.length == 1 ? " selection"
                        : " selections"));
            }
        } else if (key.equals(KEY_PREF_INST)) {
            instValues = instPreference.getValues().toArray(new CharSequence[0]);
            if (instValues.length == 0) {
                instPreference.setSummary("Any");
            } else {
                instPreference.setSummary("" + instValues.length + (instValues.length == 1 ? " selection"
                        : " selections"));
            }
        } else if (key.equals(KEY_PREF_MODE)) {
            modeValues = modePreference.getValues().toArray(new CharSequence[0]);
            if (modeValues.length == 0 || modeValues.length == 3) {
                modePreference.setSummary("Any");
            } else {
                modePreference.setSummary("" + modeValues.length + (modeValues.length == 1 ? " selection"
                        : " selections"));
            }
        } else if (key.equals(KEY_PREF_START)) {
            startDateValues = startDatePreference.getValues().toArray(new CharSequence[0]);
            if (startDateValues.length == 0) {
                startDatePreference.setSummary("Any");
            } else {
                startDatePreference.setSummary("" + startDateValues.length + (startDateValues.length == 1 ?
                        " selection" : " selections"));
            }
        } else if (key.equals(KEY_PREF_RADIUS)) {
            // The new value is read from the preference rather than from the sharedPreferences
            // argument. An empty string shows "None set".
            String radius = radiusPreference.getText();
            if (radius.equals("")) {
                radiusPreference.setSummary("None set");
            } else {
                radiusPreference.setSummary(radiusPreference.getText() + " km");
            }
        } else if (key.equals(KEY_PREF_LOC)) {
            // Enable/disable radius preference
            if (currLocationPreference.isChecked()) {

                // Ticking does not enable radius here. The settings check is asynchronous, and
                // onResult decides whether to enable radius or untick the box.
                lHelper.checkLocationSettings(mGoogleApiClient).setResultCallback(this);

                if (mGoogleApiClient != null && !mGoogleApiClient.isConnectionCallbacksRegistered(this)) {
                    mGoogleApiClient.registerConnectionCallbacks(this);
                    mGoogleApiClient.registerConnectionFailedListener(this);
                }

            } else {
                // Once unticked, radius depends only on the stored address, following the same
                // rule as onCreate.
                if (preferences.getString(KEY_PREF_ADDRESS, "").equals("")) {
                    radiusPreference.setEnabled(false);
                } else {
                    radiusPreference.setEnabled(true);
                }

                if (mGoogleApiClient != null && mGoogleApiClient.isConnectionCallbacksRegistered(this)) {
                    mGoogleApiClient.unregisterConnectionCallbacks(this);
                    mGoogleApiClient.unregisterConnectionFailedListener(this);
                }
            }
        } else if (key.equals(KEY_PREF_ADDRESS)) {
            // When the address is cleared, radius stays enabled only if current location is still
            // ticked. Any non-empty address enables it.
            if (preferences.getString(KEY_PREF_ADDRESS, "").equals("")) {
                prefLocPreference.setSummary("None set");
                if (!currLocationPreference.isChecked()) {
                    radiusPreference.setEnabled(false);
                } else {
                    radiusPreference.setEnabled(true);
                }
            } else {
                prefLocPreference.setSummary("Location set");
                radiusPreference.setEnabled(true);
            }
        }
    }

    /**
     * Builds two parallel arrays in which index i holds the display description and the ID as a
     * string for the same row. For example, row 0 with ID 7 gives entry value "7". An empty query
     * result gives empty arrays.
     */
    static void setFoePreferenceData(MultiSelectListPreference preference, Context context) {
        List<PubFos> foeList = AppDataManager.get(context).qryFos();
        CharSequence[] fosEntries = new CharSequence[foeList.size()];
        CharSequence[] fosEntryValues = new CharSequence[foeList.size()];

        for (int i = 0; i < foeList.size(); i++) {
            fosEntries[i] = foeList.get(i).getDesc();
            fosEntryValues[i] = foeList.get(i).getFosId().toString();
        }
        preference.setEntries(fosEntries);
        preference.setEntryValues(fosEntryValues);
    }

    /**
     * Same pairing as setFoePreferenceData, using the institution name as the label and its ID
     * string as the stored value.
     */
    static void setInstPreferenceData(MultiSelectListPreference preference, Context context) {
        List<PubInst> instList = AppDataManager.get(context).qryInstitutions();

        CharSequence[] instEntries = new CharSequence[instList.size()];
        CharSequence[] instEntryValues = new CharSequence[instList.size()];

        for (int i = 0; i < instList.size(); i++) {
            instEntries[i] = instList.get(i).getInstName();
            instEntryValues[i] = instList.get(i).getId().toString();
        }
        preference.setEntries(instEntries);
        preference.setEntryValues(instEntryValues);
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Only logs. Location work is started from the preference change, not from the connection.
        Log.i("onConnected-callback", "FilterPreference API client connected");
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.i("Location-Svs", "Connection suspended");
        // Asks for a new connection straight away after a suspension.
        mGoogleApiClient.connect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Avoid infinite loop of resolution and display
        if (isResolvingError) {
            return;
        } else if (connectionResult.hasResolution()) {
            try {
                // The flag is set before launching, so a failure reported while the resolution
                // screen is open returns early.
                isResolvingError = true;
                connectionResult.startResolutionForResult(this, REQUEST_RESOLVE_ERROR);
            } catch (IntentSender.SendIntentException e) {
                // If the resolution intent cannot be sent, the code falls back to another
                // connection attempt, with the flag left set.
                mGoogleApiClient.connect();
            }
        } else {
            showErrorDialog(connectionResult.getErrorCode());
            isResolvingError = true;
        }

        // Reached only for failures that were actually handled, not those skipped by the early
        // return.
        Log.i("Location-Svs", "Connection failed: ConnectionResult.getErrorCode() = " + connectionResult.getErrorCode());
    }

    @Override
    public void onResult(LocationSettingsResult locationSettingsResult) {
        final Status status = locationSettingsResult.getStatus();
        int statusCode = status.getStatusCode();

        // Only these three status codes are handled. Any other code leaves the checkbox and radius
        // state as they are.
        switch (statusCode) {
            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                Log.i("Location-svs", "Location services are inadequate and cannot be fixed");
                // Unticking persists false. While the change listener is registered, this also
                // runs the unticked branch of onSharedPreferenceChanged.
                currLocationPreference.setChecked(false);
                // Radius stays enabled only when an address is stored. For example, "" disables
                // it.
                radiusPreference.setEnabled(!preferences.getString(KEY_PREF_ADDRESS, "").equals(""));
                Toast.makeText(this, "Unable to access location services", Toast.LENGTH_SHORT).show();
                break;
            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                Log.i("Location-svs", "Location settings not satisfied. Show res dialog");
                try {
                    // Show the dialog by calling startResolutionForResult()
                    // and check the result in onActivityResult().
                    status.startResolutionForResult(this, REQUEST_CHECK_SETTINGS);
                } catch (IntentSender.SendIntentException e) {
                    // Ignore the error.
                    Log.i("Location-svs", "PendingIntent unable to execute");
                }
                break;
            case LocationSettingsStatusCodes.SUCCESS:
                Log.i("Location-svs", "Location settings satisfied");
                radiusPreference.setEnabled(true);
                // Settings are already satisfied, so the callback is notified straight away, with
                // no dialog.
                mApiBuildCallback.onApiBuild();
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Routes by the request code given when each resolution was launched. Other codes are
        // ignored.
        switch (requestCode) {
            case REQUEST_RESOLVE_ERROR:
                // Cleared whatever the result, so a later connection failure can be handled again.
                isResolvingError = false;
                if (resultCode == RESULT_OK) {
                    // Make sure client isn't in process of trying to connect or is already connected
                    if (!mGoogleApiClient.isConnecting() && !mGoogleApiClient.isConnected()) {
                        mGoogleApiClient.connect();
                    }
                }
                break;
            case REQUEST_CHECK_SETTINGS:
                // RESULT_OK matches the SUCCESS branch of onResult, and RESULT_CANCELED matches
                // its unavailable branch. Any other result code changes nothing.
                switch (resultCode) {
                    case RESULT_OK:
                        Log.i("Location-svs", "Required location setting changes made");
                        radiusPreference.setEnabled(true);
                        mApiBuildCallback.onApiBuild();
                        break;
                    case RESULT_CANCELED:
                        Log.i("Location-svs", "User chose not to make changes to location settings");
                        radiusPreference.setEnabled(!preferences.getString(KEY_PREF_ADDRESS, "").equals(""));
                        // Persisting false here lets the change listener treat a declined dialog
                        // like a manual untick.
                        currLocationPreference.setChecked(false);
                        break;
                }
                break;
        }
    }

    /* Creates a dialog instance for display for Google Play services error code */
    private void showErrorDialog(int errorCode) {
        // Create fragment and pass args to display correct dialog to user
        ErrorDialogFragment dialogFragment = new ErrorDialogFragment();
        // The error code goes in the fragment arguments so the dialog can be rebuilt from them
        // when the fragment is recreated.
        Bundle args = new Bundle();
        args.putInt(DIALOG_ERROR, errorCode);
        dialogFragment.setArguments(args);
        dialogFragment.show(getFragmentManager(), "ErrorDialog");
    }

    /* Fragment to display an error dialog for Google Play services */
    public static class ErrorDialogFragment extends DialogFragment {

        /**
         * Fragments are recreated through their public no-argument constructor, so state has to
         * come from the arguments, not from constructor parameters.
         */
        public ErrorDialogFragment() { }

        /**
         * Builds the standard Play services error dialog for the stored code.
         * REQUEST_RESOLVE_ERROR is passed so that any resolution it starts returns to the
         * activity's REQUEST_RESOLVE_ERROR branch.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Get error code passed in from the activity
            int errorCode = getArguments().getInt(DIALOG_ERROR);
            // Return Google Play services error dialog
            return GoogleApiAvailability.getInstance().getErrorDialog(getActivity(), errorCode,
                    REQUEST_RESOLVE_ERROR);
        }

    }

    /* Callback fired once the location settings are satisfied */
    public interface OnGoogleApiBuild {
        /**
         * Called from two places: the SUCCESS status in onResult, and RESULT_OK for
         * REQUEST_CHECK_SETTINGS in onActivityResult.
         */
        void onApiBuild();
    }
}
