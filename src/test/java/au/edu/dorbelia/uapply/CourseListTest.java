/*
 * Robolectric tests of the main activity's Courses section. Each test opens it through the drawer
 * and waits for the progress bar to go. One test swipes a row to toggle its favourite and taps it
 * to check the course-page intent. Another opens Refine and checks the summaries of its
 * preferences. The last writes filter sets straight into the default SharedPreferences, then
 * pauses and resumes the activity and reads the course count it shows. swipeAndTapMenu is static
 * and package-visible so CoursePageTest reuses it on the favourites list.
 */
package au.edu.dorbelia.uapply;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.MultiSelectListPreference;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import au.edu.dorbelia.uapply.db.AppDataManager;
import au.edu.dorbelia.uapply.ui.view.CourseWebViewActivity;
import au.edu.dorbelia.uapply.ui.view.FilterPreferencesActivity;

import com.baoyz.swipemenulistview.SwipeMenuListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class CourseListTest {

    /**
     * The controller is kept so countAfterReturn can pause and resume the same activity.
     */
    private ActivityController<MainActivityMat> mController;
    private MainActivityMat mMain;
    private SharedPreferences mPrefs;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetApp();
        // setup() drives the activity through create, start and resume.
        mController = Robolectric.buildActivity(MainActivityMat.class).setup();
        mMain = mController.get();
        mPrefs = PreferenceManager.getDefaultSharedPreferences(mMain);
        ((NavigationView) mMain.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_courses, 0);
        // Idles, then polls until the progress container is gone, so the list is filled before any
        // assertion.
        AppTestSupport.waitForCourses(mMain);
    }

    /** Applies the stored filters as the app does on return from Refine */
    private String countAfterReturn() throws Exception {
        // Pausing and resuming makes the section reapply the filters written by the test. The
        // count text is read only after the list reloads.
        mController.pause().resume();
        AppTestSupport.waitForCourses(mMain);
        return ((TextView) mMain.findViewById(R.id.course_nbr_view)).getText().toString();
    }

    private SwipeMenuListView list() {
        return (SwipeMenuListView) mMain.findViewById(R.id.pubCourseListView);
    }

    /** Swipes the row to the left and taps the first item of its menu */
    static void swipeAndTapMenu(ListView list, int position) {
        // getChildAt takes an index among visible children, so the first visible position is
        // subtracted. For example, position 3 with position 2 at the top gives child 1. Only rows
        // on screen can be swiped.
        ViewGroup row = (ViewGroup) list.getChildAt(position - list.getFirstVisiblePosition());
        // The touch starts at the row's vertical middle, 20 px in from the list's right edge.
        float y = row.getTop() + row.getHeight() / 2f;
        float x = list.getWidth() - 20;
        long t = SystemClock.uptimeMillis();
        // Down, a 150 px move to the left at 10 ms, and up at 20 ms: a leftward drag that opens
        // the row's swipe menu.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x - 150, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x - 150, y, 0));
        // The menu is taken to be the row's second child; the visibility check confirms the swipe
        // opened it before its first item is tapped.
        ViewGroup menu = (ViewGroup) row.getChildAt(1);
        assertEquals(View.VISIBLE, menu.getVisibility());
        menu.getChildAt(0).performClick();
        // Lets the menu click's posted work run.
        AppTestSupport.idleFor(100);
    }

    private static Set<String> set(String... values) {
        return new HashSet<>(Arrays.asList(values));
    }

    @Test
    public void swipeFavouritesAndTapOpensTheCoursePage() throws Exception {
        // With no filters stored, the list shows 13 courses.
        assertEquals("13 courses", ((TextView) mMain.findViewById(R.id.course_nbr_view)).getText().toString());
        SwipeMenuListView list = list();
        // Row 1's view type goes from 0 to 1 as it becomes a favourite and back to 0 when cleared.
        // The database's favourite count follows each step.
        assertEquals(0, list.getAdapter().getItemViewType(1));

        swipeAndTapMenu(list, 1);
        assertEquals(1, list.getAdapter().getItemViewType(1));
        assertEquals(1, AppDataManager.get(mMain).qryFavouriteCourses().size());

        swipeAndTapMenu(list, 1);
        assertEquals(0, list.getAdapter().getItemViewType(1));
        assertEquals(0, AppDataManager.get(mMain).qryFavouriteCourses().size());

        // A third tap sets the favourite again, so the page opened next gets fav = true.
        swipeAndTapMenu(list, 1);
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent page = shadowOf(mMain).getNextStartedActivity();
        assertEquals(CourseWebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("dbu/computer-science", page.getStringExtra("url"));
        assertTrue(page.getBooleanExtra("fav", false));
        // Reading dir with a default of true proves the extra was set to false.
        assertEquals(false, page.getBooleanExtra("dir", true));
    }

    @Test
    public void refineSummariesFollowTheChoices() throws Exception {
        // One field of study is chosen and radius is an empty string.
        mPrefs.edit().putStringSet("pref_foe_key", set("2")).putString("radius", "").commit();
        mMain.findViewById(R.id.fab).performClick();
        FilterPreferencesActivity refine = Robolectric.buildActivity(FilterPreferencesActivity.class,
                shadowOf(mMain).getNextStartedActivity()).setup().get();

        // Summaries count the chosen items. "Any" shows for an empty choice and "None set" for an
        // empty or unset text value.
        assertEquals("1 selection", refine.findPreference("pref_foe_key").getSummary());
        assertEquals("Any", refine.findPreference("pref_inst_key").getSummary());
        assertEquals("None set", refine.findPreference("radius").getSummary());
        assertEquals("None set", refine.findPreference("pref_preferred_loc").getSummary());

        ((MultiSelectListPreference) refine.findPreference("pref_start_key")).setValues(set("Feb", "Jul"));
        assertEquals("2 selections", refine.findPreference("pref_start_key").getSummary());
        ((MultiSelectListPreference) refine.findPreference("pref_mode_key"))
                .setValues(set("Full-time", "Part-time", "External"));
        // Choosing all three modes reads "Any", the same as choosing none.
        assertEquals("Any", refine.findPreference("pref_mode_key").getSummary());
        ((android.preference.EditTextPreference) refine.findPreference("radius")).setText("10");
        // A radius is shown with "km" appended.
        assertEquals("10 km", refine.findPreference("radius").getSummary());
    }

    @Test
    public void eachFilterNarrowsTheList() throws Exception {
        mPrefs.edit().putStringSet("pref_foe_key", set("2")).commit();
        assertEquals("2 courses", countAfterReturn());

        // The institution filter stores the institution's row id, not its code, so the id is
        // looked up by code first.
        String dorbelia = null;
        for (au.edu.dorbelia.uapply.model.dao.PubInst inst : AppDataManager.get(mMain).qryInstitutions()) {
            if (inst.getInstCode().equals("DBU"))
                dorbelia = inst.getId().toString();
        }
        mPrefs.edit().remove("pref_foe_key").putStringSet("pref_inst_key", set(dorbelia)).commit();
        // Each filter is removed before the next is set, so every count reflects one filter alone.
        assertEquals("4 courses", countAfterReturn());

        mPrefs.edit().remove("pref_inst_key").putStringSet("pref_mode_key", set("External")).commit();
        assertEquals("4 courses", countAfterReturn());
        mPrefs.edit().putStringSet("pref_mode_key", set("Full-time", "Part-time", "External")).commit();
        // All three modes together leave all 13 courses, as with no mode filter.
        assertEquals("13 courses", countAfterReturn());

        // A start date keeps the courses that start any time too
        mPrefs.edit().remove("pref_mode_key").putStringSet("pref_start_key", set("Jul")).commit();
        // July alone leaves 7 of 13.
        assertEquals("7 courses", countAfterReturn());

        // Filters combine. November with field 8 leaves one course; adding Full-time keeps it;
        // External with field 10 also leaves one. The count text keeps "courses" for a single
        // course.
        mPrefs.edit().putStringSet("pref_start_key", set("Nov")).putStringSet("pref_foe_key", set("8")).commit();
        assertEquals("1 courses", countAfterReturn());
        mPrefs.edit().putStringSet("pref_mode_key", set("Full-time")).commit();
        assertEquals("1 courses", countAfterReturn());
        mPrefs.edit().putStringSet("pref_mode_key", set("External")).putStringSet("pref_foe_key", set("10")).commit();
        assertEquals("1 courses", countAfterReturn());
    }
}
