/*
 * Drives the course search screen under Robolectric. Each test starts from a reset app and opens
 * SearchActivity with an ACTION_SEARCH intent that carries the query. The `search` helper returns
 * only once the result count view is visible, and results are read only after that point. The
 * tests then check the count title, the favourite swipe in the results, or the manifest entries
 * that route the Courses toolbar search to SearchActivity.
 */
package au.edu.dorbelia.uapply;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import au.edu.dorbelia.uapply.db.AppDataManager;
import au.edu.dorbelia.uapply.ui.view.SearchActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @Before
    public void setUp() throws Exception {
        // Runs before each test so every search starts from the same app state; the favourite test
        // reads `qryFavouriteCourses().get(0)`, which assumes no favourite is left over from
        // another test.
        AppTestSupport.resetApp();
    }

    private static SearchActivity search(String query) throws Exception {
        Intent intent = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query);
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        // The count view becoming visible is taken as the end of the search; the short idle after
        // it lets queued main-thread work run before the caller reads the title or the list.
        AppTestSupport.waitFor(() -> search.findViewById(R.id.search_count_view).getVisibility() == View.VISIBLE);
        AppTestSupport.idleFor(100);
        return search;
    }

    private static String title(SearchActivity search) {
        return ((TextView) search.findViewById(R.id.search_count_view)).getText().toString();
    }

    /**
     * The platform's SearchManager (which the host does not run) finds the Courses toolbar's
     * searchable through these entries: the default searchable of the main screen, the activity
     * that takes the SEARCH action, and its searchable configuration.
     */
    @Test
    public void coursesToolbarSearchReachesTheSearchActivityThroughItsSearchableSetup() throws Exception {
        // The search action is checked in the toolbar only after the Courses drawer item has been
        // selected and the looper has idled for 500 ms.
        MainActivityMat main = Robolectric.buildActivity(MainActivityMat.class).setup().get();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_courses, 0);
        AppTestSupport.idleFor(500);
        assertTrue(((Toolbar) main.findViewById(R.id.main_toolbar)).getMenu().findItem(R.id.action_search)
                .getActionView() instanceof SearchView);

        PackageManager pm = main.getPackageManager();
        // `default_searchable` is read from the meta-data of MainActivityMat's manifest entry, so
        // a missing entry would fail here with a null `searchable`.
        String searchable = pm.getActivityInfo(new ComponentName(main, MainActivityMat.class),
                PackageManager.GET_META_DATA).metaData.getString("android.app.default_searchable");
        // A value written relative to the package starts with a dot and is prefixed with the
        // package name: ".ui.view.SearchActivity" becomes
        // "au.edu.dorbelia.uapply.ui.view.SearchActivity" before the class names are compared.
        assertEquals(SearchActivity.class.getName(), new ComponentName(main, searchable.startsWith(".")
                ? main.getPackageName() + searchable : searchable).getClassName());

        // Limiting the SEARCH query to the app's own package keeps other handlers out, so the
        // first match must be SearchActivity.
        List<ResolveInfo> handlers = pm.queryIntentActivities(new Intent(Intent.ACTION_SEARCH)
                .setPackage(main.getPackageName()), PackageManager.GET_META_DATA);
        assertEquals(SearchActivity.class.getName(), handlers.get(0).activityInfo.name);
        XmlResourceParser config = handlers.get(0).activityInfo.loadXmlMetaData(pm, "android.app.searchable");
        // The parser starts before the document, so `next()` is called until the first START_TAG
        // is reached.
        while (config.next() != XmlResourceParser.START_TAG) {
            // skip to the root element
        }
        assertEquals("searchable", config.getName());
    }

    @Test
    public void searchMatchesTitleCodeOrKeywordsWhateverTheCase() throws Exception {
        // "NURSING" and "Painting" still match, and the title shows the query lower-cased. "52100"
        // matches three courses. With no match the title reads "No courses" rather than "0
        // courses", and one match uses the singular "course".
        assertEquals("1 course matching 'nursing'", title(search("NURSING")));
        assertEquals("3 courses matching '52100'", title(search("52100")));
        assertEquals("1 course matching 'painting'", title(search("Painting")));
        assertEquals("No courses matching 'astrology'", title(search("astrology")));
    }

    @Test
    public void swipeInSearchResultsFavouritesTheCourse() throws Exception {
        SearchActivity search = search("commerce");
        ListView list = (ListView) search.findViewById(R.id.search_result_listview);
        // Swiping row 0 and tapping its menu favourites the first result, so the assertion relies
        // on the Commerce course being both the first result and the only favourite.
        CourseListTest.swipeAndTapMenu(list, 0);
        assertEquals("Bachelor of Commerce", AppDataManager.get(search).qryFavouriteCourses().get(0).getTitle());
    }
}
