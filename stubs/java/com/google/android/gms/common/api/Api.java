/*
 * Stand-in for Google Play services (not served by any reachable registry): only the members
 * that uApply calls, doing their work on this machine.
 */
package com.google.android.gms.common.api;

public final class Api {
    private final String mName;

    public Api(String name) {
        mName = name;
    }

    @Override
    public String toString() {
        return mName;
    }
}
