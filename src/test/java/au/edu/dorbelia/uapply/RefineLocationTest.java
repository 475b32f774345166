/*
 * Robolectric tests of the location and cutoff filters on the Refine screen, and of their effect
 * on the course list. setUp disables both the GPS and network providers on the shadow
 * LocationManager, so a test has only the provider it turns on. Each test opens the courses
 * section and starts FilterPreferencesActivity from the intent the FAB queues. It then sets
 * preferences through their dialogs or directly, and pauses and resumes the main activity before
 * it reads the course count again. Results are checked in the default SharedPreferences, in
 * preference summaries, in toasts and in the course count text.
 */
package au.edu.dorbelia.uapply;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.preference.CheckBoxPreference;
import android.preference.DialogPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import au.edu.dorbelia.uapply.ui.custom.preference.AutoCompleteViewPreference;
import au.edu.dorbelia.uapply.ui.view.FilterPreferencesActivity;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.places.AutocompletePrediction;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class RefineLocationTest {

    /**
     * The controller is kept so tests can pause and resume the main activity after changing a
     * filter.
     */
    private ActivityController<MainActivityMat> mController;
    private MainActivityMat mMain;
    private SharedPreferences mPrefs;
    private LocationManager mLocationManager;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetApp();
        mPrefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        mLocationManager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        // With both providers off, current location has no source unless a test enables one.
        shadowOf(mLocationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(mLocationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
    }

    private void openCourses() throws Exception {
        mController = Robolectric.buildActivity(MainActivityMat.class).setup();
        mMain = mController.get();
        ((NavigationView) mMain.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_courses, 0);
        // waitForCourses is used again after each filter change, before the count is read.
        AppTestSupport.waitForCourses(mMain);
    }

    private String count() {
        return ((TextView) mMain.findViewById(R.id.course_nbr_view)).getText().toString();
    }

    private FilterPreferencesActivity openRefine() {
        mMain.findViewById(R.id.fab).performClick();
        // The Refine activity is built from the intent the FAB queued, so it runs alongside mMain,
        // which stays in place.
        return Robolectric.buildActivity(FilterPreferencesActivity.class,
                shadowOf(mMain).getNextStartedActivity()).setup().get();
    }

    /** Taps the preference in the Refine list */
    private static void tap(FilterPreferencesActivity refine, String key) {
        // Preferences are not views, so the tap goes to the list row whose adapter item is the
        // same object as the preference.
        Preference preference = refine.findPreference(key);
        ListView list = refine.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == preference) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                AppTestSupport.idleFor(100);
                return;
            }
        }
        throw new AssertionError("No preference " + key);
    }

    /** Types in the address box and picks the first suggestion, or none */
    private static AlertDialog chooseAddress(FilterPreferencesActivity refine, String typed, boolean pick)
            throws Exception {
        tap(refine, "pref_preferred_loc");
        // Tapping opens the preference's dialog, which is then fetched from the DialogPreference
        // itself.
        AlertDialog dialog = (AlertDialog) ((DialogPreference) refine.findPreference("pref_preferred_loc")).getDialog();
        AutoCompleteTextView address = (AutoCompleteTextView) dialog.findViewById(R.id.autocomplete_address);
        address.setText(typed);
        if (pick) {
            // Suggestions arrive after the text is set, so the code waits for the adapter to hold
            // one.
            AppTestSupport.waitFor(() -> address.getAdapter().getCount() > 0);
            // A tap on the first suggestion of the drop-down
            CharSequence suggestion = ((AutocompletePrediction) address.getAdapter().getItem(0)).getFullText(null);
            // The item listener is called directly with position 0 and null views, and the
            // suggestion's full text is then put in the box, as a real tap would leave it.
            address.getOnItemClickListener().onItemClick(null, null, 0, 0);
            address.setText(suggestion);
            AppTestSupport.idleFor(100);
        }
        // OK is pressed whether or not a suggestion was picked, so the caller can check whether
        // the dialog stayed open.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.idleFor(100);
        return dialog;
    }

    @Test
    public void preferredAddressAndRadiusKeepTheCampusesWithinIt() throws Exception {
        openCourses();
        FilterPreferencesActivity refine = openRefine();
        AlertDialog dialog = chooseAddress(refine, "Parramatta", true);
        assertFalse(dialog.isShowing());
        assertTrue(mPrefs.getString("pref_preferred_loc", "").startsWith("Parramatta Station"));
        // The latitude is stored as a float and checked to within 0.0001.
        assertEquals(-33.8170f, mPrefs.getFloat("pref_loc_lat", 0), 0.0001f);
        assertEquals("Location set", refine.findPreference("pref_preferred_loc").getSummary());

        ((EditTextPreference) refine.findPreference("radius")).setText("5");
        // The pause and resume make the main activity read the filters again before the count is
        // checked.
        mController.pause().resume();
        AppTestSupport.waitForCourses(mMain);
        assertEquals("2 courses", count());
        ListView list = (ListView) mMain.findViewById(R.id.pubCourseListView);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.dist_label).getVisibility());
        // The label shows a value under 1 with two decimals and km, so the first campus is within
        // a kilometre of the chosen place.
        assertTrue(((TextView) row.findViewById(R.id.dist_label)).getText().toString().matches("0\\.\\d\\d km"));

        // Nothing within 1 km of the beach
        chooseAddress(refine, "Bondi", true);
        ((EditTextPreference) refine.findPreference("radius")).setText("1");
        mController.pause().resume();
        AppTestSupport.waitForCourses(mMain);
        assertEquals("0 courses", count());
    }

    @Test
    public void addressNotChosenFromTheListIsNotSavedAndAnEmptyOneClearsIt() throws Exception {
        // An address is stored beforehand so the test can show that it is kept.
        mPrefs.edit().putString("pref_preferred_loc", "Penrith Plaza, 569 High St").commit();
        openCourses();
        FilterPreferencesActivity refine = openRefine();

        AlertDialog dialog = chooseAddress(refine, "Somewhere else", false);
        // With no suggestion picked, OK leaves the dialog open and the stored address unchanged.
        assertTrue(dialog.isShowing());
        assertEquals("Penrith Plaza, 569 High St", mPrefs.getString("pref_preferred_loc", ""));
        dialog.dismiss();
        AppTestSupport.idleFor(100);
        // The closed dialog lets its Places client go
        Field client = AutoCompleteViewPreference.class.getDeclaredField("mGoogleApiClient");
        client.setAccessible(true);
        assertFalse(((GoogleApiClient) client.get(refine.findPreference("pref_preferred_loc"))).isConnected());

        // A place chosen before, and the box emptied: the place is not saved again
        chooseAddress(refine, "Parramatta", true);
        // An empty box and OK close the dialog and store an empty string.
        dialog = chooseAddress(refine, "", false);
        assertFalse(dialog.isShowing());
        // The default "x" keeps a missing key from passing as an empty one.
        assertEquals("", mPrefs.getString("pref_preferred_loc", "x"));
        assertEquals("None set", refine.findPreference("pref_preferred_loc").getSummary());
    }

    @Test
    public void currentLocationKeepsTheCampusesNearIt() throws Exception {
        // Only GPS is enabled, and current location with a 5 km radius is stored before the
        // courses open.
        shadowOf(mLocationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        mPrefs.edit().putBoolean("curr_loc", true).putString("radius", "5").commit();
        openCourses();

        Location penrith = new Location(LocationManager.GPS_PROVIDER);
        penrith.setLatitude(-33.7510);
        penrith.setLongitude(150.6942);
        penrith.setTime(System.currentTimeMillis());
        // A GPS location with the current time is pushed through the shadow, and the count is read
        // with no pause and resume.
        shadowOf(mLocationManager).simulateLocation(penrith);
        AppTestSupport.waitForCourses(mMain);
        assertEquals("2 courses", count());
    }

    @Test
    public void noLocationProviderUntiksCurrentLocation() throws Exception {
        openCourses();
        FilterPreferencesActivity refine = openRefine();
        // Both providers are off from setUp, so ticking current location shows the toast and
        // leaves the box unticked.
        tap(refine, "curr_loc");
        AppTestSupport.idleFor(300);
        assertEquals("Unable to access location services", ShadowToast.getTextOfLatestToast());
        assertFalse(((CheckBoxPreference) refine.findPreference("curr_loc")).isChecked());
    }

    @Test
    public void cutoffRangeIsCheckedBeforeItIsStored() throws Exception {
        openCourses();
        FilterPreferencesActivity refine = openRefine();
        String[][] cases = {
                // min, max, stored min, stored max, dialog stays open
                {"60", "90", "60.0", "90.0", "false"},
                {"20", "90", "60.0", "90.0", "true"},
                {"60", "100", "60.0", "90.0", "true"},
                {"95", "80", "60.0", "90.0", "true"},
                {"", "", "0.0", "0.0", "false"},
        };
        for (String[] c : cases) {
            tap(refine, "pref_cutoff");
            AlertDialog dialog = (AlertDialog) ((DialogPreference) refine.findPreference("pref_cutoff")).getDialog();
            EditText min = (EditText) dialog.findViewById(R.id.pref_cutoff_min);
            EditText max = (EditText) dialog.findViewById(R.id.pref_cutoff_max);
            min.setText(c[0]);
            max.setText(c[1]);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            AppTestSupport.idleFor(100);
            assertEquals(c[2], String.valueOf(mPrefs.getFloat("pref_min_cutoff", 0)));
            assertEquals(c[3], String.valueOf(mPrefs.getFloat("pref_max_cutoff", 0)));
            // String.valueOf on the float gives text such as "60.0", which is why the expected
            // values are written that way.
            assertEquals(Boolean.parseBoolean(c[4]), dialog.isShowing());
            // A refused range leaves the dialog open with an error on at least one field, and the
            // dialog is dismissed so the next case opens a fresh one.
            if (dialog.isShowing()) {
                assertTrue(min.getError() != null || max.getError() != null);
                dialog.dismiss();
                AppTestSupport.idleFor(100);
            }
        }
    }
}
