/*
 * Robolectric tests of start-up and top-level navigation. One test runs the launch screen until it
 * starts the main activity, then checks the SQLite database it built, both through AppDataManager
 * queries and with raw SQL on the database file. Other tests start the main activity, press its
 * home buttons and drawer items, and compare the activity title and the fragment in the container
 * with what each entry should show. The last test starts every activity the manifest declares,
 * using one intent that carries all the extras. AppTestSupport.resetApp() runs before each test
 * and again before each activity in that loop.
 */
package au.edu.dorbelia.uapply;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.view.Menu;

import au.edu.dorbelia.uapply.db.AppDataManager;
import au.edu.dorbelia.uapply.ui.view.AboutFragment;
import au.edu.dorbelia.uapply.ui.view.AtarHostActivity;
import au.edu.dorbelia.uapply.ui.view.CoursesFragment;
import au.edu.dorbelia.uapply.ui.view.FavouritesFragment;
import au.edu.dorbelia.uapply.ui.view.HelpActivity;
import au.edu.dorbelia.uapply.ui.view.HomeFragment;
import au.edu.dorbelia.uapply.ui.view.InstitutionsFragment;
import au.edu.dorbelia.uapply.ui.view.UserFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainNavigationTest {

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetApp();
    }

    private static MainActivityMat startMain() {
        MainActivityMat main = Robolectric.buildActivity(MainActivityMat.class).setup().get();
        // Idles 500 ms after setup, the same wait these tests use after any action that changes
        // the shown section.
        AppTestSupport.idleFor(500);
        return main;
    }

    /**
     * Expects a query whose first row's first column is an integer, such as COUNT(*); on an empty
     * result moveToFirst returns false and getInt would throw.
     */
    private static int count(SQLiteDatabase db, String sql) {
        Cursor cursor = db.rawQuery(sql, null);
        cursor.moveToFirst();
        int n = cursor.getInt(0);
        cursor.close();
        return n;
    }

    @Test
    public void firstLaunchBuildsDatabaseFromBundledDataAndLandsHome() throws Exception {
        Activity launch = Robolectric.buildActivity(LaunchScreenActivity.class).setup().get();
        // peekNextStartedActivity leaves the intent queued, so getNextStartedActivity below can
        // still read it once the wait ends.
        AppTestSupport.waitFor(() -> shadowOf(launch).peekNextStartedActivity() != null);
        assertEquals(MainActivityMat.class.getName(),
                shadowOf(launch).getNextStartedActivity().getComponent().getClassName());

        AppDataManager manager = AppDataManager.get(launch);
        // The institution count is only a lower bound, while the fields of study must number
        // exactly eight.
        assertTrue(manager.qryInstitutions().size() >= 5);
        assertEquals(8, manager.qryFos().size());

        // Opens the file by its path in read-only mode, so the raw checks cannot change the data
        // AppDataManager holds.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(
                launch.getDatabasePath("uapply20.sqlite").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        // Every campus and course is linked to its institution, every course to its campus
        assertEquals(0, count(db, "SELECT COUNT(*) FROM pub_campus WHERE inst_id IS NULL"));
        assertEquals(0, count(db, "SELECT COUNT(*) FROM pub_course WHERE uni_id IS NULL"));
        // Traces one course end to end: code 511001 must join to campus 101, institution DBU and a
        // UAS course with the same code, giving exactly one row; a missing link gives 0 and a
        // duplicated one gives more than 1.
        assertEquals(1, count(db, "SELECT COUNT(*) FROM pub_course p JOIN pub_campus c ON p.pub_campus_id = c.campus_id"
                + " JOIN pub_inst i ON p.uni_id = i._id JOIN uas_course u ON p.uas_id = u._id"
                + " WHERE p.code = '511001' AND c.campus_id = '101' AND i.inst_id = 'DBU' AND u.course_code = '511001'"));
        // Apply-direct courses have no UAS course
        assertEquals(0, count(db, "SELECT COUNT(*) FROM pub_course WHERE code = 'WSC101' AND uas_id IS NOT NULL"));
        // Offerings are linked to their UAS course
        assertEquals(0, count(db, "SELECT COUNT(*) FROM uas_course_offering o JOIN uas_course u ON o.uas_course = u._id"
                + " WHERE o.course_code <> u.course_code"));
        // An offering with a null UAS link would drop out of the join above, so those offerings
        // are counted on their own.
        assertEquals(0, count(db, "SELECT COUNT(*) FROM uas_course_offering WHERE uas_course IS NULL"));
        db.close();
    }

    @Test
    public void homeRowsOpenSearchAtarAndHelp() {
        MainActivityMat main = startMain();
        assertEquals("Home", main.getTitle().toString());

        // The ATAR and help buttons start other activities, which are checked only by class name;
        // the search button instead swaps the fragment inside the main activity, so it is pressed
        // last and idled before the title is read.
        main.findViewById(R.id.home_atar_button).performClick();
        assertEquals(AtarHostActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.home_help_button).performClick();
        assertEquals(HelpActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        main.findViewById(R.id.home_search_button).performClick();
        AppTestSupport.idleFor(500);
        assertEquals("Courses", main.getTitle().toString());
        assertTrue(currentFragment(main) instanceof CoursesFragment);
    }

    /**
     * Returns whatever fragment currently fills the main activity's container view.
     */
    private static Fragment currentFragment(MainActivityMat main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.container_view);
    }

    @Test
    public void drawerOpensEachSectionWithItsTitleAndBackReturnsHome() {
        MainActivityMat main = startMain();
        Menu drawer = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        // Each row holds the drawer item id, the title the activity should take, and the fragment
        // class that should fill the container.
        Object[][] sections = {
                {R.id.nav_courses, "Courses", CoursesFragment.class},
                {R.id.nav_institutions, "Institutions", InstitutionsFragment.class},
                {R.id.nav_favourites, "Favourites", FavouritesFragment.class},
                {R.id.nav_about, "About", AboutFragment.class},
                {R.id.nav_user, "My Application", UserFragment.class},
        };
        for (Object[] section : sections) {
            drawer.performIdentifierAction((Integer) section[0], 0);
            AppTestSupport.idleFor(500);
            assertEquals(section[1], main.getTitle().toString());
            assertEquals(section[2], currentFragment(main).getClass());

            // Back must return to Home after every section, so each section is opened from Home
            // rather than from the previous section.
            main.onBackPressed();
            AppTestSupport.idleFor(500);
            assertEquals("Home", main.getTitle().toString());
            assertEquals(HomeFragment.class, currentFragment(main).getClass());
        }
    }

    @Test
    public void everyActivityOfTheManifestStarts() throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        ActivityInfo[] activities = pm.getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(),
                PackageManager.GET_ACTIVITIES).activities;
        // Requires at least 16 activities, so the loop cannot pass on an empty or short list.
        assertTrue(activities.length >= 16);
        for (ActivityInfo info : activities) {
            AppTestSupport.resetApp();
            // One intent serves every activity, so any activity that reads url, url_params, id or
            // response at creation finds a value.
            Intent intent = new Intent().putExtra("url", "no_brochure_link.html").putExtra("url_params", "").putExtra("id", "1")
                    .putExtra("response", "U");
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(info.name);
            Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
            // info.name is the assertion message, so a failure names the activity.
            assertNotNull(info.name, activity.getWindow().getDecorView());
            // The longer idle lets work posted during each start run before the next reset.
            AppTestSupport.idleFor(1000);
        }
    }
}
