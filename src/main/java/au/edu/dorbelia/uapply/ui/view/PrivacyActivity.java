/*
 * Shows the privacy statement layout under a toolbar whose back arrow closes the screen.
 */
package au.edu.dorbelia.uapply.ui.view;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.View;

import au.edu.dorbelia.uapply.R;
import au.edu.dorbelia.uapply.util.BuildUtility;

/**
 * Displays the privacy statement of the app
 */
public class PrivacyActivity extends AppCompatActivity {

    // Toolbar
    private Toolbar mToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.privacy);

        // The privacy layout must contain a toolbar with this id, as setupToolbar uses it at once.
        mToolbar = (Toolbar) findViewById(R.id.main_toolbar);
        setupToolbar();
    }

    /**
     * Sets up main toolbar.
     */
    private void setupToolbar() {
        mToolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        mToolbar.setTitle(getResources().getString(R.string.privacy_title));
        setSupportActionBar(mToolbar);
        // View.setElevation exists only from Lollipop, so older devices skip it. 8 dp becomes
        // pixels by screen density, e.g. 16 px at density 2.
        if (BuildUtility.isMaterialDesignCapable()) {
            mToolbar.setElevation(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                    getResources().getDisplayMetrics()));
        }
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing the activity returns to whatever screen started it.
                finish();
            }
        });
    }
}
