/*
 * Fetches the applicant's course offers from a remote service and lists them, with loading, empty
 * and error states. onCreate wires the views and starts CheckOffersAsync. Its background step
 * builds a URL from stored preferences, opens an HTTPS connection and parses the JSON body through
 * OfferServiceParser. The UI step then copies the parsed list into the shared offers field and an
 * OfferAdapter. Tapping a row opens OfferDetailActivity with that offer's fields, and a response
 * sent back from there is written into the adapter at the same position.
 */
package au.edu.dorbelia.uapply.ui.view;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import au.edu.dorbelia.uapply.R;
import au.edu.dorbelia.uapply.model.CourseOffer;
import au.edu.dorbelia.uapply.ui.adapter.OfferAdapter;
import au.edu.dorbelia.uapply.util.HttpsConnectionHelper;
import au.edu.dorbelia.uapply.util.SharedPrefUtility;
import au.edu.dorbelia.uapply.util.helper.AesEncryptionHelper;
import au.edu.dorbelia.uapply.util.helper.TypefaceHelper;
import au.edu.dorbelia.uapply.util.parser.OfferServiceParser;

import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

public class OfferActivity extends AppCompatActivity {
	private static final String TAG = "Offers";
	private static final String REQUEST_GET = "GET";
    private static final String URL_PREFIX = "https://www3.admissions.example/offers";
    private static final String URL_SUFFIX = "/api/offers?";
	private static final String URL = "https://www32.admissions.example/offers/api/offers?";
	private static final int CONNECT_TIMEOUT = 15000;
	private static final int READ_TIMEOUT = 10000;
    /**
     * Ties the launch in the item listener to the check in onActivityResult; results carrying any
     * other request code are ignored.
     */
    private static final int REQUEST_CODE = 1001;
	/**
	 * Holds the activity so the anonymous listeners can build intents and the adapter, since
	 * inside a listener this refers to the listener.
	 */
	private Context context;
	private HttpsConnectionHelper mConnection; 
	private OfferServiceParser mParser;
	private SharedPrefUtility mPrefUtility;
	private OfferAdapter adapter;
	private Toolbar mToolbar;
	private LinearLayout mProgBar, mNoOfferContainer, mErrContainer;
	private TextView mOfferCountView, mOfferDiscView;
	private ListView mListView;
	/**
	 * Stays null until the first successful fetch; row positions index straight into it, so its
	 * order must match the adapter's.
	 */
	private List<CourseOffer> offers;

