/*
 * Hosts the app's main screen: a toolbar, a navigation drawer and one content container whose
 * fragment is swapped as drawer items are chosen, starting with the home fragment. Drawer choices,
 * back presses and search clicks all go through selectDrawerItem, which builds the new fragment,
 * records whether back should return to Home and commits the swap after a short delay so the
 * drawer can close first. Course and favourite clicks from the fragments open a web view activity
 * with the course link and list context as extras. Activity results are passed on to the courses
 * fragment through the ActivityResultCallback interface.
 */
package au.edu.dorbelia.uapply;

import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import au.edu.dorbelia.uapply.db.AppDataManager;
import au.edu.dorbelia.uapply.model.dao.PubCourse;
import au.edu.dorbelia.uapply.ui.view.AboutFragment;
import au.edu.dorbelia.uapply.ui.view.CourseWebViewActivity;
import au.edu.dorbelia.uapply.ui.view.CoursesFragment;
import au.edu.dorbelia.uapply.ui.view.FavouritesFragment;
import au.edu.dorbelia.uapply.ui.view.HomeFragment;
import au.edu.dorbelia.uapply.ui.view.InstitutionsFragment;
import au.edu.dorbelia.uapply.ui.view.UserFragment;
import au.edu.dorbelia.uapply.util.helper.BackPressedListener;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.List;

