/*
 * Robolectric tests of the institutions screen and of the two map activities it can start. Each
 * test starts the main activity, opens the institutions section from the navigation drawer, and
 * then reads either the list rows or the markers on a map activity built from the intent the
 * screen queued. Each marker becomes a "title|snippet|hue" string, so whole marker sets compare
 * with plain list equality. In this data the participating institution in row 0 gets hue 50 and
 * the apply-direct one in row 4 gets hue 211.
 */
package au.edu.dorbelia.uapply;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import au.edu.dorbelia.uapply.ui.view.CampusLocationActivity;
import au.edu.dorbelia.uapply.ui.view.InstLocationActivity;

import com.google.android.gms.maps.model.MarkerOptions;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InstitutionMapTest {

    private MainActivityMat mMain;
    private ListView mList;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetApp();
        mMain = Robolectric.buildActivity(MainActivityMat.class).setup().get();
        ((NavigationView) mMain.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_institutions, 0);
        AppTestSupport.idleFor(500);
        mList = (ListView) mMain.findViewById(R.id.instListView);
    }

    private View row(int position) {
        // Builds a fresh row from the adapter with no convertView, so reading a row does not
        // depend on the ListView having laid it out.
        return mList.getAdapter().getView(position, null, mList);
    }

    /** The markers the map shows, as "title|snippet|hue" */
    private static List<String> markers(FragmentActivity activity) {
        // Treats the map fragment's first child view as a group with one child per marker, each
        // child tagged with the MarkerOptions it was made from.
        ViewGroup rows = (ViewGroup) ((ViewGroup) activity.getSupportFragmentManager()
                .findFragmentById(R.id.map).getView()).getChildAt(0);
        List<String> markers = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            MarkerOptions marker = (MarkerOptions) rows.getChildAt(i).getTag();
            // The hue is cast to int so that the strings read "211" or "50" rather than a float
            // such as "211.0".
            markers.add(marker.getTitle() + "|" + marker.getSnippet() + "|" + (int) marker.getIcon().getHue());
        }
        return markers;
    }

    @Test
    public void institutionsAreListedWithTheirKindAndCount() {
        assertEquals("5 institutions", ((TextView) mMain.findViewById(R.id.inst_nbr_view)).getText().toString());
        assertEquals("Dorbelia University", ((TextView) row(0).findViewById(R.id.inst_list_name)).getText().toString());
        assertEquals("Participating", ((TextView) row(0).findViewById(R.id.inst_list_campus)).getText().toString());
        assertEquals("Apply Direct", ((TextView) row(4).findViewById(R.id.inst_list_campus)).getText().toString());
    }

    @Test
    public void tapShowsAMarkerForEachCampusWithALocation() {
        // Australian College of the Arts: one campus online, one in Canberra
        mList.performItemClick(row(4), 4, 4);
        // The click does not open the map itself; it queues an Intent on the shadow, and the
        // CampusLocationActivity is then built from that Intent by hand.
        Intent intent = shadowOf(mMain).getNextStartedActivity();
        CampusLocationActivity map = Robolectric.buildActivity(CampusLocationActivity.class, intent).setup().get();
        // The expected list has a single entry for an institution with two campuses, so the campus
        // without a location must get no marker.
        assertEquals(List.of("Australian College of the Arts|ACA Canberra campus|211"), markers(map));

        mList.performItemClick(row(0), 0, 0);
        // getNextStartedActivity consumes the queued intent, so this call returns the one started
        // by the second click and not the first.
        map = Robolectric.buildActivity(CampusLocationActivity.class, shadowOf(mMain).getNextStartedActivity())
                .setup().get();
        assertEquals(List.of("Dorbelia University|Dorbelia City campus|50",
                "Dorbelia University|Dorbelia Parramatta campus|50"), markers(map));
    }

    @Test
    public void mapMenuShowsEveryCampusColouredByApplyDirect() {
        mMain.onOptionsItemSelected(new RoboMenuItem(R.id.action_map));
        InstLocationActivity map = Robolectric.buildActivity(InstLocationActivity.class,
                shadowOf(mMain).getNextStartedActivity()).setup().get();
        List<String> markers = markers(map);
        // Two of the seven markers carry the apply-direct hue 211, and the first marker is the
        // same one the single-institution map shows first.
        assertEquals(7, markers.size());
        assertEquals(2, markers.stream().filter(m -> m.endsWith("|211")).count());
        assertEquals("Dorbelia University|Dorbelia City campus|50", markers.get(0));
    }
}
