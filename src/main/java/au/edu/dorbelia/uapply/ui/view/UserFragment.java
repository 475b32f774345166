/*
 * Signs a user in and out, showing either a sign-in form or a signed-in card in a ViewSwitcher,
 * chosen by whether a PIN is stored in default shared preferences. The login button leads to
 * doValidateAndProcessInputs, which checks the reference number and starts AsyncAuthentication.
 * That task POSTs refNum and pin over HTTPS and reads a JSON reply through doAuthentication and
 * parseJsonStream. On success AsyncEncAndCommitCredentials encrypts the PIN with a new salt and
 * saves it with the profile, and the holder activity is told through OnSignInStatusChange. Logout
 * clears the stored PIN and salt after a confirm dialog.
 */
package au.edu.dorbelia.uapply.ui.view;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityManagerCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.JsonReader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import au.edu.dorbelia.uapply.MainActivityMat;
import au.edu.dorbelia.uapply.PreferenceMgrActivity;
import au.edu.dorbelia.uapply.R;
import au.edu.dorbelia.uapply.util.helper.AesEncryptionHelper;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class UserFragment extends Fragment {

	// Fragment (Holder Activity) Management Constants
	private static final int SECTION_NUMBER = 5;

	// Static fragment and request constants
	public static final String KEY_REF = "ref_num";
	/**
	 * A non-empty value under this key is what counts as signed in.
	 */
	public static final String KEY_PIN = "pin";
	public static final String KEY_SALT = "salt";
	public static final String KEY_TITLE = "app_title";
	public static final String KEY_NAME = "app_name";

	private static final String TAG = "UserLogin";

	/**
	 * Used as the base when pref_url is empty; AUTH_PATH is appended to either base.
	 */
	private static final String DEFAULT_URL = "https://auth-services.example/services";
	private static final String AUTH_PATH = "/api/auth";

	// Private variables
	private boolean isInitLaunch;
	/**
	 * Decides which switcher child is shown when the view is created, and what onResume fills in.
	 */
	private boolean isAuthenticated;

	/**
	 * Set only when the holder activity implements OnSignInStatusChange; a failed cast is just
	 * logged.
	 */
	private OnSignInStatusChange mLogCallback;
	private ActivityManager activityManager;

	private URL authService;

	private ViewSwitcher switcher;

	private EditText refNumEdit;
	private EditText pinEdit;
	private TextView headerView;
	private TextView refNumView;
	private TextView appNameView;
	private LinearLayout mProgBar;
	private Button loginButton;
	private Button logoutButton;

	/**
	 * title and name are written by parseJsonStream on a background thread, while refNum and pin
	 * come from the form before the task starts; doCommitCredentials later replaces pin with its
	 * encrypted form.
	 */
	private String title;
	private String name;
	private String url;
	private String refNum;
	private String pin;

	private SharedPreferences preferences;

	private Toolbar mToolbar;
	private Context context;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Kept so onPostExecute can show a Toast without calling getActivity().
		this.context = activity;
		try {
			mLogCallback = (UserFragment.OnSignInStatusChange) activity;
		} catch (ClassCastException e) {
			Log.i(TAG, e.getMessage());
		}

		((MainActivityMat) activity).onSectionAttached(SECTION_NUMBER);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A retained instance keeps isAuthenticated, title and name across configuration changes,
		// so onResume can skip reloading them.
		setRetainInstance(true);
		this.preferences = PreferenceManager
				.getDefaultSharedPreferences(getActivity());

		this.url = preferences.getString("pref_url", "");

		try {
			// Only whether the stored PIN is empty is checked, not its value.
			isAuthenticated = !preferences.getString(KEY_PIN, "").equals("");
			refNum = preferences.getString(KEY_REF, "");
		} catch (Exception e) {
			isAuthenticated = false;
		}
		activityManager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_uapply_user,
				container, false);

		this.switcher = (ViewSwitcher) rootView
				.findViewById(R.id.user_switcher);
		// Child 0 is the form and child 1 is the signed-in card, so a user who is already
		// authenticated goes straight to the card.
		if (isAuthenticated)
			switcher.showNext();

		if (activityManager != null)
			if (!ActivityManagerCompat.isLowRamDevice(activityManager)) {
				switcher.setInAnimation(AnimationUtils.loadAnimation(
						getActivity(), android.R.anim.slide_in_left));
				switcher.setOutAnimation(AnimationUtils.loadAnimation(
						getActivity(), android.R.anim.slide_out_right));
			}

		this.headerView = (TextView) rootView.findViewById(R.id.login_header);
		this.mProgBar = (LinearLayout) rootView.findViewById(R.id.prog_bar_container);
		
		this.loginButton = (Button) rootView.findViewById(R.id.login_button);
		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
						Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(loginButton.getWindowToken(), 0);
				doValidateAndProcessInputs();
			}
		});

		this.refNumEdit = (EditText) rootView.findViewById(R.id.ref_num_edit);
		pinEdit = (EditText) rootView.findViewById(R.id.pin_view);
		pinEdit.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				// Login is enabled only at exactly four characters; for example 3 disables it, 4
				// enables it, and 5 disables it again.
				loginButton.setEnabled(s.length() == 4);
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});

		this.appNameView = (TextView) rootView.findViewById(R.id.app_name_view);
		this.refNumView = (TextView) rootView.findViewById(R.id.ref_num_view);

		Button prefButton = (Button) rootView
				.findViewById(R.id.card_pref_button);
		prefButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getActivity(),
						PreferenceMgrActivity.class);
				startActivity(i);
			}
		});

		Button offerButton = (Button) rootView
				.findViewById(R.id.card_offer_button);
		offerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getActivity(),
						OfferActivity.class);
				startActivity(i);
			}
		});


			this.logoutButton = (Button) rootView
					.findViewById(R.id.logout_button);

			logoutButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AlertDialog.Builder dlgBuilder;
					dlgBuilder = new AlertDialog.Builder(getActivity())
							.setTitle("Logging out")
							.setMessage("Are you sure you want to log out?")
							.setPositiveButton("Confirm",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {

											// Only the PIN and salt are cleared, so the reference
											// number stays and is written back into the form. The
											// callback gets false and an empty ref, and
											// showPrevious returns to the form.
											logoutButton.setEnabled(false);
											SharedPreferences.Editor editor = preferences
													.edit();
											editor.putString(KEY_PIN, "");
											editor.putString(KEY_SALT, "");
											editor.apply();
											isAuthenticated = false;
											mLogCallback.onStatusChange(false, "");
											refNumEdit.setText(preferences
													.getString(KEY_REF, ""));
											pinEdit.setText("");
											switcher.showPrevious();
										}
									})
							.setNegativeButton(android.R.string.cancel,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
										}
									});

					AlertDialog dlg = dlgBuilder.create();
					dlg.show();
					// getButton returns the button only once the dialog exists, hence after
					// show().
					dlg.getButton(DialogInterface.BUTTON_NEGATIVE)
							.setTextColor(getActivity().getResources()
									.getColor(R.color.Gray666));
				}
			});

		return rootView;
	}

	public interface OnSignInStatusChange {
		public void onStatusChange(boolean status, String ref);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();

		if (isAuthenticated) {
			// A null title means no login has happened in this instance, so the profile is read
			// from preferences instead.
			if (title == null) {
				this.title = preferences.getString(KEY_TITLE, "");
				this.name = preferences.getString(KEY_NAME, "");
				refNum = preferences.getString(KEY_REF, "");
			}
			// For example, title "Dr" and name "A B" are shown as "Dr A B".
			appNameView.setText(title + " " + name);
			refNumView.setText(refNum);
		} else {
			try {
				this.refNum = preferences.getString(KEY_REF, "");
			} catch (Exception e) {
				Log.i(TAG, "No local credentials");
			}

			if (refNum != null)
				refNumEdit.setText(refNum);
		}
	}

	public void doValidateAndProcessInputs() {

		String serverUrl = preferences.getString("pref_url",
				"");
		String urlPathAndPort = serverUrl.equals("") ? (DEFAULT_URL + AUTH_PATH)
				: (serverUrl + AUTH_PATH);

		refNum = refNumEdit.getText().toString();
		pin = pinEdit.getText().toString();
		// Only the length is checked: "12345678" shows the error, and any nine characters start
		// authentication.
		if (refNum.length() != 9)
			refNumEdit.setError("Your UAC reference number is 9 digits");
		else {
			new AsyncAuthentication().execute(urlPathAndPort);

		}
	}

	/**
	 * Runs on the AsyncTask background thread. A plain http URL makes the HttpsURLConnection cast
	 * throw ClassCastException, and network failures throw IOException; doInBackground turns both
	 * into false.
	 */
	public boolean doAuthentication(String url) throws IOException {

		try {
			this.authService = new URL(url);
		} catch (MalformedURLException e) {
			Log.e(TAG, "URL Malformed");
			return false;
		}

		InputStream in = null;

		HttpsURLConnection conn = (HttpsURLConnection) authService
				.openConnection();
		// Read timeout 10 s, connect timeout 15 s.
		conn.setReadTimeout(10000 /* milliseconds */);
		conn.setConnectTimeout(15000 /* milliseconds */);
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		conn.connect();
		PrintWriter out = new PrintWriter(conn.getOutputStream());
		// Form-encoded body; Uri.encode percent-escapes each value, e.g.
		// "refNum=123456789&pin=1234".
		out.print("refNum=" + Uri.encode(refNum) + "&pin=" + Uri.encode(pin));
		out.close();
		int response = conn.getResponseCode();
		// This local shadows the field, which is only set in onPostExecute on the UI thread.
		boolean isAuthenticated = false;
		
		// Only a 200 reply is parsed; any other code is logged and gives false.
		if (response == HttpsURLConnection.HTTP_OK) {
			try {
				in = new BufferedInputStream(conn.getInputStream());
				try {
					isAuthenticated = parseJsonStream(in);
				} catch (IOException e) {
					Log.e(TAG, "Json parser error : " + e.getMessage());
				}
			} catch (IOException e) {
				Log.e(TAG, "InputStream error");
			} finally {
				if (in != null)
					in.close();
				conn.disconnect();
			}
		} else {
			Log.i(TAG, "Unable to connect to Authentication Service.  Error : " + response);
			conn.disconnect();
		}
		return isAuthenticated;
	}

	/**
	 * Expects one top-level object. "authed" gives the result, and "title" and "fullName" fill the
	 * fields shown after login; other keys are skipped. If "authed" is missing, the result is
	 * false.
	 */
	private boolean parseJsonStream(InputStream in) throws IOException {
		JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8"));
		boolean isAuthed = false;

		try {
			reader.beginObject();
			while (reader.hasNext()) {
				String name = reader.nextName();
				if (name.equals("authed")) {
					isAuthed = reader.nextBoolean();
				} else if (name.equals("refNum")) {
					// The returned reference is read only to move past it; the form's refNum is
					// the one kept.
					reader.nextInt();
				} else if (name.equals("title")) {
					this.title = reader.nextString();
				} else if (name.equals("fullName")) {
					this.name = reader.nextString();
				} else {
					reader.skipValue();
				}
			}
			reader.endObject();
		} finally {
			reader.close();
		}
		return isAuthed;

	}

	/**
	 * Runs on a background thread through AsyncEncAndCommitCredentials. Each login creates a new
	 * salt, and the pin field is overwritten by its encrypted form before being saved alongside
	 * the salt and profile.
	 */
	public void doCommitCredentials() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		String salt = AesEncryptionHelper.doGenerateSalt();
		pin = AesEncryptionHelper.doEncryptPin(pin, salt);

		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(KEY_REF, refNum);
		editor.putString(KEY_PIN, pin);
		editor.putString(KEY_SALT, salt);
		editor.putString(KEY_TITLE, title);
		editor.putString(KEY_NAME, name);
		editor.apply();
	}

	/**
	 * Hides the form behind a progress view, authenticates off the UI thread, then updates the UI
	 * with the result.
	 */
	private class AsyncAuthentication extends AsyncTask<String, Void, Boolean> {
		@Override
		protected void onPreExecute() {
			headerView.setVisibility(View.INVISIBLE);
			refNumEdit.setVisibility(View.INVISIBLE);
			pinEdit.setVisibility(View.INVISIBLE);
			loginButton.setVisibility(View.INVISIBLE);
			mProgBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected Boolean doInBackground(String... data) {

			boolean authed = false;

			try {
				// data[0] is the URL built by doValidateAndProcessInputs.
				authed = doAuthentication(data[0]);
			} catch (IOException | ClassCastException e) {
				Log.e(TAG, "HttpsURLConnection error");
			}
			return authed;
		}

		@Override
		protected void onPostExecute(Boolean authed) {
			
			mProgBar.setVisibility(View.GONE);

			if (authed) {
				// The flag is set and the save is started before the card is filled and the
				// activity is notified, so refNum and pin are read by the save task as they stand
				// now.
				isAuthenticated = true;
				AsyncEncAndCommitCredentials credCommitter = new AsyncEncAndCommitCredentials();
				credCommitter.execute();
	
				appNameView.setText(title + " " + name);
				refNumView.setText(refNum);
				mLogCallback.onStatusChange(true, refNum);
				logoutButton.setEnabled(true);

				// The flip to the card runs 250 ms later on the main thread, after the form views
				// below have been made visible again.
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					public void run() {
						switcher.showNext();
					}
				}, 250);

			} else {
				Toast.makeText(context,
						"Authentication failed. Please try again",Toast.LENGTH_LONG).show();
			}

			// Restored in both branches, so the form can be used again after a failure.
			headerView.setVisibility(View.VISIBLE);
			refNumEdit.setVisibility(View.VISIBLE);
			pinEdit.setVisibility(View.VISIBLE);
			loginButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Moves the salt generation, encryption and preference writes in doCommitCredentials off the
	 * UI thread.
	 */
	private class AsyncEncAndCommitCredentials extends
			AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			doCommitCredentials();
			return null;
		}
	}
}
