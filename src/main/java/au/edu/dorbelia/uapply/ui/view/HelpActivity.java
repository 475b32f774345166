/*
 * Shows a help page in a WebView under a toolbar whose back arrow finishes the activity. onCreate
 * wires the views, sets up the toolbar and WebView client, then loads the page. Link taps inside
 * the page open in an external viewer. The client records any load error and, when the page
 * finishes, shows either the WebView or an error panel whose retry button hides the panel and
 * reloads the same address.
 */
package au.edu.dorbelia.uapply.ui.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import au.edu.dorbelia.uapply.R;

public class HelpActivity extends AppCompatActivity {
    private Context context;

    private Toolbar mToolbar;
    private WebView mWebView;
    private RelativeLayout mErrContainer;

    /**
     * The single page loaded both on start and on each retry.
     */
    private static final String URL = "https://www.dorbelia.edu.au/mobile/help/help_android.shtml";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.course_detail_webview);
        context = this;

        mToolbar = (Toolbar) findViewById(R.id.main_toolbar);
        mWebView = (WebView) findViewById(R.id.course_webview);
        mErrContainer = (RelativeLayout) findViewById(R.id.conn_err_container);

        TextView errIcon = (TextView) findViewById(R.id.conn_error_img);
        TextView errText = (TextView) findViewById(R.id.conn_err_view);
        // The icon font is applied to both error views so they can render glyphs from that font
        // asset.
        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/ionicons.ttf");
        errIcon.setTypeface(tf);
        errText.setTypeface(tf);

        Button retryButton = (Button) findViewById(R.id.conn_retry_button);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The panel is hidden before reloading, and onPageFinished then decides again
                // which view to show.
                mErrContainer.setVisibility(View.GONE);
                mWebView.loadUrl(URL);
            }
        });

        setupToolbar();
        setupWebView();

        mWebView.loadUrl(URL);
    }

    public void setupToolbar() {
        mToolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        mToolbar.setTitle("Help");

        setSupportActionBar(mToolbar);

        // Converts 8dp to pixels for the current screen; for example, at density 2.0 this gives 16
        // pixels.
        final float elevation = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources()
                .getDisplayMetrics());

        // setElevation exists only from API 21, so older devices skip it.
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

    public void setupWebView() {
        mWebView.getSettings().setBuiltInZoomControls(true);
        // Pinch zoom stays enabled while the on-screen zoom buttons are hidden.
        mWebView.getSettings().setDisplayZoomControls(false);
        mWebView.setWebViewClient(new CourseWebViewClient());
    }

    private class CourseWebViewClient extends WebViewClient {
        /**
         * Set by onReceivedError and read and cleared in onPageFinished, so each load starts
         * without an error.
         */
        private boolean hasLoadError = false;

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
            // Returning true stops the WebView from loading the link itself, since an external app
            // handles it.
            return true;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String
                failingUrl) {
            hasLoadError = true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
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
