/*
 * Hosts the ATAR screens under a toolbar whose navigation arrow closes the activity. onCreate must
 * look up the toolbar before calling setupToolbar, because each setup step uses that field.
 */
package au.edu.dorbelia.uapply.ui.view;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.View;

import au.edu.dorbelia.uapply.R;
import au.edu.dorbelia.uapply.util.BuildUtility;

public class AtarHostActivity extends AppCompatActivity {

    private Toolbar mToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.atar_activity);
        mToolbar = (Toolbar) findViewById(R.id.main_toolbar);
        setupToolbar();
    }

    public void setupToolbar() {
        mToolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        mToolbar.setTitle(getResources().getString(R.string.atar_toolbar_title));
        // The icon and title are set before the toolbar becomes the support action bar.
        setSupportActionBar(mToolbar);

        float elevation = getElevationInDpUnits();
        setToolbarElevationIfDeviceCompatible(elevation);

        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private float getElevationInDpUnits() {
        // Converts 8 dp to pixels for the current screen, so a density of 2.0 gives 16 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                getResources().getDisplayMetrics());
    }

    private void setToolbarElevationIfDeviceCompatible(float elevation) {
        // Elevation is only applied when BuildUtility reports the device as capable. Otherwise the
        // toolbar keeps no shadow.
        if (BuildUtility.isMaterialDesignCapable()) {
            mToolbar.setElevation(elevation);
        }
    }
}
