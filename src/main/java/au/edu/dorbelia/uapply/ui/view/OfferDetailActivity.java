/*
 * Shows one offer passed in through the launching Intent and lets the applicant accept or reject
 * it online. onCreate fills the views and picks which status text, buttons and disclaimer to show
 * from the offer's response code. Accept or Reject sets the accept flag and opens a confirmation
 * OfferDialog, which calls back through doProcessOfferResponse. AsyncOfferResponse then posts the
 * choice to the offer response service and parses the JSON reply with OfferServiceParser. On
 * success the new response date and code go into the Intent returned to the caller and into the
 * status views; on failure the caller gets RESULT_CANCELED and an error dialog is shown.
 */
package au.edu.dorbelia.uapply.ui.view;

import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import au.edu.dorbelia.uapply.R;
import au.edu.dorbelia.uapply.ui.custom.AbstractDialog;
import au.edu.dorbelia.uapply.ui.custom.OfferDialog;
import au.edu.dorbelia.uapply.util.HttpsConnectionHelper;
import au.edu.dorbelia.uapply.util.SharedPrefUtility;
import au.edu.dorbelia.uapply.util.helper.AesEncryptionHelper;
import au.edu.dorbelia.uapply.util.helper.OfferDetailIntentHelper;
import au.edu.dorbelia.uapply.util.helper.TypefaceHelper;
import au.edu.dorbelia.uapply.util.parser.OfferServiceParser;

import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * OfferDetailActivity
 * 
 * Displays a single offer and lets the applicant accept or reject it online
 * through the offer response service.
 */
