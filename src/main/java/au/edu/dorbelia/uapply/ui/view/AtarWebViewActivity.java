/*
 * Shows the ATAR estimator page inside a WebView. The URL is a base address followed by the query
 * string from the launching intent's url_params extra. The base comes from the atar_url default
 * preference when it is non-empty, otherwise from a fixed address. A private WebViewClient records
 * load errors. When a page finishes, it hides the progress bar and shows either the page or an
 * error panel. The panel's retry button reloads the same URL.
 */
package au.edu.dorbelia.uapply.ui.view;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import au.edu.dorbelia.uapply.R;

/**
 * Allow the user to access the admissions ATAR web estimator while remaining
 * within the application.
 *
 */
public class AtarWebViewActivity extends AppCompatActivity {

    private static final String TAG = "ATAR-webview";
    private static final String DEFAULT_URL = "https://www3.admissions-centre.example/atar";
    private static final String TEST_URL = "https://apply.admissions-centre.example/atar/api/atar";

    private String atar_url;
    private Toolbar mToolbar;
    private WebView mWebView;
    private LinearLayout mProgBar;
    private RelativeLayout mErrContainer;
    final Activity activity = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A window feature must be requested before content is set, so this comes before
        // super.onCreate and setContentView.
        getWindow().requestFeature(Window.FEATURE_PROGRESS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.atar_webview);

        // Check for Raw URL value used to determine whether test or production
        atar_url = PreferenceManager.getDefaultSharedPreferences(this).getString("atar_url", "");
        mToolbar = (Toolbar) findViewById(R.id.main_toolbar);
        mWebView = (WebView) findViewById(R.id.atar_view);
        mProgBar = (LinearLayout) findViewById(R.id.prog_bar_container);

        // Create our error container and assign its image our icon font
        mErrContainer = (RelativeLayout) findViewById(R.id.conn_err_container);
        // The error image is a text view drawing a glyph from this icon font, so it needs the
        // typeface rather than a drawable.
        Typeface iconFont = Typeface.createFromAsset(getAssets(), "fonts/ionicons.ttf");
        TextView errImg = (TextView) findViewById(R.id.conn_error_img);
        errImg.setTypeface(iconFont);

        // Create our retry button on the error view and handle retry request
        Button retryBtn = (Button) findViewById(R.id.conn_retry_button);
        retryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hide error container and show progress bar so user knows view is loading
                mErrContainer.setVisibility(View.GONE);
                // The progress bar is shown again because the client hides it in onPageFinished.
                mProgBar.setVisibility(View.VISIBLE);

                // Reload current atar page
                mWebView.loadUrl(buildUrl());
            }
        });

        // The client is installed before the first loadUrl so that errors on the initial load are
        // caught.
        setupToolbar();
        setupWebView();
        mWebView.loadUrl(buildUrl());
    }

    public void setupToolbar() {
        // If the layout has no main_toolbar, toolbar setup is skipped entirely.
        if (mToolbar != null) {
            float elevation = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                    getResources().getDisplayMetrics());

            mToolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
            mToolbar.setTitle(getResources().getString(R.string.atar_webview_title));
            // View.setElevation only exists from API 21, hence the version check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mToolbar.setElevation(elevation);
            }
            mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        }
    }

    public void setupWebView() {
        mWebView.getSettings().setBuiltInZoomControls(true);
        // Pinch zoom stays available while the on-screen zoom buttons are hidden.
        mWebView.getSettings().setDisplayZoomControls(false);
        // With a WebViewClient set, links open inside this WebView instead of handing off to
        // another app.
        mWebView.setWebViewClient(new AtarWebViewClient());
    }

    public String buildUrl() {
        if (atar_url.equals("")) {
            // For example, a url_params of "/api/atar?studentNum=123&pin=4567&state=1" is appended
            // directly to the base address.
            return DEFAULT_URL + getIntent().getStringExtra("url_params");
        }
        return atar_url + getIntent().getStringExtra("url_params");
    }

    private class AtarWebViewClient extends WebViewClient {

        /**
         * Set by an error during a load and read at onPageFinished, then cleared so the next load
         * starts clean.
         */
        private boolean hasLoadError = false;

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // This only records the failure. The visible switch to the error panel waits for
            // onPageFinished.
            hasLoadError = true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Hide progress bar
            mProgBar.setVisibility(View.GONE);
            // On error the page is hidden and the error panel is shown. A later successful retry
            // makes the WebView visible again, while the retry handler has already hidden the
            // panel.
            if (hasLoadError) {
                mWebView.setVisibility(View.GONE);
                mErrContainer.setVisibility(View.VISIBLE);
            } else {
                mWebView.setVisibility(View.VISIBLE);
            }
            hasLoadError = false;
        }
    }
}
