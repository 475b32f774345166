/*
 * Hosts a toolbar and two tabs in a ViewPager for choosing a preference: favourites at position 0
 * and course search at position 1. setupPager reuses tab fragments the child FragmentManager has
 * restored, or makes new ones carrying this fragment's own arguments. It then gives both to the
 * host through OnTabFragmentCreated so the host can call them directly. The TabLayout is bound to
 * the pager once it has been laid out, and setTabIcons then handles the icon swaps and the page
 * change on tab selection.
 */
package au.edu.dorbelia.uapply.ui.view;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import au.edu.dorbelia.uapply.R;

import java.util.ArrayList;
import java.util.List;

public class PreferenceChooserFragment extends Fragment {

    private final static String TAG = "PrefChooserFrag";

    private OnTabFragmentCreated mActivityCallback;
    private ViewPager mPager;
    private TabLayout mTabLayout;
    private PagerAdapter mAdapter;
    private PrefAddCourseFragment courseFragment;
    private PrefAddFavFragment favFragment;
    private Toolbar mToolbar;
    /**
     * Filled icons for the selected tab, indexed by tab position: 0 favourites, 1 search.
     */
    private int[] icons = new int[]{
            R.drawable.ic_star_white_24dp,
            R.drawable.ic_search_white_24dp
    };
    /**
     * Outline icons for unselected tabs, indexed the same way as icons.
     */
    private int[] unselectedIcons = new int[]{
            R.drawable.ic_star_border_black_24dp,
            R.drawable.ic_search_black_24dp
    };

    /**
     * Implemented by the host to receive both tab fragments once the pager has its adapter.
     */
    public interface OnTabFragmentCreated{
        void onTabCreated(PrefAddCourseFragment courseFrag,
                          PrefAddFavFragment favFrag);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mActivityCallback = (OnTabFragmentCreated) activity;
        } catch (ClassCastException e){
            Log.e(TAG, "Interface not implemented by host Activity");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.pref_tab, container, false);

        mToolbar = (Toolbar) v.findViewById(R.id.pref_tab_toolbar);
        mToolbar.setTitle("Add preference");
        mToolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back closes this screen by popping the activity's fragment back stack.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        mPager = (ViewPager) v.findViewById(R.id.pref_pager);
        mTabLayout = (TabLayout) v.findViewById(R.id.pref_tab_layout);

        // A freshly inflated view has not been laid out, so the listener path normally runs. It
        // fires after setupPager below has given the pager its adapter, from which
        // setupWithViewPager builds the tabs.
        if (ViewCompat.isLaidOut(mTabLayout)){
            // View is already laid out
            mTabLayout.setupWithViewPager(mPager);
            setTabIcons();
        } else {
            mTabLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // View layout has changed, set up pager with Tablayout
                    mTabLayout.setupWithViewPager(mPager);
                    setTabIcons();
                    mTabLayout.removeOnLayoutChangeListener(this); // remove listener as no longer needed
                }
            });
        }
        setupPager(mPager);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Tab 0 starts with the filled icon and tab 1 with the outline one, matching the pager's first
     * page.
     */
    private void setTabIcons(){
        if (mTabLayout != null){
            mTabLayout.getTabAt(0).setIcon(icons[0]);
            mTabLayout.getTabAt(1).setIcon(unselectedIcons[1]);
            mTabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(final TabLayout.Tab tab) {
                    int position = tab.getPosition();
                    // The filled icon is set at once, and the page changes 150 milliseconds later.
                    tab.setIcon(icons[position]);
                    new Handler().postDelayed(new Runnable(){
                        @Override
                        public void run() {
                            mPager.setCurrentItem(tab.getPosition());}}, 150);
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                    int position = tab.getPosition();
                    // The tab being left goes back to its outline icon.
                    tab.setIcon(unselectedIcons[position]);
                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                }
            });
        }
    }

    private void setupPager(ViewPager pager){
        // FragmentPagerAdapter tags each page "android:switcher:<pager id>:<position>", so after a
        // restore the existing fragments are found by these tags and reused instead of duplicated.
        mAdapter = new PagerAdapter(getChildFragmentManager());
        // Tabs restored with this fragment are the ones the pager shows again
        courseFragment = (PrefAddCourseFragment) getChildFragmentManager().findFragmentByTag(mAdapter.getTag(1));
        if (courseFragment == null) {
            courseFragment = new PrefAddCourseFragment();
            // Shares this fragment's arguments, which must hold the "codes" array that both tabs
            // read.
            courseFragment.setArguments(getArguments());
        }
        favFragment = (PrefAddFavFragment) getChildFragmentManager().findFragmentByTag(mAdapter.getTag(0));
        if (favFragment == null) {
            favFragment = new PrefAddFavFragment();
            favFragment.setArguments(getArguments());
        }
        // The order of adding fixes the positions, favourites 0 and search 1, matching the tags
        // looked up above and the icon arrays.
        mAdapter.add(favFragment);
        mAdapter.add(courseFragment);
        pager.setAdapter(mAdapter);
        // The host receives the fragments only after the pager has its adapter.
        mActivityCallback.onTabCreated(courseFragment, favFragment);
    }

    /**
     * Serves a fixed list of fragments, which add fills before the adapter is set on the pager.
     */
    private class PagerAdapter extends FragmentPagerAdapter {

        private final List<Fragment> mFragList = new ArrayList<>();

        public PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragList.get(position);
        }

        @Override
        public int getCount() {
            return mFragList.size();
        }

        public void add(Fragment frag){
            mFragList.add(frag);
        }

        private String getTag(int pos){
            // Builds the same tag FragmentPagerAdapter assigns with its default item id, which
            // equals the position.
            return "android:switcher:" + R.id.pref_pager + ":" + pos;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // No titles are given, so the tabs show only the icons set in setTabIcons.
            return null;
        }
    }
}
