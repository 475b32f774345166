/*
 * Shows an offer-related web page in a WebView, under a toolbar whose back icon closes the screen.
 * onCreate binds the views, sets up the toolbar and WebView, then loads the URL taken from the
 * "url" intent extra. OfferWebViewClient tracks load errors and, when a page finishes, hides the
 * progress bar and shows either the page or an error panel whose retry button reloads the same
 * URL.
 */
package au.edu.dorbelia.uapply.ui.view;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import au.edu.dorbelia.uapply.R;

/*
 * Simple WebViewActivity to allow users to view any Offer-relevant web
 * links on their phone.
 */
public class OfferWebViewActivity extends AppCompatActivity {
	private WebView mWebView;
	private LinearLayout mProgBar;
	private RelativeLayout mErrContainer;
	private Toolbar mToolbar;
	
	private static final String DEFAULT_URL = "https://offers.example/offers/staticPages/";

	@Override
	public void onCreate(Bundle bundle) {
		// Window features must be requested before any content is set, so this comes before
		// super.onCreate and setContentView.
		getWindow().requestFeature(Window.FEATURE_PROGRESS);
		super.onCreate(bundle);
		setContentView(R.layout.atar_webview);
		mToolbar = (Toolbar) findViewById(R.id.main_toolbar);
		mWebView = (WebView) findViewById(R.id.atar_view);
		mProgBar = (LinearLayout) findViewById(R.id.prog_bar_container);
		mErrContainer = (RelativeLayout) findViewById(R.id.conn_err_container);
		
		TextView errorImg = (TextView) findViewById(R.id.conn_error_img);
		errorImg.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/ionicons.ttf"));
		Button retryBtn = (Button) findViewById(R.id.conn_retry_button);
		retryBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Retry swaps the error panel back to the progress bar, which onPageFinished hides
				// again when the reload ends.
				mErrContainer.setVisibility(View.GONE);
				mProgBar.setVisibility(View.VISIBLE);
				mWebView.loadUrl(buildUrl());
			}
		});
		
		setupToolbar();
		setupWebView();
		mWebView.loadUrl(buildUrl());
	}

	private void setupToolbar() {
		if (mToolbar != null) {
			mToolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
			mToolbar.setTitle("More information");
			mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}
	}

	private void setupWebView() {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		params.setMargins(0, 0, 0, 0);
		mWebView.setLayoutParams(params);
		// Pages may need JavaScript; pinch zoom stays on while the on-screen zoom buttons are
		// hidden.
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setBuiltInZoomControls(true);
		mWebView.getSettings().setDisplayZoomControls(false);
		mWebView.setWebViewClient(new OfferWebViewClient());
	}
	
	private String buildUrl() {
		String url = getIntent().getStringExtra("url");
		// The "url" extra must be present, since it is dereferenced here. Only the exact name
		// "no_brochure_link.html" becomes DEFAULT_URL plus that name; any other value, such as a
		// full link, is loaded unchanged.
		return (url.equals("no_brochure_link.html") ? (DEFAULT_URL + url) : url);
	}
	
	private class OfferWebViewClient extends WebViewClient {
		/**
		 * Set by onReceivedError during a load and read by onPageFinished, which decides which
		 * view to show.
		 */
		private boolean hasLoadError = false;
		
		@Override
		public void onReceivedError(WebView view, int errorCode,
		String description, String failingUrl) {
			hasLoadError = true;
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			mProgBar.setVisibility(View.GONE);
			if (hasLoadError) {
				mWebView.setVisibility(View.GONE);
				mErrContainer.setVisibility(View.VISIBLE);
			} else {
				mWebView.setVisibility(View.VISIBLE);
			}
			// Cleared after each finished page so a retry is judged only by its own errors.
			hasLoadError = false;
		}
	}
}