	@Override
	protected void onCreate(Bundle savedInstanceState) {	
		super.onCreate(savedInstanceState);
        setContentView(R.layout.offer_list_main);
		context = this;
        mPrefUtility = new SharedPrefUtility(this);
		mProgBar = (LinearLayout) findViewById(R.id.prog_bar_container);
		mErrContainer = (LinearLayout) findViewById(R.id.offer_conn_err);
		TextView errImgView = (TextView) findViewById(R.id.conn_error_img);
		TypefaceHelper tHelper = new TypefaceHelper(this);
		errImgView.setTypeface(tHelper.getIonicTypeface());
		Button reconButton = (Button) findViewById(R.id.conn_retry_button);
		// Each retry starts a new task instance, because an AsyncTask can be executed only once.
		reconButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mErrContainer.setVisibility(View.GONE);
				mProgBar.setVisibility(View.VISIBLE);
				new CheckOffersAsync().execute();
			}
		});
		mNoOfferContainer = (LinearLayout) findViewById(R.id.no_offer_cont);
		TextView noOfferView = (TextView) findViewById(R.id.no_offer_img);
		noOfferView.setTypeface(tHelper.getIonicTypeface());
		mToolbar = (Toolbar) findViewById(R.id.offer_toolbar);
		setupToolbar();
		mOfferCountView = (TextView) findViewById(R.id.offer_count_view);
		mOfferDiscView = (TextView) findViewById(R.id.offer_disc_view);
		mListView = (ListView) findViewById(R.id.offer_listview);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Intent offerDetailIntent = new Intent(context, OfferDetailActivity.class);
			// The row position is used both to pick the offer and to send as "position", so the
			// returned response can be mapped back to the same row.
			setIntentParams(offerDetailIntent, offers.get(position), position);
			startActivityForResult(offerDetailIntent, REQUEST_CODE);
			}
		});
		new CheckOffersAsync().execute();
	}
	
	/**
	 * The extra keys must match what the detail screen reads; onActivityResult reads "position"
	 * back from the result intent.
	 */
	private void setIntentParams(Intent offerDetailIntent, CourseOffer course, int pos) {
		offerDetailIntent.putExtra("acceptOnline", course.canAcceptOnline());
		offerDetailIntent.putExtra("offCode", course.getCourseCode());
		offerDetailIntent.putExtra("offDate", course.getDate());
		offerDetailIntent.putExtra("code", course.getDisplayedCourseCode());
		offerDetailIntent.putExtra("startDate", course.getStartDate());
		offerDetailIntent.putExtra("name", course.getCourseDesc());
		offerDetailIntent.putExtra("text", course.getText());
        offerDetailIntent.putExtra("link", course.getBrochureLink());
        offerDetailIntent.putExtra("note1", course.getNote1());
        offerDetailIntent.putExtra("note2", course.getNote2());
		offerDetailIntent.putExtra("response", course.getResponseCode());
		offerDetailIntent.putExtra("responseDate", course.getResponseDate());
		offerDetailIntent.putExtra("position", pos);
	}
	
	private void setupToolbar() {
		if(mToolbar != null) {
			mToolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
			mToolbar.setTitle("Offers");
			mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					OfferActivity.this.finish();
				}
			});
		}
	}
	
	@Override     
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {	
		super.onActivityResult(requestCode, resultCode, data);
		// A result is applied only if it matches REQUEST_CODE and is RESULT_OK, so a cancelled
		// detail screen leaves the list unchanged.
		if (requestCode == REQUEST_CODE && resultCode == RESULT_OK) {	
			String offerResponse = data.getStringExtra("offResponse");
			// The defaults 0 and -1 mark missing extras; for example, a result without "position"
			// gives -1, which isValidResponse rejects.
			long offResponseDate = data.getLongExtra("offResponseDate", 0);
			int pos = data.getIntExtra("position", -1);
			if(isValidResponse(offerResponse, offResponseDate, pos)) {
				displayOfferResponseStatus(offerResponse, offResponseDate, pos);
			}
		}
	}
	
	private boolean isValidResponse(String offerResponse, long offResponseDate, int pos ) {
		// All three must hold: a non-empty response, a non-zero date and a real row position.
		return !offerResponse.equals("") && offResponseDate != 0 && pos != -1;		
	}
	
	private void displayOfferResponseStatus(String response, long offResponseDate, int pos) {	
		// Changes the adapter's data at pos, then notifyDataSetChanged redraws the visible rows.
		adapter.updateOfferResponseStatus(response, offResponseDate, pos);
		adapter.notifyDataSetChanged();
	} 
	
	/**
	 * Builds the request as base + "/api/offers?refNum=" + ref + "&pin=" + pin, where the base is
	 * the "offer_url" preference or URL_PREFIX when that is null or empty.
	 */
	private String buildOffersUrl() { 
		String refNum = mPrefUtility.getStoredStringValue("ref_num");
        String storedSalt = mPrefUtility.getStoredStringValue("salt");
        String storedPin = mPrefUtility.getStoredStringValue("pin");
        // The pin is stored encrypted next to its salt and is decrypted here with that salt, just
        // before the request is built.
        String decryptedPin = getDecryptedPin(storedPin, storedSalt);
		String userUrl = mPrefUtility.getStoredStringValue("offer_url");
        if(userUrl == null || userUrl.equals("")) {
            userUrl = URL_PREFIX;
        }
        return userUrl + URL_SUFFIX + "refNum=" + refNum + "&pin=" + decryptedPin;
	}

    private String getDecryptedPin(String pin, String salt) {
        return AesEncryptionHelper.doDecryptPin(pin, salt);
    }
	
	/**
	 * A malformed URL is swallowed, and null is returned instead of an exception.
	 */
	private URL setOfferServiceUrl(String url) {
		try {
			return createUrlFromString(url);		
		} catch (MalformedURLException e) {}
			return null;
	}
	
	private URL createUrlFromString(String url) throws MalformedURLException {
		return new URL(url);
	}
	
	/**
	 * Returns true only when connecting and the response check both pass; a non-OK response is
	 * turned into an IOException, so it takes the same false path as a network failure.
	 */
	private boolean connectToOfferService(URL url) {
			try {
				mConnection = createHttpsConnection(url);
				mConnection.setConnectionParameters();
				mConnection.httpsConnect();	
				if(!mConnection.isHttpsResponseOK()) {
					throw new IOException();
				}
				return true;
			} catch (IOException e) {
				return false;
			}
	}
	
	private HttpsConnectionHelper createHttpsConnection(URL url) {
		return new HttpsConnectionHelper(url, READ_TIMEOUT, CONNECT_TIMEOUT, REQUEST_GET);
	}
	
	/**
	 * The finally block disconnects whether parsing succeeds or throws, and the result is true
	 * only when parsing finished without an IOException.
	 */
	private boolean processInputStream() {
		try {
			JsonReader reader = setupNewJsonReader();
			parseJson(reader);
		} catch (IOException e) {
			return false;
		} finally {
			mConnection.httpsDisconnect();
		}
		return true;
	}
	
	private JsonReader setupNewJsonReader() throws IOException {
		return new JsonReader(new InputStreamReader(getOfferServiceStream()));
	}
	
	private InputStream getOfferServiceStream() throws IOException {
		return mConnection.getHttpsConnectionInputStream();
	}
	
	private void parseJson(JsonReader reader) throws IOException {
			// A new parser is made on each run so a retry never reuses old results; onPostExecute
			// reads its list afterwards.
			mParser = new OfferServiceParser(reader);
			mParser.consumeOfferService();			
	}
	
	/**
	 * The String arguments are unused; everything the request needs comes from preferences.
	 */
	private class CheckOffersAsync extends AsyncTask<String, Void, Boolean> {
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgBar.setVisibility(View.VISIBLE);
			// The toolbar is shown again only on success, so the error and retry screen has no
			// back button.
			mToolbar.setVisibility(View.GONE);
			mOfferCountView.setVisibility(View.GONE);
			mListView.setVisibility(View.GONE);
		}

		@Override
		protected Boolean doInBackground(String... args) {	
			// Runs off the UI thread, so URL building, the network call and parsing never block
			// the screen.
			URL offerService = setOfferServiceUrl(buildOffersUrl());
			if(connectToOfferService(offerService)) {
				return processInputStream();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			mProgBar.setVisibility(View.GONE);
			// There are three outcomes: the offers list, the empty view when the parsed list has
			// no items, or the error view when any step failed.
			if(result) {		
				mToolbar.setVisibility(View.VISIBLE);
				offers = mParser.getOfferList();
				if(hasOffers()) {
					updateViewToDisplayOffers();
				} else {
					displayNoOffersView();
				}
			}
			else {
				displayErrorView();
			}	
		}
	}
	
	private boolean hasOffers() {
		// Calls size directly, so the parser must hand back a non-null list.
		return offers.size() > 0;
	}
	
	private void updateViewToDisplayOffers() {	
		// A new adapter replaces any previous one on each successful load;
		// displayOfferResponseStatus relies on it existing once rows are shown.
		adapter = new OfferAdapter(context, offers);
		// Singular only for exactly one: a size of 1 shows "1 offer" and a size of 3 shows "3
		// offers".
		mOfferCountView.setText(offers.size() == 1 ? offers.size() + " offer" : offers.size() + " offers");
		mOfferCountView.setVisibility(View.VISIBLE);
		mListView.setAdapter(adapter);
		mListView.setVisibility(View.VISIBLE);
		mOfferDiscView.setVisibility(View.VISIBLE);
	}
	
	private void displayNoOffersView() {
		// Nothing in this class hides this view again, even when the screen is reloaded.
		mNoOfferContainer.setVisibility(View.VISIBLE);
	}
	
	private void displayErrorView() {
		// The retry button hides this container again before starting the next attempt.
		mErrContainer.setVisibility(View.VISIBLE);
	}
}
