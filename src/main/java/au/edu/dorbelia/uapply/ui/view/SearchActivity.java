/*
 * Shows course search results. On create it loads every PubCourse from AppDataManager on a
 * background task. When that finishes, a second background task filters the courses against the
 * ACTION_SEARCH query carried by the launching intent, and the matches go to a PubCourseAdapter on
 * a swipe-menu list. The search must follow the load because it reads mPubCoursesFull, so the
 * load's onPostExecute starts it. Swiping a row toggles its favourite flag in memory and in the
 * database, while tapping a row opens CourseWebViewActivity with a path built from the institution
 * and group codes.
 */
package au.edu.dorbelia.uapply.ui.view;

import android.app.SearchManager;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import au.edu.dorbelia.uapply.R;
import au.edu.dorbelia.uapply.db.AppDataManager;
import au.edu.dorbelia.uapply.model.dao.PubCourse;
import au.edu.dorbelia.uapply.ui.adapter.PubCourseAdapter;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;

import java.util.ArrayList;
import java.util.List;

public class SearchActivity extends AppCompatActivity {
    /**
     * These constants serve two roles: they are matched against the swipe menu's view type, and
     * they are the int flag passed to qrySetFavourite.
     */
    private static final int TRUE = 1;
    private static final int FALSE = 0;
    /**
     * Starts as an empty list, so a search run before the load finishes finds nothing. The
     * background load replaces it.
     */
    private List<PubCourse> mPubCoursesFull = new ArrayList<PubCourse>();
    /**
     * Stays null until the first search finishes. It is the same list handed to the adapter, so
     * editing its items and calling notifyDataSetChanged redraws those rows.
     */
    private List<PubCourse> mPubCoursesResult;
    /**
     * Kept so the load task's onPostExecute can read the search action and query after the courses
     * arrive.
     */
    private Intent intent;
    private PubCourseAdapter adapter;

    @Bind(R.id.main_toolbar)
    Toolbar mToolbar;

    @Bind(R.id.search_count_view)
    TextView mTitleView;

    @Bind(R.id.search_result_listview)
    SwipeMenuListView listView;

    @Bind(R.id.prog_bar_container)
    LinearLayout mProgBar;

    private AppDataManager mAppDataManager;

