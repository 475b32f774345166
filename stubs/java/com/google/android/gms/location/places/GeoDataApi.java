/*
 * Stand-in for Google Play services (not served by any reachable registry): only the members
 * that uApply calls, doing their work on this machine.
 */
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A small gazetteer in place of Google's Places server: stubs/data/places.tsv (id, name,
 * address, latitude, longitude; tab separated), or the folder that -Dstub.data names.
 */
public class GeoDataApi {
    private static final int NETWORK_ERROR = 7;

    private List<Place> mPlaces;

    private synchronized List<Place> getPlaces() throws IOException {
        if (mPlaces == null) {
            List<Place> places = new ArrayList<>();
            String folder = System.getProperty("stub.data", "stubs/data");
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    new FileInputStream(folder + "/places.tsv"), "UTF-8"));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    String[] fields = line.split("\t");
                    if (fields.length == 5) {
                        places.add(new Place(fields[0], fields[1], fields[2], new LatLng(
                                Double.parseDouble(fields[3]), Double.parseDouble(fields[4]))));
                    }
                }
            } finally {
                reader.close();
            }
            mPlaces = places;
        }
        return mPlaces;
    }

    public PendingResult<AutocompletePredictionBuffer> getAutocompletePredictions(
            GoogleApiClient client, String query, LatLngBounds bounds, AutocompleteFilter filter) {
        List<AutocompletePrediction> predictions = new ArrayList<>();
        String typed = query.toLowerCase(Locale.ROOT).trim();
        try {
            for (Place place : getPlaces()) {
                boolean matches = place.getName().toString().toLowerCase(Locale.ROOT).contains(typed)
                        || place.getAddress().toString().toLowerCase(Locale.ROOT).contains(typed);
                // In this stub, bounds exclude places outside them and the filter is ignored,
                // whereas Places uses bounds only to bias results.
                if (matches && (bounds == null || bounds.contains(place.getLatLng()))) {
                    predictions.add(new AutocompletePrediction(place));
                }
            }
        } catch (IOException e) {
            // An unreadable places file is reported as a network error with an empty list, because
            // getPlaces() throws before any place is checked.
            return new PendingResult<>(new AutocompletePredictionBuffer(new Status(NETWORK_ERROR), predictions));
        }
        return new PendingResult<>(new AutocompletePredictionBuffer(Status.SUCCESS, predictions));
    }

    public PendingResult<PlaceBuffer> getPlaceById(GoogleApiClient client, String... placeIds) {
        List<Place> found = new ArrayList<>();
        try {
            for (Place place : getPlaces()) {
                for (String id : placeIds) {
                    if (place.getId().equals(id)) {
                        found.add(place);
                    }
                }
            }
        } catch (IOException e) {
            return new PendingResult<>(new PlaceBuffer(new Status(NETWORK_ERROR), found));
        }
        return new PendingResult<>(new PlaceBuffer(Status.SUCCESS, found));
    }
}
