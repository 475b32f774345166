/*
 * Hosts the applicant's preference list and connects it to the two add tabs, the add-course dialog
 * and the search dialog. When a tab reports a picked course, the activity stores that course and
 * which tab it came from. It then opens a dialog whose checkboxes are pre-set from the preferences
 * already held. On a positive click it builds a CoursePreference, appends it to the list fragment
 * and calls back the tab the course came from. The tab fields are set only in onTabCreated, so the
 * dialog and search callbacks depend on that call having come first.
 */
package au.edu.dorbelia.uapply;

import android.app.DialogFragment;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import au.edu.dorbelia.uapply.model.CoursePreference;
import au.edu.dorbelia.uapply.model.dao.PubCourse;
import au.edu.dorbelia.uapply.ui.custom.AddCourseDialog;
import au.edu.dorbelia.uapply.ui.custom.preference.SearchDialog;
import au.edu.dorbelia.uapply.ui.view.PrefAddCourseFragment;
import au.edu.dorbelia.uapply.ui.view.PrefAddFavFragment;
import au.edu.dorbelia.uapply.ui.view.PreferenceChooserFragment;
import au.edu.dorbelia.uapply.ui.view.PreferenceFragment;

/**
 * Manages the applicant's course preferences: the list of them, and the tabs that add a
 * preference from the favourites or from all courses.
 */
public class PreferenceMgrActivity extends AppCompatActivity implements
        PrefAddCourseFragment.AddFromCourseListener,
        PrefAddFavFragment.AddFromFavListener,
        PreferenceChooserFragment.OnTabFragmentCreated,
        AddCourseDialog.AddCourseListener,
        SearchDialog.SearchDialogListener {

    /**
     * Tag used both to add the list fragment and to find it again. A recreated activity therefore
     * reuses the fragment the FragmentManager restored.
     */
    private static final String PREF_TAG = "preferences";

    /**
     * mPrefFragment holds the preferences. The two tab fragments stay null until onTabCreated
     * reports them.
     */
    private PreferenceFragment mPrefFragment;
    private PrefAddCourseFragment mCourseFragment;
    private PrefAddFavFragment mFavFragment;

    // The course whose offerings are shown in the add dialog
    private PubCourse mSelectedCourse;
    // Whether that course was picked in the favourites tab, not the courses tab
    private boolean mAddedFromFav;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pref_manager);

        Toolbar toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        toolbar.setTitle("Course preferences");
        setSupportActionBar(toolbar);
        // The toolbar's back arrow closes this activity instead of navigating up.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Found by its tag: the tabs, when open, sit above it in the same container
        mPrefFragment = (PreferenceFragment) getSupportFragmentManager().findFragmentByTag(PREF_TAG);
        // Only adds a fragment when none was restored under the tag; adding one each time would
        // stack a second list in the same container after recreation.
        if (mPrefFragment == null) {
            mPrefFragment = new PreferenceFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.pref_container, mPrefFragment, PREF_TAG).commit();
        }
    }

    /**
     * Called by the chooser once its tabs exist. onDialogPositiveClick and onSearchClick
     * dereference these references.
     */
    @Override
    public void onTabCreated(PrefAddCourseFragment courseFrag, PrefAddFavFragment favFrag) {
        mCourseFragment = courseFrag;
        mFavFragment = favFrag;
    }

    @Override
    public void onAddFromCourse(PubCourse course, String title, CharSequence[] offerings,
                                String[] codes, boolean[] selectable) {
        // The flag picks which tab gets courseAddedCallback after a positive click.
        mAddedFromFav = false;
        showAddCourseDialog(course, title, offerings, codes, selectable);
    }

    @Override
    public void onAddFromFav(PubCourse course, String title, CharSequence[] offerings,
                             String[] codes, boolean[] selectable) {
        mAddedFromFav = true;
        showAddCourseDialog(course, title, offerings, codes, selectable);
    }

    /**
     * codes, offerings and selectable are parallel arrays of one length, one entry per offering.
     * currPrefs is built to match, so the dialog can show which offerings are already preferences.
     * For example, codes {A, B} with B already held gives currPrefs {false, true}. The course is
     * kept for the later positive click.
     */
    private void showAddCourseDialog(PubCourse course, String title, CharSequence[] offerings,
                                     String[] codes, boolean[] selectable) {
        mSelectedCourse = course;
        // An empty codes array gives an empty currPrefs and a dialog with no offerings.
        boolean[] currPrefs = new boolean[codes.length];
        for (int i = 0; i < codes.length; i++) {
            currPrefs[i] = mPrefFragment.hasOffering(codes[i]);
        }
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putStringArray("codes", codes);
        args.putCharSequenceArray("dates", offerings);
        args.putBooleanArray("currPrefs", currPrefs);
        args.putBooleanArray("selectable", selectable);
        AddCourseDialog dialog = new AddCourseDialog();
        dialog.setArguments(args);
        // Shown through the framework FragmentManager, not the support one that holds the list
        // fragment.
        dialog.show(getFragmentManager(), "add_course");
    }

    /**
     *  An offering date was picked: it becomes the applicant's last preference
     */
    @Override
    public void onDialogPositiveClick(String courseCode, String commDate) {
        // The name combines the course title and campus name, so a title T at campus C is stored
        // as "T at C". It relies on mSelectedCourse from the last showAddCourseDialog.
        CoursePreference preference = new CoursePreference();
        preference.setCourseCode(mSelectedCourse.getCode());
        preference.setCourseName(mSelectedCourse.getTitle() + " at " + mSelectedCourse.getCampus().getName());
        preference.setCourseOfferingCode(courseCode);
        preference.setCommencementDate(commDate);
        // Acknowledgement text and status start as empty strings rather than being left unset.
        preference.setAckText("");
        preference.setStatus("");
        mPrefFragment.addPreference(preference);

        // Tells the same tab the course was picked in, so that tab can update its own list.
        if (mAddedFromFav)
            mFavFragment.courseAddedCallback(mSelectedCourse);
        else
            mCourseFragment.courseAddedCallback(mSelectedCourse);
    }

    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {
        dialog.dismiss();
    }

    @Override
    public void onSearch() {
        // The dialog's text returns through onSearchClick.
        new SearchDialog().show(getFragmentManager(), "search");
    }

    @Override
    public void onSearchClick(String text) {
        // Search results go only to the courses tab.
        mCourseFragment.searchCallback(text);
    }
}
