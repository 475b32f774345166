/*
 * Builds the home screen from its layout and gives each row a click action. The search row is
 * passed to the host activity through ItemClickListener, the ATAR and help rows start their own
 * activities, and an update row links to the app's store page. The host activity serves as both
 * the callback and the preference source in onAttach, and the icon font is loaded in onCreate.
 * Both are used later when views are built and shown, so the code relies on the lifecycle order
 * onAttach, onCreate, onCreateView, onResume. The boolean preference "update" controls whether the
 * update row is shown, and tapping the update button clears it.
 */
package au.edu.dorbelia.uapply.ui.view;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import au.edu.dorbelia.uapply.MainActivityMat;
import au.edu.dorbelia.uapply.R;

public class HomeFragment extends Fragment {

    private static final String TAG = "HomeFrag";
    /**
     * Section number reported to the host activity through onSectionAttached each time this
     * fragment attaches.
     */
    private static final int SECTION_NUMBER = 1;

    // Containing views
    private FrameLayout mContainer;
    private LinearLayout mSearchRow;
    private LinearLayout mAtarRow;
    private LinearLayout mHelpRow;
    private LinearLayout mOfferRow;
    private LinearLayout mPrefRow;
    private LinearLayout mUpdateRow;
    private Button mUpdateButton;

    private TextView searchIcon;
    private TextView atarIcon;
    private TextView helpIcon;
    private TextView offerIcon;
    private TextView prefIcon;
    private Typeface ionic;
    private Snackbar upBar;

    // Required interface to make events part of parent Activity
    private ItemClickListener mActivityCallback;
    public interface ItemClickListener {
        void onSearchClick();
        void onPrefClick();

    }
    /**
     * Default shared preferences of the host, set in onAttach and read both in onResume and by the
     * update button.
     */
    private SharedPreferences mPreferences;

    @Override
    public void onAttach(Activity a) {
        super.onAttach(a);
        // Check that the container activity has implemented the callback
        // interface; if not, only log it
        try {
            mActivityCallback = (ItemClickListener) a;
        } catch (ClassCastException e) {
            Log.d(TAG, "MainActivityMat required to implement interface");
        }
        mPreferences = PreferenceManager.getDefaultSharedPreferences(a);
        ((MainActivityMat) a).onSectionAttached(SECTION_NUMBER);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loaded here because onCreate runs before onCreateView, where each icon TextView gets
        // this typeface as its views are built; the font is read from the app assets each time the
        // fragment is created.
        ionic = Typeface.createFromAsset(getActivity().getAssets(), "fonts/ionicons.ttf");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.home_fragment_alt, container, false);

        mContainer = (FrameLayout) rootView.findViewById(R.id.home_container);

        mSearchRow = (LinearLayout) rootView.findViewById(R.id.home_search_button);
        searchIcon = (TextView) rootView.findViewById(R.id.search_icon);
        searchIcon.setTypeface(ionic);
        mSearchRow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Callback
                mActivityCallback.onSearchClick();
            }
        });
        mAtarRow = (LinearLayout) rootView.findViewById(R.id.home_atar_button);
        atarIcon = (TextView) rootView.findViewById(R.id.atar_icon);
        atarIcon.setTypeface(ionic);
        mAtarRow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), AtarHostActivity.class);
                startActivity(intent);
            }
        });
        mHelpRow = (LinearLayout) rootView.findViewById(R.id.home_help_button);
        helpIcon = (TextView) rootView.findViewById(R.id.help_icon);
        helpIcon.setTypeface(ionic);
        mHelpRow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), HelpActivity.class);
                startActivity(intent);
            }
        });
        // Container that will show update message
        mUpdateRow = (LinearLayout) rootView.findViewById(R.id.update_container);
        // Update Button
        mUpdateButton = (Button) rootView.findViewById(R.id.update_button);
        mUpdateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String appPackageName = getActivity().getPackageName();
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (Exception anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }
                // Reset pref
                SharedPreferences.Editor editor = mPreferences.edit();
                // Clearing the flag hides the row on return: the flag is true before the tap and
                // false after, so the next onResume sets the row from VISIBLE to GONE. apply
                // updates the in-memory value at once and writes to disk in the background.
                editor.putBoolean("update", false);
                editor.apply();
            }
        });
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checked on every resume, so a flag set or cleared while the fragment was paused takes
        // effect; a missing key reads as false and hides the row.
        if (mPreferences.getBoolean("update", false)) {
            mUpdateRow.setVisibility(View.VISIBLE);
        } else {
            mUpdateRow.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

}
