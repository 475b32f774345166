/*
 * Stand-in for Google Play services (not served by any reachable registry): only the members
 * that uApply calls, doing their work on this machine.
 */
package com.google.android.gms.maps;

import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Keeps the camera and the markers; draws no map: each marker is a plain text row
 * (title and snippet) in the fragment's view.
 */
public final class GoogleMap {
    private final LinearLayout mRows;
    private LatLng mTarget;
    private float mZoom;
    private boolean mMyLocationEnabled;

    GoogleMap(LinearLayout rows) {
        mRows = rows;
    }

    public void moveCamera(CameraUpdate update) {
        if (update.mTarget != null) {
            mTarget = update.mTarget;
        }
        if (update.mZoom != null) {
            mZoom = update.mZoom;
        }
    }

    public void setMyLocationEnabled(boolean enabled) {
        mMyLocationEnabled = enabled;
    }

    public Marker addMarker(MarkerOptions options) {
        TextView row = new TextView(mRows.getContext());
        row.setText(options.getTitle() + "\n" + options.getSnippet());
        row.setTag(options);
        mRows.addView(row);
        return new Marker(options);
    }
}
