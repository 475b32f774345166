/*
 * Lists institutions loaded from AppDataManager, with a count label above the list, and opens maps
 * from two places. Tapping an institution starts CampusLocationActivity with that institution's
 * id, name and partner flag, while the map menu action starts InstLocationActivity for all
 * campuses. Both paths first ask Google Play services for its status. On success the activity
 * starts; if the service is missing, outdated or disabled, the library's error dialog is shown; on
 * any other status nothing happens. The list is filled in onAttach, before onCreateView builds the
 * adapter and label from it.
 */
package au.edu.dorbelia.uapply.ui.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import au.edu.dorbelia.uapply.MainActivityMat;
import au.edu.dorbelia.uapply.R;
import au.edu.dorbelia.uapply.db.AppDataManager;
import au.edu.dorbelia.uapply.model.dao.PubInst;
import au.edu.dorbelia.uapply.ui.adapter.InstitutionAdapter;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.ArrayList;
import java.util.List;

public class InstitutionsFragment extends Fragment {

    /**
     * Reported to the host activity through onSectionAttached on every attach.
     */
    private static final int SECTION_NUMBER = 3;

    /*
     * Data stores
     */
    private List<PubInst> mPubInsts = new ArrayList<PubInst>();

    /*
     * View Ids
     */
    private ListView listView;
    private TextView mInstTotalView;

    private InstitutionAdapter adapter;

    public InstitutionsFragment() {
    }

    @Override
    public void onAttach(Activity a) {
        super.onAttach(a);
        // Load institutions once
        if (mPubInsts.size() == 0) {
            // The query runs on the calling thread during attach, and the returned list is also
            // the adapter's data and the source for click lookups.
            mPubInsts = AppDataManager.get(a).qryInstitutions();
        }

        ((MainActivityMat) a).onSectionAttached(SECTION_NUMBER);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_uapply_institutions, container, false);
        // Add menu options
        setHasOptionsMenu(true);

        mInstTotalView = (TextView) rootView.findViewById(R.id.inst_nbr_view);
        // With zero institutions the label is left blank rather than showing "0 institutions";
        // with 42 it shows "42 institutions".
        mInstTotalView.setText(mPubInsts.size() == 0 ? "" : mPubInsts.size() + " institutions");
        adapter = new InstitutionAdapter(getActivity(), mPubInsts);
        listView = (ListView) rootView.findViewById(R.id.instListView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Play services status is checked on each tap, before any map activity is started.
                int googlePlayServiceStatus =
                        GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getActivity());
                switch(googlePlayServiceStatus) {
                    case(ConnectionResult.SUCCESS):
                        // If Google Play services are OK, call activity to show campus map
                        String instId = mPubInsts.get(position).getId().toString();
                        String instName = mPubInsts.get(position).getInstName();
                        boolean isPartner = !mPubInsts.get(position).isDirect();
                        Intent intent = new Intent(getActivity(), CampusLocationActivity.class);
                        intent.putExtra("id", instId);
                        intent.putExtra("name", instName);
                        intent.putExtra("isPart", isPartner);
                        startActivity(intent);
                        break;
                    case(ConnectionResult.SERVICE_MISSING):
                    case(ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED):
                    case(ConnectionResult.SERVICE_DISABLED):
                        // Call up google play to attempt fix
                        GoogleApiAvailability.getInstance().getErrorDialog(getActivity(), googlePlayServiceStatus, 0).show();
                        break;
                }
            }
        });
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.location_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        //noinspection SimplifiableIfStatement
        if (id == R.id.action_map) {
            // Same Play services check as for list taps, here guarding the all-campus map.
            int googlePlayServiceStatus =
                    GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getActivity());
            switch(googlePlayServiceStatus) {
                case(ConnectionResult.SUCCESS):
                    // If Google Play services are OK, call activity to show campus map
                    startActivity(new Intent(getActivity(), InstLocationActivity.class));
                    break;
                case(ConnectionResult.SERVICE_MISSING):
                case(ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED):
                case(ConnectionResult.SERVICE_DISABLED):
                    // Call up google play to attempt fix
                    GoogleApiAvailability.getInstance().getErrorDialog(getActivity(), googlePlayServiceStatus, 0).show();
                    break;
            }
            // True is returned for the map item whatever the status, so the event counts as
            // handled even when no activity starts.
            return true;
        }

        // Any other menu item goes to the default handling.
        return super.onOptionsItemSelected(item);
    }

}
