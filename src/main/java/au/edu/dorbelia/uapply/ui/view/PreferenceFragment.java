/*
 * Lists the applicant's course preferences in a RecyclerView and keeps the service in step with
 * every change. When the view is built with an empty list, AsyncLoadPreferences fetches the
 * preferences with a GET and hands them to the adapter. Adding, dragging or swiping a row ends in
 * updatePreferences, which posts the whole ordered list of offering codes. The adapter then keeps
 * the new order on success or rolls it back on refusal. Both tasks go through callService, which
 * needs mPrefUtility from onCreate to build the URL and the credentials.
 */
package au.edu.dorbelia.uapply.ui.view;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import au.edu.dorbelia.uapply.R;
import au.edu.dorbelia.uapply.model.CoursePreference;
import au.edu.dorbelia.uapply.ui.adapter.PrefRecyclerAdapter;
import au.edu.dorbelia.uapply.ui.util.SimpleDivider;
import au.edu.dorbelia.uapply.util.HttpsConnectionHelper;
import au.edu.dorbelia.uapply.util.SharedPrefUtility;
import au.edu.dorbelia.uapply.util.helper.AesEncryptionHelper;
import au.edu.dorbelia.uapply.util.helper.DragListener;
import au.edu.dorbelia.uapply.util.helper.PrefTouchHelperCallback;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows the applicant's course preferences, in order, and sends every change made to them
 * (add, move, delete) to the preferences service.
 */