public class MainActivityMat extends AppCompatActivity
        implements CoursesFragment.OnAppDataSetLoad,
        HomeFragment.ItemClickListener,
        CoursesFragment.OnCourseListItemClick,
        FavouritesFragment.OnFavouriteListItemClick,
        UserFragment.OnSignInStatusChange,
        BackPressedListener, SharedPreferences.OnSharedPreferenceChangeListener
{
    private Toolbar                 mToolbar;
    private CharSequence            mTitle;
    private TextView                mDrawerHeader;
    private DrawerLayout            mDrawer;
    private NavigationView          mNavView;
    private ActionBarDrawerToggle   mDrawerToggle;

    private Handler                 mHandler;
    /**
     * Set by selectDrawerItem when the screen being left is titled "Home", so onBackPressed then
     * returns to Home instead of leaving; it is cleared when any other screen is left.
     */
    private boolean                 showHomeOnBack;

    private GoogleApiClient         mGoogleApiClient;
    private Location                mLastLocation;
    private boolean                 isSetCurrLocation;
    private int                     radius;

    private List<PubCourse>         mCourseFull;
    private SharedPreferences       preferences;

    /**
     * Static, so it is reachable without an instance of this activity; it is reassigned each time
     * selectDrawerItem creates a courses fragment.
     */
    public static CoursesFragment   mCourseFragment;
    private FavouritesFragment      mFavFragment;

    /**
     * Assigned only in selectDrawerItem, when a courses fragment is created; onActivityResult
     * depends on this assignment.
     */
    private ActivityResultCallback  mResultCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_material);

        AppDataManager.get(this);   //  Make sure it instantiates to receive update

        mHandler = new Handler();

        // Default shared preferences of the app
        preferences =
                PreferenceManager.getDefaultSharedPreferences(this);

        // Instantiates the Material Design Toolbar as the app's Action Bar
        mToolbar = (Toolbar) findViewById(R.id.main_toolbar);
        setSupportActionBar(mToolbar);

        // DrawerLayout sets up primary screen navigation options (Courses etc)
        mDrawer = (DrawerLayout) findViewById(R.id.drawer_layout_mat);

        // Instantiates and assigns a Toggle button to show/hide the drawer.
        mDrawerToggle = setupDrawerToggle();
        mDrawer.setDrawerListener(mDrawerToggle);

        // Instantiates DrawerHeader Text View for user display name.
        mDrawerHeader = (TextView) findViewById(R.id.nav_header_text);

        // Find our drawer view
        mNavView = (NavigationView) findViewById(R.id.nav_view);

        // Setup Drawer Content
        setupDrawerContent(mNavView);

        // On recreation the fragment manager restores the previous fragment, so the home fragment
        // is added only when the container is empty; without this check a second fragment would
        // replace the restored one.
        if (getSupportFragmentManager().findFragmentById(R.id.container_view) == null) {
            getSupportFragmentManager().
                    beginTransaction().replace(R.id.container_view, new HomeFragment()).commit();

            mTitle = "Home";
            setTitle(mTitle);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        preferences =
                PreferenceManager.getDefaultSharedPreferences(this);
        // Paired with the unregister call in onDestroy.
        preferences.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        preferences =
                PreferenceManager.getDefaultSharedPreferences(this);
        preferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Listener for click on item in the course list
     *  Starts Course Display WebView, passing in the relevant course
     *  url string, whether the selection came from the Fav list click
     *  and the current preference selection
     * @param course Course url string
     */
    @Override
    public void onCourseItemClick(String course,
                                  boolean isfav,
                                  String pref,
                                  int pos,
                                  boolean dir)
    {
        final String ARG_LABEL = "<a href=";
        final String ARG_CLOSE = ">";

        // Takes off the anchor wrapper by deleting each literal "<a href=" and ">" (neither has
        // regex metacharacters), so "<a href=abc>" becomes "abc"; quotes around the link are not
        // removed.
        String result = course.replaceAll(ARG_LABEL, "").replaceAll(ARG_CLOSE, "");

        Intent intent = new Intent(MainActivityMat.this, CourseWebViewActivity.class);
        // The web view activity gets the link, the favourite flag, the preference key, the list
        // position and the direction flag under these extra keys.
        intent.putExtra("url", result);
        intent.putExtra("fav", isfav);
        intent.putExtra("key", pref);
        intent.putExtra("pos", pos);
        intent.putExtra("dir", dir);
        startActivity(intent);
    }

    @Override
    public void onFavouriteItemClick(String course, String pref, boolean dir)
    {
        final String ARG_LABEL = "<a href=";
        final String ARG_CLOSE = ">";

        String result = course.replaceAll(ARG_LABEL, "").replaceAll(ARG_CLOSE, "");

        Intent intent = new Intent(MainActivityMat.this, CourseWebViewActivity.class);
        intent.putExtra("url", result);
        // Always marked as a favourite, and no "pos" extra is added, unlike onCourseItemClick.
        intent.putExtra("fav", true);
        intent.putExtra("key", pref);
        intent.putExtra("dir", dir);
        startActivity(intent);
    }

    @Override
    public void onAppDataLoad(List<PubCourse> pub_course_list)
    {
        // Keeps the course list given by the courses fragment once its data has loaded.
        mCourseFull = pub_course_list;
    }

    /**
     * Only sets mTitle for positions 1 to 5, or the app name for any other number; the title is
     * shown later, when onPostCreate, onConfigurationChanged or the delayed commit in
     * selectDrawerItem calls setTitle.
     */
    public void onSectionAttached(int number)
    {
        // Reinstate Title in Activity's ActionBar when the fragment
        // is created or changed.
        switch (number) {
            case 1:
                mTitle = "Home";
                break;
            case 2:
                mTitle = getString(R.string.title_section1);
                break;
            case 3:
                mTitle = getString(R.string.title_section2);
                break;
            case 4:
                mTitle = getString(R.string.title_section3);
                break;
            case 5:
                mTitle = getString(R.string.title_section4);
                break;
            default:
                mTitle = getResources().getString(R.string.app_name);
                break;
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The search action is added only while the activity title is exactly "Courses", so it
        // relies on the drawer item title matching that text; the menu is rebuilt on each
        // invalidateOptionsMenu call, such as when the drawer opens or closes.
        if (getTitle().equals("Courses"))
        {
            getMenuInflater().inflate(R.menu.course_search, menu);
            SearchManager searchManager =
                    (SearchManager) getSystemService(Context.SEARCH_SERVICE);
            SearchView searchView =
                    (SearchView) menu.findItem(R.id.action_search).getActionView();
            ComponentName cn = getComponentName();
            // Links the search view to this activity's searchable configuration, so submitted
            // queries go to the search intent set up for this component.
            searchView.setSearchableInfo(searchManager.getSearchableInfo(cn));
        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Let the drawer toggle handle the item first
        if (mDrawerToggle.onOptionsItemSelected(item))
            return true;
        else
            return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Called after state restoration so the drawer indicator matches whether the drawer is
        // open.
        mDrawerToggle.syncState();
        setTitle(mTitle);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggle
        mDrawerToggle.onConfigurationChanged(newConfig);
        setTitle(mTitle);
    }

    private void setupDrawerContent(NavigationView navigationView) {
        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem menuItem) {
                        selectDrawerItem(menuItem);
                        return true;
                    }
                });
    }

    /**
     * Shared by drawer taps, onSearchClick and onBackPressed(int), so every screen change follows
     * the same steps; any menu id not listed falls back to the courses fragment.
     */
    public void selectDrawerItem(MenuItem menuItem) {
        // Create a new fragment and specify the fragment to show based on nav item clicked
        Fragment fragment = null;
        Class fragmentClass;
        switch (menuItem.getItemId()) {
            case R.id.nav_courses:
                fragmentClass = CoursesFragment.class;
                break;
            case R.id.nav_institutions:
                fragmentClass = InstitutionsFragment.class;
                break;
            case R.id.nav_favourites:
                fragmentClass = FavouritesFragment.class;
                break;
            case R.id.nav_about:
                fragmentClass = AboutFragment.class;
                break;
            case R.id.nav_home:
                fragmentClass = HomeFragment.class;
                break;
            case R.id.nav_user:
                fragmentClass = UserFragment.class;
                break;
            default:
                fragmentClass = CoursesFragment.class;
        }

        try {
            // Fragments are built by reflection, so each class needs a public no-argument
            // constructor; errors from this or from the cast below are caught and printed.
            fragment = (Fragment) fragmentClass.newInstance();

            if (fragment.getClass() == CoursesFragment.class)
            {
                mCourseFragment = (CoursesFragment) fragment;
                // The courses fragment becomes the target for activity results, which requires it
                // to implement ActivityResultCallback.
                this.mResultCallback = (ActivityResultCallback) fragment;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Insert the fragment by replacing any existing fragment
        final FragmentTransaction ft = getSupportFragmentManager().beginTransaction()
                .replace(R.id.container_view, fragment);

        //  Set flag so that back press returns to Home when leaving the Home screen
        if (mToolbar.getTitle().equals("Home"))
            showHomeOnBack = true;
        else
            showHomeOnBack = false;

        // Set action bar title
        mTitle = menuItem.getTitle();

        // Set the menuItem to be highlighted in the nav drawer
        menuItem.setChecked(true);

        // Invalidates the "Menu" in the toolbar and repopulates(Forces a repaint with updated
        // content)
        invalidateOptionsMenu();

        //  Gives the drawer time to close before launching the fragment
        mHandler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // The transaction is built at once but committed 250 ms later, together with the
                // title change, so the drawer's closing is not held up by the fragment swap; until
                // then the toolbar still shows the old title.
                ft.commit();
                setTitle(mTitle);
            }
        }, 250);

        // Close the Navigation Drawer
        mDrawer.closeDrawers();
    }

    @Override
    public void onBackPressed()
    {
        // After leaving Home for Courses the flag is true, so back goes to Home; leaving Courses
        // left the flag false, so a second back press gets the default behaviour.
        if (showHomeOnBack)
            onBackPressed(1);
        else
            super.onBackPressed();
    }

    @Override
    public void onPrefClick()
    {
    }

    private ActionBarDrawerToggle setupDrawerToggle()
    {
        return new ActionBarDrawerToggle(this,  mDrawer, mToolbar,
                R.string.drawer_open, R.string.drawer_close)
        {
            public void onDrawerClosed(View view)
            {
                super.onDrawerClosed(view);
                invalidateOptionsMenu();
            }

            public void onDrawerOpened(View drawerView)
            {
                super.onDrawerOpened(drawerView);
                invalidateOptionsMenu();
            }

            public void onDrawerSlide(View drawerView, float offset)
            {
                // Passes 0 instead of the real offset, so the toggle icon stays in its closed
                // state while the drawer slides.
                super.onDrawerSlide(drawerView, 0);
            }
        };
    }

    /**
     *  Callback for any changes in Shared Preferences
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key)
    {
    }

    /**
     *  Forwards activity results to the current result callback
     */
    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent intent)
    {
        // Hands every activity result, whatever its request code, to the courses fragment last
        // created by selectDrawerItem.
        mResultCallback.onResolution(requestCode, responseCode, intent);
    }

    @Override
    public void onSearchClick()
    {
        // Opens the courses screen through the same path as a drawer tap, so the title, the back
        // flag and the delayed commit are handled the same way.
        selectDrawerItem(mNavView.getMenu().findItem(R.id.nav_courses));
    }

    @Override
    public void onBackPressed(int current)
    {
        Menu menu = mNavView.getMenu();
        // Values 1 to 4 open Home, Courses, Institutions and Favourites; any other value does
        // nothing, so the activity stays as it is.
        switch (current)
        {
            case 1:
                selectDrawerItem(menu.findItem(R.id.nav_home));
                break;
            case 2:
                selectDrawerItem(menu.findItem(R.id.nav_courses));
                break;
            case 3:
                selectDrawerItem(menu.findItem(R.id.nav_institutions));
                break;
            case 4:
                selectDrawerItem(menu.findItem(R.id.nav_favourites));
                break;
        }
    }

    @Override
    public void onStatusChange(boolean change, String accountName)
    {
    }
}
