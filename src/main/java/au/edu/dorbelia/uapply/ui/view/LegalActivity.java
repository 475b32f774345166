/*
 * Builds a legal screen that shows the Google Play services open source licence text under a
 * toolbar whose back arrow closes the screen. onCreate inflates the layout, stores the toolbar in
 * the field and then configures it, so the field must be assigned before setupToolbar runs. A null
 * licence result is replaced by a fixed string resource.
 */
package au.edu.dorbelia.uapply.ui.view;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import au.edu.dorbelia.uapply.R;
import au.edu.dorbelia.uapply.util.BuildUtility;

import com.google.android.gms.common.GoogleApiAvailability;

public class LegalActivity extends AppCompatActivity {

    // Toolbar
    private Toolbar mToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.legal);

        // If the layout lacks this toolbar id, the field stays null and setupToolbar skips all
        // toolbar setup.
        mToolbar = (Toolbar) findViewById(R.id.main_toolbar);
        setupToolbar();

        TextView aboutView = (TextView) findViewById(R.id.about_legal_content);
        String licenceInfo = getGoogleOpenSourceSoftwareLicenceInfo();
        // A null licence string falls back to the legal_no_licence resource, so the view is never
        // left empty.
        if (licenceInfo != null) {
            aboutView.setText(licenceInfo);
        } else {
            aboutView.setText(getResources().getString(R.string.legal_no_licence));
        }
    }

    /**
     * Sets up main toolbar.
     */
    private void setupToolbar() {
        if (mToolbar != null) {
            // Setup navigation icon, title and elevation
            mToolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
            mToolbar.setTitle(getResources().getString(R.string.legal_title));
            // Link to ActionBar
            setSupportActionBar(mToolbar);
            // Compatibility option that will only set elevation if the current runtime
            // device is material design capable
            setToolbarElevationIfDeviceCompatible(getElevationInDpUnits());
            // Attach navigation click event listener to toolbar
            mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Finishing returns the user to whatever screen started this one.
                    finish();
                }
            });
        }
    }

    private float getElevationInDpUnits() {
        // Converts 8 dp to pixels using the screen density, e.g. density 2.0 gives 16.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
    }

    private void setToolbarElevationIfDeviceCompatible(float elevationInDpUnits) {
        // Elevation is only set when BuildUtility reports material design capability; otherwise
        // the toolbar keeps its default look.
        if (BuildUtility.isMaterialDesignCapable()) {
            mToolbar.setElevation(elevationInDpUnits);
        }
    }

    private String getGoogleOpenSourceSoftwareLicenceInfo() {
        // The result may be null, which onCreate handles.
        return GoogleApiAvailability.getInstance().getOpenSourceSoftwareLicenseInfo(this);
    }
}
