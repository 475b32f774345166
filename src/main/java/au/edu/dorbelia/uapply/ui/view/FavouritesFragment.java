package au.edu.dorbelia.uapply.ui.view;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import au.edu.dorbelia.uapply.MainActivityMat;
import au.edu.dorbelia.uapply.R;
import au.edu.dorbelia.uapply.db.AppDataManager;
import au.edu.dorbelia.uapply.model.dao.PubCourse;
import au.edu.dorbelia.uapply.ui.adapter.FavouriteAdapter;

import butterknife.ButterKnife;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;

import java.util.ArrayList;
import java.util.List;

/**
 * FavouritesFragment
 * <p/>
 * A fragment for displaying the list of favourite courses. Courses can be
 * removed from the list by swiping a row and tapping the delete item.
 */
public class FavouritesFragment
        extends Fragment {

    //Listener for click events in favourites list
    public interface OnFavouriteListItemClick {
        void onFavouriteItemClick(String instCode, String courseID, boolean
                direct);
    }
    /**
     * Constants
     */
    private static final int SECTION_NUMBER = 4;
    /**
     * Passed to qrySetFavourite to clear the favourite flag.
     */
    private static final int FALSE = 0;

    /*
     * Item views, bound by FavouritesFragment$$ViewBinder
     */
    SwipeMenuListView mListView;
    TextView mTitleView;
    TextView mEmptyView;
    TextView mEmptyIcon;

    /** Members */
    private List<PubCourse> mFavourites = new ArrayList<>();
    private AppDataManager mAppDataManager;
    private OnFavouriteListItemClick mClickEventCallback;
    private FavouriteAdapter adapter;
    private TextView urlView;
    private boolean isVisible;
    private int listSize;
    private Parcelable listState;

    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);

        // If the list is empty, get the data manager
        if (mFavourites.size() == 0) {

            mAppDataManager = AppDataManager.get(activity);
        }
        ((MainActivityMat) activity).onSectionAttached(SECTION_NUMBER);

        try {

            // If the host lacks the interface, the error is only logged and mClickEventCallback
            // keeps its previous value.
            mClickEventCallback = (OnFavouriteListItemClick) activity;
        } catch (ClassCastException e) {

            Log.i("Favs", "Interface not implemented by host Activity");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the view to the container.
        View v = inflater.inflate(R.layout.fragment_uapply_favourites, container, false);
        // Binding must come before anything below touches mEmptyIcon or mListView.
        ButterKnife.bind(this, v);

        // Create typeface for empty list view icon
        Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(),
                "fonts/ionicons.ttf");
        // The empty-list icon is a glyph drawn from this icon font.
        mEmptyIcon.setTypeface(typeface);

        // Set up swipe menu to delete rows from favourites list
        SwipeMenuCreator creator = new SwipeMenuCreator() {

            @Override
            public void create(SwipeMenu menu) {

                //Dynamic pixel width calculation
                int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        90, getResources().getDisplayMetrics());

                // create "delete" item
                SwipeMenuItem deleteItem = new SwipeMenuItem(getActivity());

                // set background for the item
                deleteItem.setBackground(R.color.Red);

                // set item width
                deleteItem.setWidth(width);

                // set a icon
                deleteItem.setIcon(R.drawable.ic_delete_white_36dp);

                //add the item to list
                menu.addMenuItem(deleteItem);
            }
        };

        // set creator
        mListView.setMenuCreator(creator);

        // Handle swipe menu item click event
        mListView.setOnMenuItemClickListener(new
                SwipeMenuListView.OnMenuItemClickListener() {

                    @Override
                    public boolean onMenuItemClick(int position, SwipeMenu menu,
                            int index) {
                        //Record database action
                        mAppDataManager.qrySetFavourite(mFavourites.get(position).getId()
                                .toString(), FALSE);

                        // Reset adapter to reflect data deletion
                        mFavourites.remove(position);
                        adapter.notifyDataSetChanged();

                        // Check if list is empty
                        if (mFavourites.size() == 0 && isVisible) {

                            // Toggle empty list view
                            toggleViewVisibility(View.GONE, false);
                        } else if (mFavourites.size() == 1) {
                            mTitleView.setText("1 course");
                        } else {
                            mTitleView.setText(mFavourites.size() + " courses");
                        }
                        return false;
                    }
                });

        // Handles itemclick events
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position,
                    long id) {
                // Get the database query data
                String courseCode = mFavourites.get(position).getInst().getInstCode()
                        .toLowerCase() + "/" + mFavourites.get(position).getGroupCode();
                String rowId = mFavourites.get(position).getId().toString();

                // Get whether the institution is direct entry or not
                boolean isDirectEntry = mFavourites.get(position).getInst().isDirect();

                // Forward click events to the Activity
                mClickEventCallback.onFavouriteItemClick(courseCode, rowId,
                        isDirectEntry);
            }
        });
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // Restore the saved list size
        if (savedInstanceState != null) {

            listSize = savedInstanceState.getInt("listSize");
        }
    }

    @Override
    public void onResume() {

        super.onResume();

        // Refresh list of favourites when Fragment is reloaded
        mFavourites = mAppDataManager.qryFavouriteCourses();
        adapter = new FavouriteAdapter(getActivity(), mFavourites);
        mListView.setAdapter(adapter);

        // Check if favourites list is empty
        if (mFavourites.size() != 0) {

            // Show the list title and hide the empty view
            toggleViewVisibility(View.VISIBLE, true);

            // Change title view based on number of courses in favourites
            if (mFavourites.size() == 1) {
                // Singular wording for exactly one course, plural otherwise.
                mTitleView.setText(mFavourites.size() + " course");

            } else {

                mTitleView.setText(mFavourites.size() + " courses");
            }
        }
        //Otherwise, show the empty view
        else {
            // Toggle empty list view
            toggleViewVisibility(View.GONE, false);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // Get the size of the favourites list for the bundle
        listSize = mFavourites.size();
        outState.putInt("listSize", listSize);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {

        listState = mListView.onSaveInstanceState();
        super.onPause();
    }

    /**
     * The visibility argument applies only to the title. A true isViewVisible hides the empty text
     * and icon, and false shows them. Callers pass VISIBLE with true or GONE with false.
     */
    public void toggleViewVisibility(int visibility, boolean isViewVisible) {

        // Use method to toggle visibility of list and empty view
        mTitleView.setVisibility(visibility);
        isVisible = isViewVisible;
        mEmptyView.setVisibility((isViewVisible ? View.GONE : View.VISIBLE));
        mEmptyIcon.setVisibility((isViewVisible ? View.GONE : View.VISIBLE));

    }

}
