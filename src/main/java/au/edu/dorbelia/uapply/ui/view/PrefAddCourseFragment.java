/*
 * Shows the participating courses in a tab, lets the user narrow them by a course-code search, and
 * hands a tapped course with its offerings to the host activity. An AsyncTask loads the courses
 * off the main thread into mStaticCourseList, copies them into mPubCourses, and flags as
 * preferences those whose codes came in the "codes" argument. When the host calls searchCallback
 * with a query, the search fills mSearchResults and swaps the adapter's collection, and the cancel
 * button swaps it back. A tap looks up the course's offerings, turns each start date into
 * day-month-year text, and passes parallel arrays to the host through AddFromCourseListener.
 */
package au.edu.dorbelia.uapply.ui.view;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import au.edu.dorbelia.uapply.R;
import au.edu.dorbelia.uapply.db.AppDataManager;
import au.edu.dorbelia.uapply.model.dao.PubCourse;
import au.edu.dorbelia.uapply.model.dao.UasCourse;
import au.edu.dorbelia.uapply.model.dao.UasCourseOffering;
import au.edu.dorbelia.uapply.ui.adapter.PrefCourseAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PrefAddCourseFragment extends Fragment{

    private final static String TAG = "PrefAddFromCourses";

    private PrefCourseAdapter adapter;
    /**
     * Host activity cast in onAttach; it stays null if the activity does not implement
     * AddFromCourseListener, and the click handlers call through it.
     */
    private AddFromCourseListener mActivityCallback;
    private ListView listView;
    private FloatingActionButton mFab;
    private ImageButton mCancelButton;
    /**
     * The progress container is shown while a task runs; the bar holding the cancel button is
     * shown only while search results are listed.
     */
    private LinearLayout mProgBar, mCancelBar;

    private AppDataManager mAppDataManager;
    /**
     * Every course from the last load; searches scan this list and the cancel button restores the
     * adapter to it.
     */
    private List<PubCourse> mStaticCourseList = new ArrayList<>();
    /**
     * Filled by resetCourseList with the same PubCourse objects as mStaticCourseList, so a
     * preference flag set through one list shows in the other.
     */
    private List<PubCourse> mPubCourses = new ArrayList<>();
    /**
     * AsyncSearch appends matches here, and only the cancel button empties it.
     */
    private List<PubCourse> mSearchResults = new ArrayList<>();

    /**
     * Display dates of the last tapped course's offerings, rebuilt on each tap.
     */
    private CharSequence[] offerings;
    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy");
    /**
     * True while the adapter shows mSearchResults, so a tapped position is read from that list
     * instead of mPubCourses.
     */
    private boolean isSearchResultVisible;

    /**
     * Codes of courses already chosen, read from the arguments; matching courses are flagged after
     * loading.
     */
    private String[] codes;

    /**
     * Implemented by the host: onAddFromCourse gets a tapped course plus date, offering-code and
     * selectable arrays of equal length indexed by offering, and onSearch is called from the fab.
     */
    public interface AddFromCourseListener{
        void onAddFromCourse(PubCourse course, String title, CharSequence[] offerings, String[] codes, boolean[] selectable);
        void onSearch();
    }

    public static PrefAddCourseFragment newInstance(){
        return new PrefAddCourseFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mAppDataManager = AppDataManager.get(activity);
        try {
            mActivityCallback = (AddFromCourseListener) activity;
        } catch (ClassCastException e){
            Log.e(TAG, "Callback interface not implemented by host activity");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isSearchResultVisible = false;
        // Arguments must be set with a "codes" array before creation, because the load task reads
        // its length.
        codes = getArguments().getStringArray("codes");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.tab_course_list, container, false);

        mProgBar = (LinearLayout) v.findViewById(R.id.prog_bar_container);
        mCancelBar = (LinearLayout) v.findViewById(R.id.cancel_bar_container);

        mCancelButton = (ImageButton) v.findViewById(R.id.search_cancel_button);
        mFab = (FloatingActionButton) v.findViewById(R.id.search_fab);
        listView = (ListView) v.findViewById(R.id.tab_course_listview);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list shows the search results while a search is active
                List<PubCourse> courses = isSearchResultVisible ? mSearchResults : mPubCourses;
                String title = courses.get(position).getCode() + " " + courses.get(position).getTitle();
                // Offerings and the UAS course are looked up by the tapped code, and the course is
                // stored on the PubCourse before it goes to the host.
                List<UasCourseOffering> offeringList = mAppDataManager.qryUasOfferingByCode(courses.get(position).getCode());
                UasCourse course = mAppDataManager.qryUasCourseByCode(courses.get(position).getCode());
                courses.get(position).setUasCourse(course);
                // The three arrays are indexed alike, so offering i's date, code and selectable
                // flag stay together.
                offerings = new CharSequence[offeringList.size()];
                String[] offCodes = new String[offeringList.size()];
                boolean[] selectable = new boolean[offeringList.size()];

                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                SimpleDateFormat dbFormat = new SimpleDateFormat("dd/MM/yy");

                try {
                    for(int i = 0; i < offeringList.size(); i++){
                        String commDate = offeringList.get(i).getCommDate();
                        String[] dateSegment;

                        // Dates stored as dd/MM/yy are parsed and rewritten as yyyy-MM-dd, so both
                        // branches split into year, month and day, with the two-digit year widened
                        // to four digits by SimpleDateFormat.
                        if (commDate.contains("/")){
                            Date date = dbFormat.parse(commDate);
                            commDate = format.format(date);
                            dateSegment = commDate.split("-");
                        }else {
                            // Other values are taken as starting with yyyy-MM-dd, so the first ten
                            // characters are kept; a shorter string throws and ends the loop in
                            // the catch.
                            commDate = commDate.substring(0, 10).trim();
                            dateSegment = commDate.split("-");
                        }
                        // Segments arrive as year, month, day; formatDate reorders them into
                        // day-Mon-year.
                        String formattedDate = formatDate(dateSegment);
                        offerings[i] = formattedDate;
                        offCodes[i] = offeringList.get(i).getOffCode();
                        selectable[i] = offeringList.get(i).isSelectable();
                    }
                }catch (Exception e){
                    // an unreadable date leaves the remaining offerings empty
                }
                mActivityCallback.onAddFromCourse(courses.get(position), title, offerings, offCodes, selectable);
            }
        });

        mFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No search starts here; results come only when searchCallback is called with a
                // query.
                mActivityCallback.onSearch();
            }
        });
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The full list comes back with its preference flags intact, because both lists
                // hold the same PubCourse objects.
                adapter.resetCollection(mStaticCourseList);
                adapter.notifyDataSetChanged();
                // Matches accumulate across searches until this clear runs.
                mSearchResults.clear();
                isSearchResultVisible = false;
                mCancelBar.setVisibility(View.GONE);
                mFab.show();
            }
        });

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The load runs only while mPubCourses is empty, so rebuilding the view after a load
        // queries nothing.
        if (mPubCourses.size() == 0){
            new AsyncCourseList().execute();
        }
    }

    /**
     * Needs the adapter made by notifyAdapter, so it works only after the first load has finished
     * on an attached fragment.
     */
    public void courseAddedCallback(PubCourse pubCourse){
        pubCourse.setPreference(true);
        adapter.notifyDataSetChanged();
    }

    /**
     * The query is matched against course codes only.
     */
    public void searchCallback(String query){
        new AsyncSearch().execute(query);
    }

    /**
     * A new adapter over the given list replaces the old one; later resetCollection calls act on
     * this adapter.
     */
    public void notifyAdapter(List<PubCourse> pubCourses){
        adapter = new PrefCourseAdapter(getActivity(), pubCourses);
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    /**
     * Loads the participating courses off the main thread while the progress bar hides the list.
     */
    private class AsyncCourseList extends AsyncTask<Void, Void, List<PubCourse>>{

        @Override
        protected void onPreExecute() {
            listView.setVisibility(View.GONE);
            mProgBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected List<PubCourse> doInBackground(Void... voids) {

            // Called with false here, while the favourites tab calls the same query with true.
            mStaticCourseList = mAppDataManager.qryParticipatingCourses(false);
            resetCourseList();
            // Compares each course with each preselected code, n times m comparisons for n courses
            // and m codes; a code that matches nothing is ignored.
            for(int i = 0; i < mPubCourses.size(); i++){

                for(int j = 0; j < codes.length; j++){
                    if (mPubCourses.get(i).getCode().equals(codes[j]))
                        mPubCourses.get(i).setPreference(true);
                }
            }
            return mPubCourses;
        }

        @Override
        protected void onPostExecute(List<PubCourse> pubCourses) {
            mProgBar.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            // The fab appears 200 milliseconds after the list is shown.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mFab.show();
                }
            }, 200);

            // The adapter needs a Context, so it is built only while the fragment is still
            // attached.
            if (getActivity() != null)
                notifyAdapter(pubCourses);
        }
    }

    /**
     * Keeps courses whose code contains the query as a case-sensitive substring; for example "12"
     * matches both ABC123 and XY120.
     */
    private class AsyncSearch extends AsyncTask<String, Void, Void>{

        @Override
        protected void onPreExecute() {
            listView.setVisibility(View.GONE);
            mProgBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(String... strings) {

            String query = strings[0];
            String courseCode;

            for(int i = 0; i < mStaticCourseList.size(); i++) {
                courseCode = mStaticCourseList.get(i).getCode();
                if (courseCode.contains(query))
                    mSearchResults.add(mStaticCourseList.get(i));

                // Points the adapter's collection at mSearchResults on each pass; the list is
                // redrawn only in onPostExecute.
                adapter.resetCollection(mSearchResults);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            mProgBar.setVisibility(View.GONE);
            mCancelBar.setVisibility(View.VISIBLE);
            listView.setVisibility(View.VISIBLE);
            mFab.hide();
            adapter.notifyDataSetChanged();
            // Set last, so taps read from mSearchResults only once the results are on screen.
            isSearchResultVisible = true;

        }
    }

    /**
     * Refills mPubCourses in place with the elements of mStaticCourseList in the same order,
     * keeping the two list objects separate.
     */
    private void resetCourseList(){
        mPubCourses.clear();
        for(int i = 0; i < mStaticCourseList.size(); i++){
            mPubCourses.add(mStaticCourseList.get(i));
        }
    }

    /**
     * Expects at least three segments ordered year, month, day: {yyyy, "03", dd} gives
     * dd-Mar-yyyy, a month outside 01 to 12 gives dd--yyyy, and fewer than three segments throws
     * ArrayIndexOutOfBoundsException.
     */
    public String formatDate(String[] dateSegment){

        String month;
        if (dateSegment[1].equals("01"))
            month = "Jan";
        else if (dateSegment[1].equals("02"))
            month = "Feb";
        else if (dateSegment[1].equals("03"))
            month = "Mar";
        else if (dateSegment[1].equals("04"))
            month = "Apr";
        else if (dateSegment[1].equals("05"))
            month = "May";
        else if (dateSegment[1].equals("06"))
            month = "Jun";
        else if (dateSegment[1].equals("07"))
            month = "Jul";
        else if (dateSegment[1].equals("08"))
            month = "Aug";
        else if (dateSegment[1].equals("09"))
            month = "Sep";
        else if (dateSegment[1].equals("10"))
            month = "Oct";
        else if (dateSegment[1].equals("11"))
            month = "Nov";
        else if (dateSegment[1].equals("12"))
            month = "Dec";
        else
            month = "";

        return dateSegment[2] + "-" + month + "-" + dateSegment[0];
    }
}
