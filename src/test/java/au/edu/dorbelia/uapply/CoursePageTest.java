/*
 * Robolectric tests of the course web page and the favourites list, run against the local
 * admissions server, which setUp restarts or reloads on fresh data. openPage builds the page
 * activity from an intent with url, dir, key and fav extras. It then polls until the WebView has
 * loaded either HTML data or a plain URL. The tests cover the fetched HTML and the fallback to
 * loading an address for an unknown page. They also cover the options menu that sets and clears a
 * favourite in the database, and the favourites section's count, tap intent and swipe removal.
 */
package au.edu.dorbelia.uapply;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import au.edu.dorbelia.uapply.db.AppDataManager;
import au.edu.dorbelia.uapply.model.dao.PubCourse;
import au.edu.dorbelia.uapply.ui.view.CourseWebViewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class CoursePageTest {

    private AppDataManager mData;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetApp();
        // Fresh data each time, so favourites or changes from an earlier test do not carry over.
        AppTestSupport.server();
        // Taken after resetApp, so this is a new data manager for this test's application.
        mData = AppDataManager.get(RuntimeEnvironment.getApplication());
    }

    /**
     * Scans every public course for the code. It throws an AssertionError carrying the code when
     * none matches, so the failure names the missing course.
     */
    private PubCourse course(String code) {
        for (PubCourse course : mData.queryPubCourses()) {
            if (course.getCode().equals(code))
                return course;
        }
        throw new AssertionError(code);
    }

    private static CourseWebViewActivity openPage(String url, boolean direct, String key, boolean fav)
            throws Exception {
        Intent intent = new Intent().putExtra("url", url).putExtra("dir", direct).putExtra("key", key)
                .putExtra("fav", fav);
        CourseWebViewActivity page = Robolectric.buildActivity(CourseWebViewActivity.class, intent).setup().get();
        WebView web = (WebView) page.findViewById(R.id.course_webview);
        // Waits, up to waitFor's 20-second limit, for either loadDataWithBaseURL or loadUrl to
        // have been used.
        AppTestSupport.waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null || shadowOf(web).getLastLoadedUrl() != null);
        return page;
    }

    @Test
    public void coursePageIsFetchedWithItsExtraInfoHidden() throws Exception {
        WebView web = (WebView) openPage("dbu/nursing", false, null, false).findViewById(R.id.course_webview);
        // The data passed to loadDataWithBaseURL, so the page was fetched and handed over as HTML.
        String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("<h1>Bachelor of Nursing</h1>"));
        // Whole, although it holds '%' and '#'
        assertTrue(html.contains("with 100% of students placed (see #placements).</p>"));
        // The extra-info block is present but hidden by an inline style.
        assertTrue(html.contains("<div id=\"extra-info\" style=\"display:none\">"));

        // A direct (dir = true) page also arrives as HTML.
        web = (WebView) openPage("wsc/business", true, null, false).findViewById(R.id.course_webview);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<h1>Bachelor of Business</h1>"));

        // An unknown page: the URL itself is loaded
        web = (WebView) openPage("dbu/astrology", false, null, false).findViewById(R.id.course_webview);
        // The relative path is expanded into a full .shtml address under the undergraduate courses
        // path.
        assertEquals("https://www.dorbelia.edu.au/undergraduate/courses/dbu/astrology.shtml",
                shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void pageMenuSetsAndClearsTheFavourite() throws Exception {
        // The course's row id goes in as the key, so the menu acts on that course.
        String id = course("511003").getId().toString();
        CourseWebViewActivity page = openPage("dbu/nursing", false, id, false);
        Menu menu = shadowOf(page).getOptionsMenu();
        // The set item is offered while the course is not yet a favourite.
        assertTrue(menu.findItem(R.id.action_set_fav) != null);
        page.onOptionsItemSelected(menu.findItem(R.id.action_set_fav));
        assertTrue(course("511003").isFavourite());

        // A RoboMenuItem carrying the clear id is enough to drive the handler.
        page.onOptionsItemSelected(new RoboMenuItem(R.id.action_clear_fav));
        assertEquals(false, course("511003").isFavourite());

        // Opened from search: no favourite menu
        CourseWebViewActivity fromSearch = openPage("dbu/nursing", false, "search", false);
        // With the key "search", the menu has no set-favourite item.
        assertEquals(null, shadowOf(fromSearch).getOptionsMenu().findItem(R.id.action_set_fav));
    }

    @Test
    public void favouritesListCountSwipeRemoveEmptyViewAndTap() throws Exception {
        // Sets the flag to 1 for two courses directly in the database before the main activity
        // opens.
        mData.qrySetFavourite(course("511003").getId().toString(), 1);
        mData.qrySetFavourite(course("WSC101").getId().toString(), 1);
        MainActivityMat main = Robolectric.buildActivity(MainActivityMat.class).setup().get();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_favourites, 0);
        AppTestSupport.idleFor(500);
        TextView title = (TextView) main.findViewById(R.id.fav_title_view);
        // Two favourites show as "2 courses".
        assertEquals("2 courses", title.getText().toString());

        ListView list = (ListView) main.findViewById(R.id.fav_list_view);
        // Tapping the second row opens its page with dir = true.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals("wsc/marine-science", page.getStringExtra("url"));
        assertTrue(page.getBooleanExtra("dir", false));

        CourseListTest.swipeAndTapMenu(list, 0);
        // After one swipe removal the title uses the singular "1 course".
        assertEquals("1 course", title.getText().toString());
        assertEquals(1, mData.qryFavouriteCourses().size());
        CourseListTest.swipeAndTapMenu(list, 0);
        assertEquals(0, mData.qryFavouriteCourses().size());
        // Removing the last favourite shows the empty view.
        assertEquals(View.VISIBLE, main.findViewById(R.id.empty_view).getVisibility());
    }
}