public class OfferDetailActivity extends AppCompatActivity implements
		OfferDialog.OnOfferStatusChange {
	
	private static final String TAG = "OfferDetails";
	/**
	 * Handed to HttpsConnectionHelper by createHttpsConnection, read timeout first and connect
	 * timeout second.
	 */
	private static final int READ_TIMEOUT = 10000;
	private static final int CONNECT_TIMEOUT = 15000;
	private static final String REQUEST_POST = "POST";
	private static final String URL_SUFFIX = "/api/offers/respond";
	/**
	 * Response codes compared with the offer's code in setupOfferResponsePanel and with the
	 * parser's code after a reply; any other value takes the default branch.
	 */
	private static final String REJECTED = "R";
	private static final String ACCEPTED = "A";
	private static final String PENDING = "U";

	/**
	 * Booleans for the set*Visibility helpers, which map true to View.VISIBLE and false to
	 * View.GONE; they are not the View int constants.
	 */
	private static final boolean VISIBLE = true;
	private static final boolean GONE = false;

	/**
	 * A new connection is made for each request on the background thread, then used to write the
	 * body and read the reply; it is disconnected on connect failure or in processInputStream's
	 * finally block.
	 */
	private HttpsConnectionHelper mConnection;
	private OfferDetailIntentHelper mOfferDetails;
	/**
	 * Set in doInBackground and read in onPostExecute only when the result is true, which can only
	 * happen after parseJson has run.
	 */
	private OfferServiceParser mParser;
	private SharedPrefUtility mPrefUtility;

	/**
	 * Kept so the anonymous click listener can build an Intent, since this inside the listener
	 * refers to the listener.
	 */
	private Context context = this;
	private LinearLayout mProgBarContainer;
	private ScrollView mScrollView;
	private Toolbar mToolbar;
	private Button mInfoButton;
	private Button mAcceptButton;
	private Button mRejectButton;
	private TextView mOfferStatusView;
	private TextView mOfferStatusIcon;
	private TextView mOfferTextView;
	private TextView mOfferAccDisc;
	private TextView mNote1View;
	private TextView mNote2View;
	/**
	 * Written by the last Accept or Reject click before the dialog opens and read on the
	 * background thread when the POST body is built, so that click decides the value sent.
	 */
	private boolean accept;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.offer_details_main);
		mPrefUtility = new SharedPrefUtility(this);
		mOfferDetails = new OfferDetailIntentHelper(getIntent());
		TypefaceHelper typefaceHelper = new TypefaceHelper(this);
		// Decides whether a pending offer shows the Accept and Reject buttons or only explanatory
		// text.
		boolean offerAcceptableInApply = mOfferDetails.isAcceptOnlineCourse();

		mScrollView = (ScrollView) findViewById(R.id.offer_detail_scroll);
		mProgBarContainer = (LinearLayout) findViewById(R.id.prog_bar_container);
		mToolbar = (Toolbar) findViewById(R.id.main_toolbar);
		setupToolbar();

		mRejectButton = (Button) findViewById(R.id.reject_offer_button);
		mAcceptButton = (Button) findViewById(R.id.accept_offer_button);
		setRejectButtonListener(mRejectButton);
		setAcceptButtonListener(mAcceptButton);
		mOfferAccDisc = (TextView) findViewById(R.id.offer_accept_disc);

		mOfferStatusView = (TextView) findViewById(R.id.offer_status_view);
		mOfferStatusIcon = (TextView) findViewById(R.id.offer_status_icon);
		// The status icon is a glyph from this typeface, so icons are set as text strings and
		// tinted with setTextColor.
		mOfferStatusIcon.setTypeface(typefaceHelper.getIonicTypeface());

		// Runs after the buttons, disclaimer and status views are found, because the panel toggles
		// all of them; the response code must not be null, since a switch on a null String throws
		// NullPointerException.
		setupOfferResponsePanel(mOfferDetails.getResponseCode(),
				offerAcceptableInApply);

		TextView offerHeader = (TextView) findViewById(R.id.offer_header_view);
		TextView offerCode = (TextView) findViewById(R.id.offer_code_view);
		TextView offerDate = (TextView) findViewById(R.id.offer_date_view);
		TextView offerCourse = (TextView) findViewById(R.id.offer_course_view);
		offerHeader.setText(mOfferDetails.getFormattedOfferedDateString());
		offerCode.setText(mOfferDetails.getOfferedCourseCodeAsString());
		offerDate.setText(mOfferDetails.getFormattedCommencementDateString());
		offerCourse.setText(mOfferDetails.getOfferedCourseName());

		mOfferTextView = (TextView) findViewById(R.id.offer_details_view);
		mOfferTextView.setText(mOfferDetails.getOfferText());
		// The text is set even when the view is then hidden.
		setOfferTextVisibility(mOfferDetails.hasOfferText());

		mInfoButton = (Button) findViewById(R.id.offer_info_button);
		setOfferInfoButtonListener(mInfoButton);
		setOfferInfoButtonVisibility(mOfferDetails.hasOfferInfoUrl());

		mNote1View = (TextView) findViewById(R.id.offer_note_1);
		mNote2View = (TextView) findViewById(R.id.offer_note_2);
		mNote1View.setText(mOfferDetails.getOfferNote1());
		mNote2View.setText(mOfferDetails.getOfferNote2());
		setupOfferNotePanel(mOfferDetails.hasOfferNote1(),
				mOfferDetails.hasOfferNote2());
	}

	private void setupToolbar() {
		if (mToolbar != null) {
			mToolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
			mToolbar.setTitle("Offer details");
			mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Returns to the caller with the result onPostExecute last set, or the
					// platform default RESULT_CANCELED if no response was posted.
					finish();
				}
			});
		}
	}

	/*
	 * Set the OnClickListener for the Reject Offer Button [mRejectButton]
	 */
	private void setRejectButtonListener(Button button) {
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				accept = false;
				showRejectDialog();
			}
		});
	}

	/*
	 * Set the OnClickListener for the Accept Offer Button [mAcceptButton]
	 */
	private void setAcceptButtonListener(Button button) {
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				accept = true;
				showAcceptDialog();
			}
		});
	}

	/**
	 * Sets the initial panel from the stored response code, while
	 * updateViewToReflectNewOfferStatus redraws it after a response is posted.
	 */
	private void setupOfferResponsePanel(String responseCode,
			boolean offerAcceptableInApply) {
		switch (responseCode) {
		
		// Pending offers show the disclaimer in both branches; the buttons appear only when the
		// offer can be accepted online.
		case PENDING:
			if (offerAcceptableInApply) {
				setOfferStatusViewVisibility(GONE);
				setOfferResponseButtonVisibility(VISIBLE);
				setOfferDisclaimerVisibility(VISIBLE);
			} else {
				mOfferStatusView.setText(getResources().getString(
						R.string.offer_accept_online_false));
				mOfferStatusIcon.setText(getResources().getString(
						R.string.ion_load));
				setOfferResponseButtonVisibility(GONE);
				setOfferStatusViewVisibility(VISIBLE);
				setOfferDisclaimerVisibility(VISIBLE);
			}
			break;
		// Uses the filled check glyph; after a fresh acceptance, updateViewToReflectNewOfferStatus
		// uses R.string.ion_check_circ instead.
		case ACCEPTED:
			mOfferStatusView.setText(mOfferDetails
					.getFormattedResponseDateString(true));
			mOfferStatusIcon.setText(getResources().getString(
					R.string.ion_check_circ_filled));
			mOfferStatusIcon.setTextColor(getResources()
					.getColor(R.color.AccentBlueStrong));
			setOfferResponseButtonVisibility(GONE);
			setOfferDisclaimerVisibility(GONE);
			setOfferStatusViewVisibility(VISIBLE);
			break;
		case REJECTED:
			mOfferStatusView.setText(mOfferDetails
					.getFormattedResponseDateString(false));
			mOfferStatusIcon.setText(getResources().getString(
					R.string.ion_cancel));
			mOfferStatusIcon.setTextColor(getResources()
					.getColor(R.color.SoftRed));
			setOfferResponseButtonVisibility(GONE);
			setOfferDisclaimerVisibility(GONE);
			setOfferStatusViewVisibility(VISIBLE);
			break;
		// Any unrecognised code is shown as awaiting a response, with the buttons hidden and the
		// disclaimer shown.
		default:
			mOfferStatusView.setText(getResources().getString(
					R.string.offer_response_pend));
			mOfferStatusIcon.setText(getResources().getString(
					R.string.ion_load));
			setOfferResponseButtonVisibility(GONE);
			setOfferStatusViewVisibility(VISIBLE);
			setOfferDisclaimerVisibility(VISIBLE);
		}
	}

	/*
	 * Set the OnClickListener for the Offer Info Button [mInfoButton]
	 */
	private void setOfferInfoButtonListener(Button button) {
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, OfferWebViewActivity.class);
				// OfferWebViewActivity receives the info URL under the "url" key.
				intent.putExtra("url", mOfferDetails.getOfferInfoUrl());
				startActivity(intent);
			}
		});
	}
	
	/*
	 * Hide each offer note view whose note is missing from the Offer Details
	 * Intent
	 */
	private void setupOfferNotePanel(boolean hasOfferNote1, boolean hasOfferNote2) {
		// Views are only hidden here, never made visible, so a note appears only if its view was
		// visible already.
		if (!hasOfferNote2) {
			mNote2View.setVisibility(View.GONE);
		}
		if (!hasOfferNote1) {
			mNote1View.setVisibility(View.GONE);
		}
	}

	private void setOfferStatusViewVisibility(boolean isVisible) {
		mOfferStatusView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
		mOfferStatusIcon.setVisibility(isVisible ? View.VISIBLE : View.GONE);
	}

	private void setOfferResponseButtonVisibility(boolean isVisible) {
		mAcceptButton.setVisibility(isVisible ? View.VISIBLE : View.GONE);
		mRejectButton.setVisibility(isVisible ? View.VISIBLE : View.GONE);
	}

	private void setOfferDisclaimerVisibility(boolean isVisible) {
		mOfferAccDisc.setVisibility(isVisible ? View.VISIBLE : View.GONE);
	}
	
	private void setOfferTextVisibility(boolean isVisible) {
		mOfferTextView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
	}
	
	private void setOfferInfoButtonVisibility(boolean isVisible) {
		mInfoButton.setVisibility(isVisible ? View.VISIBLE : View.GONE);
	}

	private void showRejectDialog() {
		DialogFragment offerResponseDialog = new OfferDialog();
		// Differs from showAcceptDialog only in message, positive label, positive button colour
		// and fragment tag.
		Bundle bundle = getOfferDialogBundle(getResources().getString(
				R.string.dialog_title),
				getResources().getString(R.string.dialog_msg_reject),
				getResources().getString(R.string.dialog_positive_reject),
				getResources().getString(R.string.dialog_negative),
				getResources().getColor(R.color.AccentBlue));
		offerResponseDialog.setArguments(bundle);
		offerResponseDialog.show(getFragmentManager(), "RejectDialog");
	}

	private void showAcceptDialog() {
		DialogFragment offerResponseDialog = new OfferDialog();
		Bundle bundle = getOfferDialogBundle(getResources().getString(
				R.string.dialog_title),
				getResources().getString(R.string.dialog_msg_accept),
				getResources().getString(R.string.dialog_positive_accept),
				getResources().getString(R.string.dialog_negative),
				getResources().getColor(R.color.Pantone172C));
		offerResponseDialog.setArguments(bundle);
		offerResponseDialog.show(getFragmentManager(), "AcceptDialog");
	}

	private Bundle getOfferDialogBundle(String title, String msg,
			String positive, String negative, int positiveColour) {
		Bundle bundle = new Bundle();
		bundle.putString(OfferDialog.TITLE, title);
		bundle.putString(OfferDialog.MESSAGE, msg);
		bundle.putString(OfferDialog.POSITIVE_TEXT, positive);
		bundle.putString(OfferDialog.NEGATIVE_TEXT, negative);
		// Stores a resolved colour value from getColor, not a resource id.
		bundle.putInt(OfferDialog.POSITIVE_COLOUR, positiveColour);
		return bundle;
	}

	@Override
	public void doProcessOfferResponse() {
		// Runs on the UI thread and starts a new task with no arguments; doInBackground ignores
		// its params.
		new AsyncOfferResponse().execute();
	}

	/**
	 * newStatus is the code just copied from the parser; codes other than ACCEPTED and REJECTED
	 * clear the icon and show the pending text.
	 */
	private void updateViewToReflectNewOfferStatus(String newStatus) {
		switch (newStatus) {
		case ACCEPTED:
			mOfferStatusIcon.setText(getResources().getString(
					R.string.ion_check_circ));
			mOfferStatusIcon.setTextColor(getResources()
					.getColor(R.color.AccentBlueStrong));
			mOfferStatusView
					.setText(mOfferDetails.getFormattedResponseDateString(true));
			break;

		case REJECTED:
			mOfferStatusIcon.setText(getResources().getString(
					R.string.ion_cancel));
			mOfferStatusIcon.setTextColor(getResources()
					.getColor(R.color.SoftRed));
			mOfferStatusView.setText(mOfferDetails
					.getFormattedResponseDateString(false));
			break;

		default:
			mOfferStatusIcon.setText("");
			mOfferStatusView.setText(getResources().getString(
					R.string.offer_response_pend));
		}
	}

	/**
	 * Network work runs in doInBackground off the UI thread; the Boolean result tells
	 * onPostExecute whether the parser holds a usable reply.
	 */
	private class AsyncOfferResponse extends AsyncTask<String, Void, Boolean> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The offer content is swapped for the progress bar for the length of the request, and
			// onPostExecute swaps them back on both outcomes.
			mScrollView.setVisibility(View.GONE);
			mProgBarContainer.setVisibility(View.VISIBLE);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			// The address is the stored "offer_url" value with URL_SUFFIX appended directly, so
			// the stored base must not end in a slash for the path to have a single separator.
			URL url = setOfferResponseUrl(buildOfferResponseUrl());
			// The reply is read only when the connection reported an OK status; otherwise the task
			// fails without parsing.
			if (connectToOfferResponseService(url)) {
				return processInputStream();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			mProgBarContainer.setVisibility(View.GONE);
			mScrollView.setVisibility(View.VISIBLE);
			if (result) {
				// Both values are copied before setResult and before the view update, because
				// updateViewToReflectNewOfferStatus reads the code back from mOfferDetails.
				mOfferDetails.setOfferResponseDate(mParser.getOfferResponseDate());
				mOfferDetails.setOfferResponseCode(mParser.getOfferResponseCode());
				setResult(RESULT_OK, mOfferDetails.getIntent());
				updateViewToReflectNewOfferStatus(mOfferDetails.getOfferResponseCode());
				// The buttons stay hidden whatever the new status, so the same offer cannot be
				// answered twice from this screen.
				setOfferResponseButtonVisibility(GONE);
				setOfferStatusViewVisibility(VISIBLE);
			} else {
				// The caller gets the Intent with the response fields unchanged.
				setResult(RESULT_CANCELED, mOfferDetails.getIntent());
				showErrorDialog();
			}
		}
	}

	private String buildOfferResponseUrl() {
		return mPrefUtility.getStoredStringValue("offer_url") + URL_SUFFIX;
	}
	
	/**
	 * Builds a form body like refNum=…&pin=…&courseCode=…&accept=true, with the PIN decrypted from
	 * the stored "pin" and "salt" values and accept written as true or false.
	 */
	private String getResponseUrlParams() {
		return "refNum=" + mPrefUtility.getStoredStringValue("ref_num")
				+ "&pin="
				+ AesEncryptionHelper.doDecryptPin(
						mPrefUtility.getStoredStringValue("pin"),
						mPrefUtility.getStoredStringValue("salt"))
				+ "&" + "courseCode="
				+ mOfferDetails.getOfferedCourseCode()
				+ "&" + "accept="
				+ accept;
	}

	/**
	 * Returns null instead of throwing when the string is not a valid URL.
	 */
	private URL setOfferResponseUrl(String urlString) {
		URL url = null;
		try {
			url = createUrlFromString(urlString);
		} catch (MalformedURLException e) {
			// Return the null url
		}
		return url;
	}

	private URL createUrlFromString(String urlString)
			throws MalformedURLException {
		return new URL(urlString);
	}

	/**
	 * The steps must run in this order: declare a POST with the body length, connect, write the
	 * body, then check the status. Any IOException disconnects and returns false.
	 */
	private boolean connectToOfferResponseService(URL url) {
		String params = getResponseUrlParams();
		try {
			mConnection = createHttpsConnection(url);
			// The length counts bytes in the default charset, the same charset PrintWriter uses
			// for the body, so the two match even for non-ASCII values.
			mConnection.setPostConnectionParameters(true, params.getBytes().length);
			mConnection.httpsConnect();
			writeParamsToOutStream(params);
			if (!mConnection.isHttpsResponseOK()) {
				// A non-OK status is turned into an IOException so it shares the single
				// disconnect-and-fail path.
				throw new IOException();
			}
		} catch (IOException e) {
			mConnection.httpsDisconnect();
			return false;
		}
		return true;
	}

	private HttpsConnectionHelper createHttpsConnection(URL url) {
		return new HttpsConnectionHelper(url, READ_TIMEOUT, CONNECT_TIMEOUT,
				REQUEST_POST);
	}

	private void writeParamsToOutStream(String encodedParams) throws IOException {
		PrintWriter outStream = new PrintWriter(mConnection.getHttpsConnectionOutputStream());
		outStream.print(encodedParams);
		// Closing flushes the body into the connection and must finish before the response status
		// is read.
		outStream.close();
	}

	private boolean processInputStream() {
		try {
			// The reader wraps the connection's input stream; the finally block's disconnect ends
			// it, so the reader is not closed separately.
			JsonReader reader = setupNewJsonReader();
        	parseJson(reader);
            // A reply that parses but is not authenticated, or reports an error, is treated the
            // same as an I/O failure.
            if (returnedWithError()) {
                throw new IOException();
            }
        	return true;
        } catch (IOException e) {
        	// Return boolean value after finally content
        }	finally {
        	// Runs on both paths, including after return true is reached, so every read attempt
        	// ends with the connection closed.
        	mConnection.httpsDisconnect();
        }
		return false;
	}
	
    private JsonReader setupNewJsonReader() throws IOException {
    	return new JsonReader(new InputStreamReader(getOfferResponseServiceStream()));
    }
    
    /**
     * True when the parser reports the request was not authenticated or that the service returned
     * an error.
     */
    private boolean returnedWithError() {
        return (!mParser.isAuthed() || mParser.hasError());
    }

	private InputStream getOfferResponseServiceStream() throws IOException {
		return mConnection.getHttpsConnectionInputStream();
	}
	
	private void parseJson(JsonReader reader) throws IOException {
		// A fresh parser is made for each reply, replacing any earlier one that onPostExecute
		// might otherwise read.
		mParser = new OfferServiceParser(reader);
		mParser.consumeOfferResponseService();
	}
	
	/**
	 * Uses AbstractDialog's keys; the single button is coloured AccentBlue, like the reject
	 * dialog's positive button.
	 */
	private Bundle getErrorDialogBundle() {
		Bundle bundle = new Bundle();
		bundle.putString(AbstractDialog.TITLE, getResources()
				.getString(R.string.dialog_error_title));
		bundle.putString(AbstractDialog.MESSAGE, getResources()
				.getString(R.string.dialog_error_msg));
		bundle.putInt(AbstractDialog.BUTTON_COLOUR, getResources()
				.getColor(R.color.AccentBlue));
		return bundle;
	}
	
	private void showErrorDialog() {
		// Shown only from onPostExecute after a failed request, under the "ErrorDialog" tag.
		DialogFragment dialog = new AbstractDialog();
		dialog.setArguments(getErrorDialogBundle());
		dialog.show(getFragmentManager(), "ErrorDialog");
	}
}
