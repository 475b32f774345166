/*
 * Stand-in for Google Play services (not served by any reachable registry): only the members
 * that uApply calls, doing their work on this machine.
 */
package com.google.android.gms.common.data;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.List;

public class DataBuffer<T> implements Result {
    private final Status mStatus;
    private List<T> mItems;

    public DataBuffer(Status status, List<T> items) {
        mStatus = status;
        mItems = items;
    }

    @Override
    public Status getStatus() {
        return mStatus;
    }

    public int getCount() {
        return mItems.size();
    }

    public T get(int position) {
        return mItems.get(position);
    }

    public void release() {
        mItems = new ArrayList<>();
    }
}