public class PreferenceFragment extends Fragment implements
        PrefRecyclerAdapter.CollectionChangeListener, DragListener {

    private static final String DEFAULT_URL = "https://auth-services.example/services";
    private static final String PREF_PATH = "/api/preferences";
    private static final String UPDATE_PATH = "/api/preferences/update";
    /**
     * Both timeouts are in milliseconds, as HttpsURLConnection takes them: 10 s to read, 15 s to
     * connect.
     */
    private static final int READ_TIMEOUT = 10000;
    private static final int CONNECT_TIMEOUT = 15000;
    /**
     * Item id of the single Edit/Done action, matched in onOptionsItemSelected.
     */
    private static final int MENU_EDIT = 1;

    /**
     * Handed to the adapter in onCreateView and read by showPreferenceChooser, hasOffering and
     * updatePreferences; it is never reassigned, so all of them use the one list object.
     */
    private final ArrayList<CoursePreference> mPreferences = new ArrayList<>();
    private PrefRecyclerAdapter mAdapter;
    /**
     * Kept so onStartDrag can start drags by hand.
     */
    private ItemTouchHelper mTouchHelper;
    private LinearLayout mProgBar;
    private SharedPrefUtility mPrefUtility;

    /**
     *  The answer of the preferences service, under the names it uses
     */
    private static class PreferenceServiceResponse {
        /**
         * Gson fills these fields by name from the JSON answer, so renaming one stops it being
         * read; a field missing from the answer stays false or null.
         */
        boolean authed;
        boolean error;
        String errorMessage;
        List<CoursePreference> preferences;
        List<String> invalidCodes;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Created here, before onCreateView starts any task, because every request reads the
        // service URL and the credentials through it.
        mPrefUtility = new SharedPrefUtility(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.pref_list, container, false);
        mProgBar = (LinearLayout) v.findViewById(R.id.prog_bar_container);

        RecyclerView recyclerView = (RecyclerView) v.findViewById(R.id.pref_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addItemDecoration(new SimpleDivider(getActivity()));
        // The fragment is passed both as the change listener, whose updatePreferences sends the
        // list, and as the drag listener.
        mAdapter = new PrefRecyclerAdapter(mPreferences, getActivity(), this, this);
        recyclerView.setAdapter(mAdapter);

        // The callback forwards moves and swipes to the adapter, which must therefore implement
        // TouchHelperAdapter.
        mTouchHelper = new ItemTouchHelper(new PrefTouchHelperCallback(mAdapter));
        mTouchHelper.attachToRecyclerView(recyclerView);

        FloatingActionButton fab = (FloatingActionButton) v.findViewById(R.id.pref_fab);
        mAdapter.setFab(fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPreferenceChooser();
            }
        });

        // The fetch runs only while the list is empty, so a view rebuilt by this same instance
        // keeps the rows it already holds. An empty answer from the service means a fresh fetch
        // each time the view is built.
        if (mPreferences.isEmpty()) {
            new AsyncLoadPreferences().execute();
        }
        return v;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The title follows the adapter's current mode, so a rebuilt menu matches it.
        menu.add(Menu.NONE, MENU_EDIT, Menu.NONE, mAdapter.isInEditMode() ? "Done" : "Edit")
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_EDIT) {
            // One tap flips edit mode and the drag handles together, and the title names the next
            // action: Edit turns editing on, Done turns it off.
            boolean editMode = !mAdapter.isInEditMode();
            mAdapter.setListEditMode(editMode);
            mAdapter.setHandleVisibility(editMode);
            item.setTitle(editMode ? "Done" : "Edit");
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     *  Opens the tabs to choose a course from, telling them which courses are already preferenced
     */
    private void showPreferenceChooser() {
        // Course codes, not offering codes, go to the chooser under the key codes, one per
        // preference in list order.
        String[] codes = new String[mPreferences.size()];
        for (int i = 0; i < codes.length; i++) {
            codes[i] = mPreferences.get(i).getCourseCode();
        }
        Bundle args = new Bundle();
        args.putStringArray("codes", codes);
        PreferenceChooserFragment chooser = new PreferenceChooserFragment();
        chooser.setArguments(args);
        // Added over the list inside pref_container rather than replacing it, and put on the back
        // stack so Back removes the chooser.
        getActivity().getSupportFragmentManager().beginTransaction()
                .add(R.id.pref_container, chooser)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Linear scan by offering code. An empty list gives false, and offeringCode must be non-null
     * once there is a row to compare.
     */
    public boolean hasOffering(String offeringCode) {
        for (CoursePreference preference : mPreferences) {
            if (offeringCode.equals(preference.getCourseOfferingCode()))
                return true;
        }
        return false;
    }

    public void addPreference(CoursePreference preference) {
        // Appends at the end, then sends the whole list, so the new course becomes the last
        // preference.
        mAdapter.add(mPreferences.size(), preference);
        updatePreferences(false, -1);
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        // ItemTouchHelper starts no drag on long press, since PrefTouchHelperCallback turns that
        // off, so a drag begins only through this call.
        mTouchHelper.startDrag(viewHolder);
    }

    @Override
    public void updatePreferences(boolean dismissed, int position) {
        // Offering codes go out in the list's current order. Example: rows A1 then B2 give A1,B2,
        // which Uri.encode later sends as A1%2CB2. An empty list sends an empty codes value.
        List<String> codes = new ArrayList<>();
        for (CoursePreference preference : mPreferences) {
            codes.add(preference.getCourseOfferingCode());
        }
        // Each change starts its own task. AsyncTask.execute by default runs tasks one at a time
        // on a shared background thread, so updates reach the service in the order they were made.
        new AsyncUpdatePreferences().execute(TextUtils.join(",", codes));
    }

    private String getServiceUrl(String path) {
        // getStoredStringValue gives an empty string for a missing key, so an unset pref_url falls
        // back to DEFAULT_URL. The path is appended either way, e.g. PREF_PATH gives DEFAULT_URL
        // followed by /api/preferences.
        String url = mPrefUtility.getStoredStringValue("pref_url");
        return (url.equals("") ? DEFAULT_URL : url) + path;
    }

    private String getCredentialParams() {
        // The PIN is stored encrypted with the stored salt. If decryption fails,
        // AesEncryptionHelper returns an empty string, and an empty pin is sent.
        String pin = AesEncryptionHelper.doDecryptPin(mPrefUtility.getStoredStringValue("pin"),
                mPrefUtility.getStoredStringValue("salt"));
        // Both values are URL encoded, because the same string serves as the GET query and as the
        // POST form body.
        return "refNum=" + Uri.encode(mPrefUtility.getStoredStringValue("ref_num"))
                + "&pin=" + Uri.encode(pin);
    }

    /**
     *  Sends a request to the preferences service
     *
     * @param body  the form encoded body to post, or null for a GET
     * @return  the answer, or null if the service can't be reached or refuses the request
     */
    private PreferenceServiceResponse callService(String url, String body) {
        // Declared outside the try so the finally block can disconnect whatever was opened, even
        // after an exception.
        HttpsConnectionHelper connection = null;
        try {
            if (body == null) {
                connection = new HttpsConnectionHelper(new URL(url), READ_TIMEOUT, CONNECT_TIMEOUT, "GET");
                connection.setConnectionParameters();
                connection.httpsConnect();
            } else {
                connection = new HttpsConnectionHelper(new URL(url), READ_TIMEOUT, CONNECT_TIMEOUT, "POST");
                // The fixed streaming length must equal the bytes written. The body is URL-encoded
                // ASCII, so its UTF-8 byte count equals its character count.
                connection.setPostConnectionParameters(true, body.getBytes("UTF-8").length);
                connection.httpsConnect();
                PrintWriter out = new PrintWriter(connection.getHttpsConnectionOutputStream());
                out.print(body);
                // Closing the writer finishes the body; the response can be read only after the
                // full fixed-length body has been sent.
                out.close();
            }
            // Any status other than 200 is treated like no answer, so callers cannot tell a
            // refusal from a network failure.
            if (!connection.isHttpsResponseOK())
                return null;
            // Gson maps the JSON onto PreferenceServiceResponse; an empty body gives null.
            return new Gson().fromJson(new InputStreamReader(
                    connection.getHttpsConnectionInputStream(), "UTF-8"), PreferenceServiceResponse.class);
        } catch (IOException e) {
            // Timeouts, unreachable hosts and a malformed URL all arrive here as IOException and
            // become null.
            return null;
        } finally {
            if (connection != null)
                connection.httpsDisconnect();
        }
    }

    private class AsyncLoadPreferences extends AsyncTask<Void, Void, PreferenceServiceResponse> {
        @Override
        protected void onPreExecute() {
            // onPreExecute and onPostExecute run on the main thread, so the progress bar is shown
            // and hidden there while the request runs in doInBackground.
            mProgBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected PreferenceServiceResponse doInBackground(Void... params) {
            // Credentials travel as the query string of the GET, after a question mark.
            return callService(getServiceUrl(PREF_PATH) + "?" + getCredentialParams(), null);
        }

        @Override
        protected void onPostExecute(PreferenceServiceResponse response) {
            mProgBar.setVisibility(View.GONE);
            // Rows are shown only when the answer exists, is authenticated, has no error flag and
            // carries a list; any other case shows the toast instead.
            if (response != null && response.authed && !response.error && response.preferences != null) {
                mAdapter.updatePreferences(response.preferences);
            } else if (getActivity() != null) {
                Toast.makeText(getActivity(), "Unable to retrieve your preferences",
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    private class AsyncUpdatePreferences extends AsyncTask<String, Void, PreferenceServiceResponse> {
        @Override
        protected PreferenceServiceResponse doInBackground(String... codes) {
            // codes[0] is the comma-joined string built in updatePreferences; the credentials and
            // the codes form one POST body.
            return callService(getServiceUrl(UPDATE_PATH),
                    getCredentialParams() + "&codes=" + Uri.encode(codes[0]));
        }

        @Override
        protected void onPostExecute(PreferenceServiceResponse response) {
            // Only an authenticated answer without the error flag counts as success. The adapter
            // is then told through restoreStaticCollection and nothing is shown.
            if (response != null && response.authed && !response.error) {
                mAdapter.restoreStaticCollection();
                return;
            }
            // Refused: the list comes back as it was, with the reason and the invalid rows shown
            mAdapter.restorePreferences();
            if (response != null && response.invalidCodes != null) {
                // Invalid rows are marked by index after the rollback, so the indexes refer to the
                // restored order. Example: rows A1, B2 with invalidCodes [B2] mark row 1.
                for (int i = 0; i < mPreferences.size(); i++) {
                    if (response.invalidCodes.contains(mPreferences.get(i).getCourseOfferingCode()))
                        mAdapter.setViewInvalid(i);
                }
            }
            if (getActivity() != null) {
                // The service's own errorMessage is shown when present. Otherwise a generic
                // message is shown, including when there was no answer at all.
                Toast.makeText(getActivity(), response == null || response.errorMessage == null
                        ? "Unable to update your preferences" : response.errorMessage,
                        Toast.LENGTH_LONG).show();
            }
        }
    }
}
