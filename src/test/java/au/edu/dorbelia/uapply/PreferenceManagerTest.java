/*
 * Robolectric tests of the preference manager screen. The screen lists the signed-in applicant's
 * course preferences in a RecyclerView, and preferences can be added from the courses and
 * favourites tabs, reordered, deleted and searched. Each test signs in against the
 * AdmissionsServer from AppTestSupport and uses the server's request count to know when a change
 * has been sent. Helpers bind rows by hand, open a tab of the chooser behind the FAB, and press an
 * offering's button in the dialog that a course tap opens. One test signs in as an applicant whose
 * changes are refused, and the list must be restored; the last test checks CoursePreference's JSON
 * on its own.
 */
package au.edu.dorbelia.uapply;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import admissions.AdmissionsServer;

import au.edu.dorbelia.uapply.db.AppDataManager;
import au.edu.dorbelia.uapply.model.CoursePreference;
import au.edu.dorbelia.uapply.util.helper.PrefTouchHelperCallback;
import au.edu.dorbelia.uapply.util.helper.TouchHelperAdapter;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PreferenceManagerTest {

    private AdmissionsServer mServer;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetApp();
        mServer = AppTestSupport.server();
        AppTestSupport.signedInAs("123456789", "1234");
    }

    /**
     * Returns only once the adapter holds at least one preference, so it suits only applicants
     * whose list is non-empty; an empty list would never meet the waitFor condition.
     */
    private static PreferenceMgrActivity openManager() throws Exception {
        PreferenceMgrActivity manager = Robolectric.buildActivity(PreferenceMgrActivity.class).setup().get();
        AppTestSupport.waitFor(() -> recycler(manager).getAdapter().getItemCount() > 0);
        AppTestSupport.idleFor(100);
        return manager;
    }

    private static RecyclerView recycler(PreferenceMgrActivity manager) {
        return (RecyclerView) manager.findViewById(R.id.pref_recycler);
    }

    /** The preferences shown, in order, as "number code name" */
    private static List<String> shownPreferences(PreferenceMgrActivity manager) {
        RecyclerView list = recycler(manager);
        @SuppressWarnings("unchecked")
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Creates and binds a fresh holder, using view type 0, for every position instead of
            // reading laid-out children, so every preference is read even if the RecyclerView has
            // not laid it out.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
            adapter.bindViewHolder(holder, i);
            View row = holder.itemView;
            shown.add(((TextView) row.findViewById(R.id.pref_num_view)).getText() + " "
                    + ((TextView) row.findViewById(R.id.pref_code_view)).getText() + " "
                    + ((TextView) row.findViewById(R.id.pref_name_view)).getText());
        }
        return shown;
    }

    /** Opens the chooser from the FAB and shows the given tab */
    private static ListView openTab(PreferenceMgrActivity manager, int tab) {
        // The FAB opens the chooser pager, and setCurrentItem without smooth scrolling puts the
        // wanted tab in place at once; waitFor then covers the list being filled later.
        manager.findViewById(R.id.pref_fab).performClick();
        AppTestSupport.idleFor(300);
        ((ViewPager) manager.findViewById(R.id.pref_pager)).setCurrentItem(tab, false);
        AppTestSupport.idleFor(300);
        try {
            AppTestSupport.waitFor(() -> currentList(manager) != null && currentList(manager).getCount() > 0);
        } catch (Exception e) {
            // Turns waitFor's checked exception into an AssertionError, so the helper needs no
            // throws clause.
            throw new AssertionError(e);
        }
        return currentList(manager);
    }

    private static ListView currentList(PreferenceMgrActivity manager) {
        ViewPager pager = (ViewPager) manager.findViewById(R.id.pref_pager);
        // ViewPager also keeps neighbouring pages as children, so the shown page is the one whose
        // left edge equals the pager's scroll offset; a page whose list has no adapter yet is
        // skipped, which gives null until it has one.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            ListView list = (ListView) page.findViewById(R.id.tab_course_listview);
            if (page.getLeft() == pager.getScrollX() && list.getAdapter() != null)
                return list;
        }
        return null;
    }

    /** The position of the course with this title in the tab */
    private static int positionOf(ListView tab, String title) {
        for (int i = 0; i < tab.getCount(); i++) {
            View row = tab.getAdapter().getView(i, null, tab);
            // Course rows and favourite rows put the title under different ids, so the id is
            // chosen by which one the row holds.
            TextView shown = (TextView) row.findViewById(row.findViewById(R.id.title) != null ? R.id.title : R.id.title_fav);
            if (shown.getText().toString().equals(title))
                return i;
        }
        throw new AssertionError("No course " + title);
    }

    /** Taps the course with this title in the tab, and returns the offering buttons of its dialog */
    private static ListView pickCourse(ListView tab, String title) {
        int position = positionOf(tab, title);
        // The item click needs a row view, so a fresh one is built for that position; the dialog
        // it opens is then taken as the latest dialog shown.
        tab.performItemClick(tab.getAdapter().getView(position, null, tab), position, 0);
        AppTestSupport.idleFor(100);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        return (ListView) dialog.findViewById(R.id.add_dialog_list);
    }

    private static Button offeringButton(ListView offerings, int position) {
        // Each offering row's button is the view these tests press, or read for its text and
        // enabled state.
        return (Button) offerings.getAdapter().getView(position, null, offerings).findViewById(R.id.comm_date_button);
    }

    @Test
    public void preferencesOfTheServiceLoadInOrder() throws Exception {
        PreferenceMgrActivity manager = openManager();
        // The signed-in applicant's two preferences, numbered from 1 in the order the server sends
        // them.
        assertEquals(List.of("1 511001 Bachelor of Science", "2 521003 Bachelor of Arts"), shownPreferences(manager));
    }

    @Test
    public void preferencesAddedFromCoursesAndFavouritesAreSaved() throws Exception {
        // No favourites yet: the favourites tab shows none
        PreferenceMgrActivity manager = openManager();
        ListView courses = openTab(manager, 1);
        // Tab 1 is the courses tab here and tab 0 the favourites tab.
        ListView offerings = pickCourse(courses, "Bachelor of Engineering (Honours)");
        offeringButton(offerings, 0).performClick();
        // The initial load was the first request, so a second request means the added preference
        // was sent.
        AppTestSupport.waitFor(() -> mServer.getRequests().size() == 2);
        AppTestSupport.idleFor(100);
        // The course is marked as added in its tab, and its row names the campus
        int added = positionOf(courses, "Bachelor of Engineering (Honours)");
        // A fresh row is built, so the added mark comes from the adapter's data and not from a
        // reused view.
        assertNotNull(courses.getAdapter().getView(added, null, courses).findViewById(R.id.course_fav_img));
        RecyclerView list = recycler(manager);
        RecyclerView.ViewHolder row = list.getAdapter().createViewHolder(list, 0);
        // The new preference is the third, at adapter position 2 after the two that were loaded.
        list.getAdapter().bindViewHolder(row, 2);
        assertEquals("Northcoast Newcastle",
                ((TextView) row.itemView.findViewById(R.id.pref_inst_view)).getText().toString().trim());

        manager.onBackPressed();
        AppTestSupport.idleFor(300);
        AppDataManager data = AppDataManager.get(manager);
        // The favourite is set straight in the database after leaving the chooser, so the
        // favourites tab opened next has a course to offer.
        data.qrySetFavourite(data.qryParticipatingCourses(false).get(3).getId().toString(), 1);
        offerings = pickCourse(openTab(manager, 0), "Bachelor of Commerce");
        // Picks the second offering of that course.
        offeringButton(offerings, 1).performClick();
        AppTestSupport.waitFor(() -> mServer.getRequests().size() == 3);
        AppTestSupport.idleFor(100);
        assertEquals(4, recycler(manager).getAdapter().getItemCount());

        // Reopening loads the list from the server again, so the order shown is what was saved,
        // not what the old screen held.
        PreferenceMgrActivity reopened = openManager();
        assertEquals(List.of("1 511001 Bachelor of Science", "2 521003 Bachelor of Arts",
                "3 521001 Bachelor of Engineering (Honours)", "4 511004 Bachelor of Commerce"), shownPreferences(reopened));
    }

    @Test
    public void cancelledOfferingCantBePickedAndAnAddedOneShowsAsAdded() throws Exception {
        PreferenceMgrActivity manager = openManager();
        ListView courses = openTab(manager, 1);
        // This course's first offering is cancelled, so its button is disabled and its text ends
        // with the cancelled suffix.
        Button cancelled = offeringButton(pickCourse(courses, "Bachelor of Nursing"), 0);
        assertFalse(cancelled.isEnabled());
        assertTrue(cancelled.getText().toString().endsWith(" - cancelled"));

        ((AlertDialog) ShadowDialog.getLatestDialog()).dismiss();
        // Bachelor of Science is already the first preference, so its offering shows as added and
        // cannot be picked again.
        Button added = offeringButton(pickCourse(courses, "Bachelor of Science"), 0);
        assertFalse(added.isEnabled());
        assertEquals("24-Feb-2020 - added", added.getText().toString());
    }

    @Test
    public void moveAndDeleteAreSaved() throws Exception {
        PreferenceMgrActivity manager = openManager();
        RecyclerView list = recycler(manager);
        // Calls the drag-and-swipe callback directly instead of making touch gestures, acting on
        // the screen's own adapter.
        ItemTouchHelper.Callback callback = new PrefTouchHelperCallback((TouchHelperAdapter) list.getAdapter());
        // Drags row 0 onto row 1, and the move is saved by the second request, an update POST.
        callback.onMove(list, list.findViewHolderForAdapterPosition(0), list.findViewHolderForAdapterPosition(1));
        AppTestSupport.waitFor(() -> mServer.getRequests().size() == 2);
        assertTrue(mServer.getRequests().get(1).startsWith("POST /services/api/preferences/update"));
        // openManager starts a new activity, whose load is the third request, so the swipe below
        // is counted as the fourth.
        assertEquals(List.of("1 521003 Bachelor of Arts", "2 511001 Bachelor of Science"), shownPreferences(openManager()));

        // list still belongs to the first manager, where Arts is first after the move, so swiping
        // row 0 deletes Arts and leaves only Science.
        callback.onSwiped(list.findViewHolderForAdapterPosition(0), ItemTouchHelper.START);
        AppTestSupport.waitFor(() -> mServer.getRequests().size() == 4);
        assertEquals(List.of("1 511001 Bachelor of Science"), shownPreferences(openManager()));
    }

    @Test
    public void refusedChangeRestoresTheListAndMarksTheInvalidRow() throws Exception {
        // This second sign-in replaces the one from setUp; the server refuses both changes below,
        // and each refusal shows one toast.
        AppTestSupport.signedInAs("987654321", "4321");
        PreferenceMgrActivity manager = openManager();
        RecyclerView list = recycler(manager);
        List<String> held = shownPreferences(manager);
        ItemTouchHelper.Callback callback = new PrefTouchHelperCallback((TouchHelperAdapter) list.getAdapter());
        callback.onMove(list, list.findViewHolderForAdapterPosition(0), list.findViewHolderForAdapterPosition(1));
        AppTestSupport.waitFor(() -> ShadowToast.shownToastCount() == 1);
        AppTestSupport.idleFor(300);
        // After the refused move the held order is shown again.
        assertEquals(held, shownPreferences(manager));

        callback.onSwiped(list.findViewHolderForAdapterPosition(0), ItemTouchHelper.START);
        AppTestSupport.waitFor(() -> ShadowToast.shownToastCount() == 2);
        AppTestSupport.idleFor(300);

        assertEquals(held, shownPreferences(manager));
        // After the refused delete the rows are unchanged, the second row gets the TransRed
        // background, and the first stays opaque white.
        int transRed = manager.getResources().getColor(R.color.TransRed);
        View cancelledRow = list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.pref_row_view);
        assertEquals(transRed, ((ColorDrawable) cancelledRow.getBackground()).getColor());
        View validRow = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.pref_row_view);
        assertEquals(0xFFFFFFFF, ((ColorDrawable) validRow.getBackground()).getColor());
    }

    @Test
    public void searchByCodeNarrowsTheCoursesTabAlsoWhenTurned() throws Exception {
        // Keeps the controller rather than the activity, so the activity can be recreated as on a
        // device turn.
        ActivityController<PreferenceMgrActivity> controller = Robolectric.buildActivity(PreferenceMgrActivity.class).setup();
        AppTestSupport.waitFor(() -> recycler(controller.get()).getAdapter().getItemCount() > 0);
        // all is the unfiltered count of the courses tab before any search.
        int all = openTab(controller.get(), 1).getCount();
        // Turned with the tabs open: the search reaches the tab that is shown
        PreferenceMgrActivity manager = controller.recreate().get();
        AppTestSupport.waitFor(() -> currentList(manager) != null && currentList(manager).getCount() > 0);
        ListView courses = currentList(manager);
        manager.findViewById(R.id.search_fab).performClick();
        AppTestSupport.idleFor(100);
        AlertDialog search = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) search.findViewById(R.id.search_dialog_edit)).setText("52100");
        search.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.waitFor(() -> manager.findViewById(R.id.cancel_bar_container).getVisibility() == View.VISIBLE);
        assertEquals(3, courses.getCount());
        assertTrue(all > 3);

        // Cancelling restores the full count in the same ListView the search narrowed.
        manager.findViewById(R.id.search_cancel_button).performClick();
        AppTestSupport.idleFor(100);
        assertEquals(all, courses.getCount());
    }

    @Test
    public void preferenceJsonIsValidWhateverItsText() {
        CoursePreference preference = new CoursePreference();
        // The name contains a comma, a colon and quotes, which must be escaped for Gson to parse
        // the output and return the same text.
        preference.setCourseName("Arts, Law: \"combined\"");
        preference.setPrefNum("2");
        JsonObject json = new Gson().fromJson(preference.toJsonString(), JsonObject.class);
        assertEquals("Arts, Law: \"combined\"", json.get("courseName").getAsString());
        // prefNum is set as the string "2" but read as an int; status is never set, and it must
        // appear as JSON null because get() would return null for a missing key.
        assertEquals(2, json.get("prefNum").getAsInt());
        assertTrue(json.get("status").isJsonNull());
    }
}
