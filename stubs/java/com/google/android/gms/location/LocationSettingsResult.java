/*
 * Stand-in for Google Play services (not served by any reachable registry): only the members
 * that uApply calls, doing their work on this machine.
 */
package com.google.android.gms.location;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public class LocationSettingsResult implements Result {
    private final Status mStatus;

    public LocationSettingsResult(Status status) {
        mStatus = status;
    }

    @Override
    public Status getStatus() {
        return mStatus;
    }
}
