/*
 * Shows one course's web page inside a WebView and lets the user mark the course as a favourite.
 * onCreate builds the page URL from intent extras, then an AsyncTask downloads the raw HTML off
 * the main thread. If text comes back, the extra-info div is hidden and the edited HTML is loaded;
 * if not, the WebView loads the URL itself. A WebViewClient hands every link tap to an external
 * app and swaps in a retry panel when a load reports an error. Favourite menu items write through
 * AppDataManager and raise the static dataSetChanged flag.
 */
package au.edu.dorbelia.uapply.ui.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import au.edu.dorbelia.uapply.R;
import au.edu.dorbelia.uapply.db.AppDataManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;

public class CourseWebViewActivity extends AppCompatActivity {

    /**
     * Static, so it outlives this activity; set true whenever a menu item other than home is
     * handled.
     */
    public static boolean dataSetChanged;
    private static final String TAG = "WebViewActivity";
    /**
     * Integer flag values passed to qrySetFavourite when a course is set or cleared as a
     * favourite.
     */
    private static final int FALSE = 0;
    private static final int TRUE = 1;
    /**
     * Base for every course page; onCreate appends an optional apply-direct/ segment, the url
     * extra and URL_EXT.
     */
    private static final String URL = "https://www.dorbelia.edu.au/undergraduate/courses/";
    private static final String URL_EXT = ".shtml";
    private String url;
    private WebView mWebView;
    private Toolbar mToolbar;
    private RelativeLayout mErrContainer;
    private AppDataManager mAppDataManager;
    private boolean isDir, isFav;
    private String key;
    private int pos;

    final Activity activity = this;

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView, or Android throws at runtime.
        getWindow().requestFeature(Window.FEATURE_PROGRESS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.course_detail_webview);

        mToolbar = (Toolbar) findViewById(R.id.main_toolbar);
        mWebView = (WebView) findViewById(R.id.course_webview);
        mErrContainer = (RelativeLayout) findViewById(R.id.conn_err_container);

        TextView connErrText = (TextView) findViewById(R.id.conn_error_img);
        connErrText.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/ionicons.ttf"));

        Button tryAgain = (Button) findViewById(R.id.conn_retry_button);
        //noinspection ResourceType
        tryAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The panel is hidden before retrying; onPageFinished shows it again if the new
                // load also fails.
                mErrContainer.setVisibility(View.GONE);
                new AsyncHtmlParser().execute();
            }
        });

        setupToolbar();
        setupWebView();

        mAppDataManager = AppDataManager.get(this);
        isDir = getIntent().getBooleanExtra("dir", false);
        if (isDir) {
            // For example, dir true and a url extra of abc give
            // .../courses/apply-direct/abc.shtml; a missing extra concatenates as the text null.
            url = URL + "apply-direct/" + getIntent().getStringExtra("url") + URL_EXT;
        } else {
            url = URL + getIntent().getStringExtra("url") + URL_EXT;
        }

        // The download starts before isFav, key and pos are read, which is fine because only the
        // menu uses them.
        new AsyncHtmlParser().execute();

        try {
            isFav = getIntent().getBooleanExtra("fav", false);
            key = getIntent().getStringExtra("key");
            pos = getIntent().getIntExtra("pos", -1);
        } catch (Exception e) {
            Log.i(TAG, "No such intent.extra!");
        }
    }

    public void setupToolbar() {
        if (mToolbar != null) {
            // Converts 8dp to pixels for the current screen density; it is applied only on
            // Lollipop and later, where setElevation exists.
            float elevation = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());

            mToolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
            mToolbar.setTitle(getString(R.string.title_section5));

            setSupportActionBar(mToolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setHomeButtonEnabled(true);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mToolbar.setElevation(elevation);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The favourite menu appears only when a key was passed and it is not search; isFav picks
        // which of the two menus is inflated.
        if (key != null && !key.equals("search")) {
            if (isFav) {
                getMenuInflater().inflate(R.menu.course_fav_true, menu);
            } else {
                getMenuInflater().inflate(R.menu.course_fav_false, menu);
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem mi) {
        switch (mi.getItemId()) {
            case android.R.id.home:
                // Home returns early, so leaving the page does not set dataSetChanged.
                finish();
                return true;
            case R.id.action_set_fav:
                isFav = true;
                mAppDataManager.qrySetFavourite(key, TRUE);
                break;
            case R.id.action_clear_fav:
                isFav = false;
                mAppDataManager.qrySetFavourite(key, FALSE);
                break;
        }
        // Reached after setting or clearing a favourite and for any unmatched item; invalidating
        // the menu reruns onPrepareOptionsMenu so the shown icon follows isFav.
        dataSetChanged = true;
        invalidateOptionsMenu();
        return super.onOptionsItemSelected(mi);
    }

    public void setupWebView() {
        // Enable JavaScript
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setDisplayZoomControls(false);
        mWebView.setWebViewClient(new CourseWebViewClient());
    }

    private String parseHtml() {
        // An empty result tells onPostExecute that nothing was downloaded, whether the request
        // failed or the page was blank.
        String outputHtml = "";
        try {
            URL target = new URL(url);
            // Try-with-resources closes the stream; readLine drops line ends, so each line gets a
            // newline appended again.
            try (BufferedReader in = new BufferedReader(new InputStreamReader(target.openStream()))) {
                String inputLine;
                while ((inputLine = in.readLine()) != null) {
                    outputHtml += inputLine + "\n";
                }
            }
        } catch (MalformedURLException e) {
            Log.i(TAG, "Malformed URL error : " + e.getMessage());
        } catch (IOException e) {
            Log.i(TAG, "IO error : " + e.getMessage());
        }
        return outputHtml;
    }

    private class AsyncHtmlParser extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            return parseHtml();
        }

        @Override
        protected void onPostExecute(String html) {
            // On an empty download the WebView fetches the URL itself, so load errors still reach
            // CourseWebViewClient and the retry panel.
            if (html.equals("")) {
                mWebView.loadUrl(url);
            } else {
                // Only the exact opening tag text is matched; a div with other attributes or a
                // different attribute order stays visible.
                String contents = html.replaceAll("<div id=\"extra-info\">", "<div id=\"extra-info\" style=\"display:none\">");
                // With a null base URL, relative links and resources in the page do not resolve
                // against the course site.
                mWebView.loadDataWithBaseURL(null, contents, "text/html", "UTF-8", null);
            }
        }
    }

    private class CourseWebViewClient extends WebViewClient {
        /**
         * Set by onReceivedError and reset in onPageFinished, so each load starts without a stale
         * error.
         */
        private boolean hasLoadError = false;

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every navigation opens in an external app; returning true stops the WebView from
            // loading it.
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(browserIntent);
            return true;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
            hasLoadError = true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // A failed load hides the WebView and shows the retry panel in its place.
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
