/*
 * Robolectric tests of the course update run at launch. launch() runs the launch screen until it
 * starts the main activity, and every test, failures included, must reach that step. Tests seed
 * the stored admission year, database version and last-update date. They then inspect the server's
 * request log, rows read straight from the app's SQLite file, and the preferences the update
 * writes: the date, three service URLs and the update flag. They cover a first launch, a same-day
 * launch, an incremental launch, two failures and the update banner.
 */
package au.edu.dorbelia.uapply;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.view.View;

import admissions.AdmissionsServer;

import au.edu.dorbelia.uapply.util.DateUtility;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CourseUpdateTest {

    private AdmissionsServer mServer;
    private SharedPreferences mPrefs;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetApp();
        // Restarts or reloads the server on a fresh copy of its data.
        mServer = AppTestSupport.server();
        mPrefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Runs the launch screen until it hands on to Home */
    private Activity launch() throws Exception {
        Activity launch = Robolectric.buildActivity(LaunchScreenActivity.class).setup().get();
        // peek leaves the intent in place for the poll; getNextStartedActivity then takes it, and
        // the destination must be the main activity.
        AppTestSupport.waitFor(() -> shadowOf(launch).peekNextStartedActivity() != null);
        Intent next = shadowOf(launch).getNextStartedActivity();
        assertEquals(MainActivityMat.class.getName(), next.getComponent().getClassName());
        return launch;
    }

    /** A launch on a day after the given last update */
    private void setLastUpdated(String date) {
        // Stores the year and database version along with the date; the same-day test shows the
        // date alone then decides whether a request is made.
        mPrefs.edit().putInt("admission_year", 2020).putInt("db_version", 8)
                .putString("date_last_updated", date).commit();
    }

    private static String query(Activity activity, String sql) {
        // Opens the app's database file read-only, bypassing the app's own manager.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(
                activity.getDatabasePath("uapply20.sqlite").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        Cursor cursor = db.rawQuery(sql, null);
        StringBuilder rows = new StringBuilder();
        while (cursor.moveToNext()) {
            for (int i = 0; i < cursor.getColumnCount(); i++)
                rows.append(i == 0 ? "" : "|").append(cursor.getString(i));
            rows.append(";");
        }
        cursor.close();
        // The cursor and database are closed so the file is not left open for the app.
        db.close();
        return rows.toString();
    }

    @Test
    public void firstLaunchAppliesTheServiceChangesAndStoresDateAndUrls() throws Exception {
        Activity activity = launch();

        // With no stored date, exactly one request is made, carrying the app's default date and
        // the key placeholder.
        assertEquals(List.of("GET /api/courses?d=2019-04-03&k=YOUR_API_KEY"), mServer.getRequests());
        assertEquals("Bachelor of Computing Science;", query(activity, "SELECT name FROM pub_course WHERE code = '511002'"));
        // The joins confirm the course now sits on campus 601 of institution SCI. The following
        // checks cover the renamed campus, the offering fields and the added institution.
        assertEquals("Bachelor of Environmental Science|601|SCI;", query(activity,
                "SELECT p.name, c.campus_id, i.inst_id FROM pub_course p JOIN pub_campus c ON p.pub_campus_id = c.campus_id"
                        + " JOIN pub_inst i ON p.uni_id = i._id WHERE p.code = '561001'"));
        assertEquals("Southern Cross Lismore campus|SCI;", query(activity,
                "SELECT c.name, i.inst_id FROM pub_campus c JOIN pub_inst i ON c.inst_id = i._id WHERE c.campus_id = '601'"));
        assertEquals("Northcoast Coffs Harbour Marine campus;",
                query(activity, "SELECT name FROM pub_campus WHERE campus_id = '202'"));
        assertEquals("1|02/03/20|21/02/20;", query(activity, "SELECT selectable, commencement_date, closing_date_changes"
                + " FROM uas_course_offering WHERE offering_code = '5110031'"));
        assertEquals("14/02/20;", query(activity,
                "SELECT closing_date_changes FROM uas_course_offering WHERE offering_code = '5610011'"));
        assertEquals("Southern Cross Institute;", query(activity, "SELECT name FROM pub_inst WHERE inst_id = 'SCI'"));

        // Success stores today's date in yyyy-MM-dd form and the three service URLs from the
        // response.
        assertEquals(DateUtility.getTodayAsString(), mPrefs.getString("date_last_updated", ""));
        assertEquals("https://service.example/atar", mPrefs.getString("atar_url", ""));
        assertEquals("https://service.example/services", mPrefs.getString("pref_url", ""));
        assertEquals("https://service.example/offers", mPrefs.getString("offer_url", ""));
        // The flag is false while the served Android version matches the app's.
        assertFalse(mPrefs.getBoolean("update", true));
    }

    @Test
    public void secondLaunchTheSameDayMakesNoRequest() throws Exception {
        // With today stored, no request is made.
        setLastUpdated(DateUtility.getTodayAsString());
        launch();
        assertTrue(mServer.getRequests().isEmpty());
    }

    @Test
    public void laterLaunchAsksOnlyForChangesSinceTheStoredDate() throws Exception {
        setLastUpdated("2020-01-01");
        Activity activity = launch();

        // The stored date is sent as d, so only later changes come back.
        assertEquals(List.of("GET /api/courses?d=2020-01-01&k=YOUR_API_KEY"), mServer.getRequests());
        assertEquals("Southern Cross Institute;", query(activity, "SELECT name FROM pub_inst WHERE inst_id = 'SCI'"));
        // Changed before the stored date: not sent again
        assertEquals("Bachelor of Computer Science;", query(activity, "SELECT name FROM pub_course WHERE code = '511002'"));
        assertEquals(DateUtility.getTodayAsString(), mPrefs.getString("date_last_updated", ""));
    }

    @Test
    public void failedUpdateStillGoesHomeWithoutStoringTheDate() throws Exception {
        // The service answers an error status to a date it can't read
        setLastUpdated("2020-1-1");
        // The launch still goes home, one request is logged, and the unreadable date stays stored.
        launch();
        assertEquals(1, mServer.getRequests().size());
        assertEquals("2020-1-1", mPrefs.getString("date_last_updated", ""));

        // The service can't be reached
        AppTestSupport.stopServer();
        // An empty date with database version 0 seeds a first-install state; when the request
        // fails, no date is stored.
        setLastUpdated("");
        mPrefs.edit().putInt("db_version", 0).commit();
        launch();
        assertEquals("", mPrefs.getString("date_last_updated", ""));
    }

    @Test
    public void homeBannerFollowsTheAndroidVersion() throws Exception {
        // Edits the test's copy of the data, which the next server() call replaces.
        Path updates = AppTestSupport.dataFile("updates.json");
        String json = new String(Files.readAllBytes(updates), StandardCharsets.UTF_8);
        Files.write(updates, json.replace("\"androidVersion\": \"1.2.8\"", "\"androidVersion\": \"1.3.0\"")
                .getBytes(StandardCharsets.UTF_8));
        launch();
        // A newer served version sets the update flag.
        assertTrue(mPrefs.getBoolean("update", false));

        MainActivityMat main = Robolectric.buildActivity(MainActivityMat.class).setup().get();
        // Idles so the main activity has applied the flag before the banner is read.
        AppTestSupport.idleFor(500);
        View banner = main.findViewById(R.id.update_container);
        assertEquals(View.VISIBLE, banner.getVisibility());

        main.findViewById(R.id.update_button).performClick();
        // The update button opens an ACTION_VIEW intent and clears the flag.
        assertEquals(Intent.ACTION_VIEW, shadowOf(main).getNextStartedActivity().getAction());
        assertFalse(mPrefs.getBoolean("update", true));
    }
}
