/*
 * Lists the user's favourite participating courses in a tab and passes a tapped course with its
 * offerings to the host activity. On first view creation an AsyncTask queries the favourites off
 * the main thread and flags those whose codes came in the "codes" argument as preferences. It then
 * shows either the list or an empty message with an icon. A tap looks up the course's offerings,
 * rewrites each start date as day-month-year text, and hands parallel arrays of dates, offering
 * codes and selectable flags to the host through AddFromFavListener.
 */
package au.edu.dorbelia.uapply.ui.view;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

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

public class PrefAddFavFragment extends Fragment {

    private final static String TAG = "PrefAddFromFav";

    /**
     * Stays null if the host does not implement AddFromFavListener; the item click handler calls
     * it.
     */
    private AddFromFavListener mActivityCallback;
    private ListView listView;
    private LinearLayout mProgBar;
    private TextView mEmptyView, mEmptyIcon, mTitleView;

    /**
     * Replaced by the list the load task returns; taps index into it, so it must be the list the
     * adapter shows.
     */
    private List<PubCourse> mFavourites = new ArrayList<>();
    private AppDataManager mAppDataManager;
    private PrefCourseAdapter adapter;

    /**
     * Offering dates of the last tapped course.
     */
    private CharSequence[] offerings;
    /**
     * Codes of courses already chosen, supplied through the "codes" argument.
     */
    private String[] codes;
    private boolean isVisible;

    /**
     * Receives a tapped favourite plus three arrays of equal length, indexed by offering.
     */
    public interface AddFromFavListener{
        void onAddFromFav(PubCourse course, String title, CharSequence[] offerings, String[] codes, boolean[] selectable);
    }

    public static PrefAddFavFragment newInstance(){
        return new PrefAddFavFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mAppDataManager = AppDataManager.get(activity);
        try {
            mActivityCallback = (AddFromFavListener) activity;
        } catch (ClassCastException e){
            Log.e(TAG, "Callback interface not implemented by host activity");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires arguments holding "codes", because the load task reads its length.
        codes = getArguments().getStringArray("codes");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.tab_course_list, container, false);

        // The empty-state icon is a glyph in the ionicons font loaded from assets, so the TextView
        // needs this typeface to draw it.
        Typeface tFace = Typeface.createFromAsset(getActivity().getAssets(), "fonts/ionicons.ttf");

        mProgBar = (LinearLayout) v.findViewById(R.id.prog_bar_container);
        mEmptyView = (TextView) v.findViewById(R.id.empty_view_fav);
        mEmptyIcon = (TextView) v.findViewById(R.id.empty_img_fav);
        mEmptyIcon.setTypeface(tFace);
        listView = (ListView) v.findViewById(R.id.tab_course_listview);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String title = mFavourites.get(position).getCode() + " " + mFavourites.get(position).getTitle();
                List<UasCourseOffering> offeringList = mAppDataManager.qryUasOfferingByCode(mFavourites.get(position).getCode());
                UasCourse course = mAppDataManager.qryUasCourseByCode(mFavourites.get(position).getCode());
                // The UAS course is attached to the PubCourse before the host receives it.
                mFavourites.get(position).setUasCourse(course);
                offerings = new CharSequence[offeringList.size()];
                String[] offCodes = new String[offeringList.size()];
                boolean[] selectable = new boolean[offeringList.size()];

                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                SimpleDateFormat dbFormat = new SimpleDateFormat("dd/MM/yy");

                try {
                    for(int i = 0; i < offeringList.size(); i++){
                        String commDate = offeringList.get(i).getCommDate();
                        String[] dateSegment;

                        // Dates in dd/MM/yy form are converted to yyyy-MM-dd, so both branches
                        // split into year, month, day.
                        if (commDate.contains("/")){
                            Date date = dbFormat.parse(commDate);
                            commDate = format.format(date);
                            dateSegment = commDate.split("-");
                        }else {
                            // Other values are expected to begin with yyyy-MM-dd; the first ten
                            // characters are kept, and a shorter string throws into the catch.
                            commDate = commDate.substring(0, 10).trim();
                            dateSegment = commDate.split("-");
                        }
                        String formattedDate = formatDate(dateSegment);
                        offerings[i] = formattedDate;
                        offCodes[i] = offeringList.get(i).getOffCode();
                        selectable[i] = offeringList.get(i).isSelectable();
                    }
                }catch (Exception e){
                    // an unreadable date leaves the remaining offerings empty
                }
                mActivityCallback.onAddFromFav(mFavourites.get(position), title, offerings, offCodes, selectable);
            }
        });
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The load runs only while no favourites are held, so a rebuilt view does not query again.
        if (mFavourites.size() == 0){
            new AsyncCourseList().execute();
        }
    }

    /**
     * The adapter exists only after a non-empty load on an attached fragment, so this must not run
     * before then.
     */
    public void courseAddedCallback(PubCourse pubCourse){
        pubCourse.setPreference(true);
        adapter.notifyDataSetChanged();
    }

    /**
     * Same conversion as the course tab: {yyyy, "11", dd} becomes dd-Nov-yyyy, an unknown month is
     * left empty, and fewer than three segments throws.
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

    /**
     * Wraps the given list in a new adapter and attaches it to the list view.
     */
    public void notifyAdapter(List<PubCourse> pubCourses){
        adapter = new PrefCourseAdapter(getActivity(), pubCourses);
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }


    private class AsyncCourseList extends AsyncTask<Void, Void, List<PubCourse>> {

        @Override
        protected void onPreExecute() {
            listView.setVisibility(View.GONE);
            mProgBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected List<PubCourse> doInBackground(Void... voids) {
            // The true argument selects favourites; the course tab calls the same query with
            // false.
            mFavourites = mAppDataManager.qryParticipatingCourses(true);
            // Checks n favourites against m codes, n times m comparisons, and flags each match as
            // a preference.
            for(int i = 0; i < mFavourites.size(); i++){

                for(int j = 0; j < codes.length; j++){
                    if (mFavourites.get(i).getCode().equals(codes[j]))
                        mFavourites.get(i).setPreference(true);
                }
            }
            return mFavourites;
        }

        @Override
        protected void onPostExecute(List<PubCourse> pubCourses) {
            // With no favourites the list stays hidden and the empty text and icon show instead;
            // the progress bar is hidden in both cases.
            if (mFavourites.size() > 0){
                // The adapter needs an attached Activity as its Context.
                if (getActivity() != null)
                    notifyAdapter(pubCourses);

                listView.setVisibility(View.VISIBLE);
            } else {
                mEmptyView.setVisibility(View.VISIBLE);
                mEmptyIcon.setVisibility(View.VISIBLE);
            }
            mProgBar.setVisibility(View.GONE);
        }
    }
}
