/*
 * Stand-in for Google Play services (not served by any reachable registry): only the members
 * that uApply calls, doing their work on this machine.
 */
package com.google.android.gms.common.data;

import java.util.ArrayList;

public final class DataBufferUtils {
    private DataBufferUtils() {}

    public static <T> ArrayList<T> freezeAndClose(DataBuffer<T> buffer) {
        ArrayList<T> frozen = new ArrayList<>();
        for (int i = 0; i < buffer.getCount(); i++) {
            frozen.add(buffer.get(i));
        }
        buffer.release();
        return frozen;
    }
}
