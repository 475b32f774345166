/*
 * Supplies location plumbing for the app's campus features: a Play services client with the
 * location API, a balanced-power LocationRequest, and a settings request wrapping it that is
 * checked against device settings. Campuses are loaded from AppDataManager once, in the
 * constructor, and findCampusInRadius measures each one against a target point.
 * checkLocationSettings reads the request stored by buildLocationSettingsRequest, so that method
 * must run first.
 */
package au.edu.dorbelia.uapply.util.location;

import android.app.Activity;
import android.content.Context;
import android.location.Location;

import au.edu.dorbelia.uapply.db.AppDataManager;
import au.edu.dorbelia.uapply.model.dao.PubCampus;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class LocationHelper {

    /**
     * Updates are requested every ten minutes, and the fastest interval below works out to 300000
     * ms.
     */
    public static final long UPDATE_INTERVAL_MS = 600000;
    public static final long FASTEST_UPDATE_INTERVAL_MS =
            UPDATE_INTERVAL_MS / 2;

    private static GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;
    private List<PubCampus> campuses = new ArrayList<>();
    private LocationSettingsRequest mLocationSettingsRequest;
    private AppDataManager mAppDataManager;

    public LocationHelper(Context context) {
        mAppDataManager = AppDataManager.get(context);
        // Campuses are queried only here, and findCampusInRadius works only on this list.
        campuses = mAppDataManager.qryCampuses();
    }

    public synchronized GoogleApiClient buildGoogleApiClient(Activity activity) {
        return new GoogleApiClient.Builder(activity)
                .addApi(LocationServices.API)
                .build();
    }

    public LocationRequest createLocationRequest(){
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(UPDATE_INTERVAL_MS);
        mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_MS);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

        return mLocationRequest;
    }

    public LocationSettingsRequest buildLocationSettingsRequest(){
        // The location request is rebuilt every time, so the settings request always carries the
        // current interval and priority.
        createLocationRequest();

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(mLocationRequest);
        mLocationSettingsRequest = builder.build();

        return mLocationSettingsRequest;
    }

    public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client){
        // This depends on mLocationSettingsRequest having been set by
        // buildLocationSettingsRequest; the PendingResult reports whether the device settings
        // satisfy it.
        return LocationServices.SettingsApi.checkLocationSettings(client, mLocationSettingsRequest);
    }

    /**
     * Gives one "campusId,km" string per campus strictly closer than radiusMeters, in list order;
     * for example, 1234.5 m away with a 5000 m radius gives "ID,1.23", and no match gives an empty
     * array.
     */
    public CharSequence[] findCampusInRadius(LatLng target, int radiusMeters){

        List<String> campusInRangeInKm = new ArrayList<>();

        for(Iterator<PubCampus> iterator = campuses.iterator(); iterator.hasNext();){
            PubCampus pc = iterator.next();
            float[] result = new float[1];
            Location.distanceBetween(target.latitude, target.longitude, pc.getLat(), pc.getLon(), result);
            if(result[0] < radiusMeters){
                // Locale.US forces a dot as the decimal separator, so the comma appears only as
                // the field separator.
                campusInRangeInKm.add(pc.getCampusId() + "," + String.format(Locale.US, "%.2f", result[0]/1000));
            }
        }

        CharSequence[] campusSequence = new CharSequence[campusInRangeInKm.size()];
        for(int i=0; i < campusInRangeInKm.size(); i++){
            campusSequence[i] = campusInRangeInKm.get(i);
        }

        return campusSequence;
    }
}
