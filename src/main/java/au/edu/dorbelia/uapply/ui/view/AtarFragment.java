package au.edu.dorbelia.uapply.ui.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import au.edu.dorbelia.uapply.R;
import au.edu.dorbelia.uapply.util.SharedPrefUtility;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * The main front end view for the ATAR estimator feature. It allows potential students to enter
 * their quasi-credentials along with the Australian state their academic achievements
 * were attained.
 */
public class AtarFragment extends Fragment {

    private static final String TAG = "AtarFrag";
    private static final String KEY_STUD_NUM = "student_num";
    private static final String KEY_STATE = "state";


    // The year the ATAR results were made available
    private static final int ATAR_YEAR = 2015;
    private static final int ATAR_MONTH = Calendar.DECEMBER;
    private static final int ATAR_DAY = 17;

    private String refNum;
    private String pin;
    private int state;

    private Context context;
    private Button mLoginButton;
    private EditText mRefEdit;
    private EditText mPinEdit;
    private LinearLayout mProgBar;
    private RadioButton nswButton;
    private RadioButton actButton;
    private RadioGroup mRadioGroup;
    private SharedPreferences preferences;
    private String urlParams;
    private SharedPrefUtility mPrefUtility;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance is retained across configuration changes, so onCreate and the credential
        // load run once and the typed values survive rotation.
        setRetainInstance(true);
        mPrefUtility = new SharedPrefUtility(getActivity());
        getStoredCredentials();
    }

    // Retrieve any "saved" credentials the user may have used previously
    private void getStoredCredentials() {
        refNum = mPrefUtility.getStudentNum();
        state = mPrefUtility.getState();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.atar_login, container, false);
        mProgBar = (LinearLayout) v.findViewById(R.id.prog_bar_container);
        mRefEdit = (EditText) v.findViewById(R.id.atar_ref_num);
        // This assumes the stored student number is never null. An empty string means nothing is
        // restored.
        if (!refNum.equals("")) {
            mRefEdit.setText(refNum);
        }

        mPinEdit = (EditText) v.findViewById(R.id.atar_pin);

        // Enable sign in button only when the PIN has four characters and the reference number is filled in
        mPinEdit.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                // The button needs exactly four PIN characters and a non-empty reference number.
                // mLoginButton is assigned further down, but this runs only on later text edits,
                // after the view is built.
                mLoginButton.setEnabled(s.length() == 4 && !mRefEdit.getText().toString().equals(""));

                if (s.length() == 4) {
                    InputMethodManager inputManager = (InputMethodManager) getActivity()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Any view in the window supplies a usable token for hiding the keyboard. The
                    // keyboard closes as soon as the fourth PIN character is typed.
                    inputManager.hideSoftInputFromWindow(mRadioGroup.getWindowToken(), 0);
                }
            }
        });
        // Check again when the reference number changes, as it may be filled in after the PIN
        mRefEdit.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                // This mirrors the PIN check so the two fields can be filled in either order.
                mLoginButton.setEnabled(mPinEdit.length() == 4 && s.length() > 0);
            }
        });

        // Restore any prior selections
        mRadioGroup = (RadioGroup) v.findViewById(R.id.atar_radio_group);
        nswButton = (RadioButton) v.findViewById(R.id.nsw_radio);
        actButton = (RadioButton) v.findViewById(R.id.act_radio);
        // The listener is attached before the saved state is re-checked, so the check below fires
        // it and writes the same value back to state.
        mRadioGroup.clearCheck();
        mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // State codes are 1 for NSW and 2 for ACT. These are sent as-is in the "state"
                // query parameter, and any unknown id falls back to NSW.
                switch (checkedId) {
                    case R.id.nsw_radio:
                        state = 1;
                        break;
                    case R.id.act_radio:
                        state = 2;
                        break;
                    default:
                        state = 1;
                        break;
                }
            }
        });
        // A stored state other than 1 or 2 shows NSW selected, and the listener then sets state to
        // 1.
        switch (state) {
            case 1:
                mRadioGroup.check(R.id.nsw_radio);
                break;
            case 2:
                mRadioGroup.check(R.id.act_radio);
                break;
            default:
                mRadioGroup.check(R.id.nsw_radio);
                break;
        }

        // Identifies and processes our submit input entry
        mLoginButton = (Button) v.findViewById(R.id.atar_sign_in);
        mLoginButton.setOnClickListener(new Button.OnClickListener() {
            @Override public void onClick(View v) {
                InputMethodManager inputManager = (InputMethodManager) getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(mLoginButton.getWindowToken(), 0);
                doValidateAndProcessInputs();
            }
        });

        return v;
    }

    /**
     * Handles the login submission from the user. It retrieves the input entries between all the
     * relevant views, formats the inputs and redirects the app to open a WebView
     */
    public void doValidateAndProcessInputs() {
        refNum = mRefEdit.getText().toString();
        pin = mPinEdit.getText().toString();


        // Credentials are saved before the request is built, so they persist even if the web page
        // later fails to load.
        doCommitCredentials();
        // Uri.encode percent-escapes the inputs so that '&', '=' or spaces in them cannot split
        // the query string. The result starts with "/api/atar?"; the web view activity prefixes it
        // with the base URL.
        String urlParams = "/api/atar?studentNum=" + Uri.encode(refNum) + "&pin=" + Uri.encode(pin)
                + "&state=" + state;

        // Use an Intent to generate the WebView
        Intent intent = new Intent(getActivity(), AtarWebViewActivity.class);
        intent.putExtra("url_params", urlParams);
        startActivity(intent);
    }


    private void doCommitCredentials() {
            SharedPreferences.Editor pref = PreferenceManager
                    .getDefaultSharedPreferences(getActivity()).edit();
            pref.putString(KEY_STUD_NUM, refNum);
            pref.putInt(KEY_STATE, state);
            pref.apply();
    }

    /**
     * Determine whether the day or date is after the date ATAR were made available to the public.
     *
     * @return True if the current date is after pre-determined date,
     * False if it is before or if there are less than one TimeZone IDs returned.
     */
    public boolean isPostAtarRelease() {
        // The release moment is 9:00 on the configured day.
        GregorianCalendar date = new GregorianCalendar(ATAR_YEAR, ATAR_MONTH, ATAR_DAY, 9, 0);
        GregorianCalendar currDate = new GregorianCalendar();
        // 10 * 60 * 60 * 1000 = 36,000,000 ms is UTC+10. Only the first matching zone ID is used,
        // and only as the name of the custom zone below.
        String[] ids = TimeZone.getAvailableIDs(10 * 60 * 60 * 1000);
        if (ids.length == 0)
        {
            Log.d(TAG, "No timezone ids returned");
            return false;
        }

        SimpleTimeZone easternTimeZone = new SimpleTimeZone(10 * 60 * 60 * 1000,
                ids[0]);
        // Daylight time starts on the first Sunday of October at 02:00. The -1 in the end rule
        // selects the last Sunday of April.
        easternTimeZone.setStartRule(Calendar.OCTOBER, 1, Calendar.SUNDAY,
                2 * 60 * 60 * 1000);
        easternTimeZone.setEndRule(Calendar.APRIL, -1, Calendar.SUNDAY,
                2 * 60 * 60 * 1000);

        date.setTimeZone(easternTimeZone);
        currDate.setTimeZone(easternTimeZone);

        // The comparison is >= 0, so exactly 9:00 already counts as after release.
        return (currDate.compareTo(date) >= 0);
    }
}