    //Use this to trigger a repull of data from the DB after any modifications to favourites
    public static boolean sDataSetChanged;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_result_list);
        // Reset on every create, so only favourite changes made while this screen is open raise
        // the flag.
        sDataSetChanged = false;
        intent = getIntent();

        ButterKnife.bind(this);
        setupToolbar();

        mAppDataManager = AppDataManager.get(this);

        // The listeners below do not need this to have finished, because rows only exist once a
        // search sets an adapter.
        new AsyncCourseList().execute();

        SwipeMenuCreator creator = new SwipeMenuCreator() {

            @Override
            public void create(SwipeMenu menu) {
                // Converts 90 dp to pixels for the current screen density, e.g. 180 px at a
                // density of 2.0.
                int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 90, getResources().getDisplayMetrics());

                // Rows with view type 1 get a red delete button and rows with 0 get a gold
                // favourite button. Any other type gets no items.
                switch(menu.getViewType()){

                    case TRUE:
                        SwipeMenuItem deleteItem = new SwipeMenuItem(
                                getApplicationContext());
                        deleteItem.setBackground(R.color.Red);
                        deleteItem.setWidth(width);
                        deleteItem.setIcon(R.drawable.ic_delete_white_36dp);
                        menu.addMenuItem(deleteItem);
                        break;

                    case FALSE:
                        SwipeMenuItem addItem = new SwipeMenuItem(
                                getApplicationContext());
                        addItem.setBackground(R.color.YellowGold);
                        addItem.setWidth(width);
                        addItem.setIcon(R.drawable.button_favourite);
                        menu.addMenuItem(addItem);
                        break;

                }

            }
        };

        listView.setMenuCreator(creator);
        listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {

                switch(menu.getViewType()){

                    // The in-memory flag changes first so the row redraws at once. The database
                    // write then stores the opposite state by course id.
                    case TRUE:
                        //Remove item from favourites
                        mPubCoursesResult.get(position).setFavourite(false);
                        adapter.notifyDataSetChanged();
                        mAppDataManager.qrySetFavourite(mPubCoursesResult.get(position).getId().toString(), FALSE);
                        break;

                    case FALSE:
                        //Add item to favourites
                        mPubCoursesResult.get(position).setFavourite(true);
                        adapter.notifyDataSetChanged();
                        mAppDataManager.qrySetFavourite(mPubCoursesResult.get(position).getId().toString(), TRUE);
                        break;

                }

                //Trigger a repull from DB on home screen
                sDataSetChanged = true;

                return false;
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                // The institution code is lower-cased and joined to the group code, e.g. "ABC" and
                // "123" give "abc/123".
                String url = mPubCoursesResult.get(position).getInst().getInstCode().toLowerCase() + "/" + mPubCoursesResult.get(position).getGroupCode();
                boolean isFavourite = mPubCoursesResult.get(position).isFavourite();
                boolean direct = mPubCoursesResult.get(position).getInst().isDirect();

                // "search" is passed as the origin key so the web view knows which screen launched
                // it.
                handleWebViewIntent(url, isFavourite, "search", direct);
            }

        });

    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * Any other action starts no search, so no adapter is ever set and the list stays empty.
     */
    private void handleSearchIntent(Intent searchIntent) {
        if (Intent.ACTION_SEARCH.equals(searchIntent.getAction())) {
            String query = searchIntent.getStringExtra(SearchManager.QUERY);
            AsyncSearch asyncSearch = new AsyncSearch();
            asyncSearch.execute(query);
        }
    }

    private void setupToolbar(){

        mToolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        mToolbar.setTitle("Search results");

        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    /**
     * doInBackground assigns mPubCoursesFull on a worker thread. The search only reads it after
     * onPostExecute, which runs on the UI thread.
     */
    private class AsyncCourseList extends AsyncTask<Void, Void, List<PubCourse>> {

        @Override
        protected List<PubCourse> doInBackground(Void... voids) {
            mPubCoursesFull = mAppDataManager.queryPubCourses();
            return mPubCoursesFull;
        }

        @Override
        protected void onPostExecute(List<PubCourse> result) {
            handleSearchIntent(intent); //This is the search resolver, using local cache

        }

    }

    private class AsyncSearch extends AsyncTask<String, Void, List<PubCourse>> {

        String queryStr;

        @Override
        protected void onPreExecute() {

            // The list and count are hidden while filtering and shown again in onPostExecute.
            mProgBar.setVisibility(View.VISIBLE);
            mTitleView.setVisibility(View.GONE);

            listView.setVisibility(View.GONE);

        }

        @Override
        protected List<PubCourse> doInBackground(String... params) {
            // The query is lower-cased once and compared with lower-cased fields, so matching
            // ignores case. An empty query is contained in every string and so matches every
            // course.
            queryStr = params[0].toLowerCase();
            List<PubCourse> results = new ArrayList<PubCourse>();

            //Loop through all courses and look for the query string inside.
            for(int i=0; i < mPubCoursesFull.size(); i++){

                String title = mPubCoursesFull.get(i).getTitle().toLowerCase();
                String code = mPubCoursesFull.get(i).getCode().toLowerCase();
                String keywords = mPubCoursesFull.get(i).getKeywords();

                // The else-if chain adds each course at most once even when several fields match.
                // Keywords may be null and are then skipped.
                if(title.contains(queryStr)){
                    results.add(mPubCoursesFull.get(i));
                }else if(code.contains(queryStr)){
                    results.add(mPubCoursesFull.get(i));
                }else if(keywords != null && keywords.toLowerCase().contains(queryStr)){
                    results.add(mPubCoursesFull.get(i));
                }

            }

            return results;
        }

        @Override
        protected void onPostExecute(List<PubCourse> result) {

            mPubCoursesResult = result;

            // With no matches only the message changes. The adapter is not replaced, so the list
            // keeps whatever adapter it already had, which is none after the first search.
            if(mPubCoursesResult.size() == 0){
                mTitleView.setText("No courses matching '" + queryStr + "'");
            }else{
                notifyAdapter(mPubCoursesResult, queryStr);
            }

            mProgBar.setVisibility(View.GONE);
            mTitleView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.VISIBLE);
        }

    }

    //Call on adapter from search activity, updates list when new query performed.
    public void notifyAdapter(List<PubCourse> pubCoursesList, String queryString){

        //For displaying correct 'course/courses' grammar
        String courseGrammar;
        // The count is read from mPubCoursesResult rather than the parameter; the caller passes
        // that same list. For example, 1 gives "1 course matching 'x'" and 3 gives "3 courses
        // matching 'x'".
        if(mPubCoursesResult.size() == 1){
            courseGrammar = " course ";
        }else{
            courseGrammar = " courses ";
        }

        mTitleView.setText(mPubCoursesResult.size() + courseGrammar + "matching '" + queryString + "'");

        // A new adapter is built for each search. The swipe listener's notifyDataSetChanged calls
        // go to this field, so it must point at the adapter holding mPubCoursesResult.
        adapter = new PubCourseAdapter(this, pubCoursesList);
        listView.setAdapter(adapter);

    }

    //Start intent to web view activity
    public void handleWebViewIntent(String url, boolean isFav, String origin, boolean isDirect){
        //Clean up any stray html tags from the data
        String cleanUrl = url.replaceAll("<a href=", "").replaceAll(">", "");

        // The path has already had anchor markup stripped, e.g. "<a href=abc/123>" becomes
        // "abc/123". The extra keys "url", "fav", "key" and "dir" must match what
        // CourseWebViewActivity reads.
        Intent webIntent = new Intent(this, CourseWebViewActivity.class);
        webIntent.putExtra("url", cleanUrl);
        webIntent.putExtra("fav", isFav);
        webIntent.putExtra("key", origin);
        webIntent.putExtra("dir", isDirect);
        startActivity(webIntent);
    }

}
