/*
 * Replacement for the SwipeMenuListView library (com.baoyz.swipemenulistview, not served by any
 * reachable registry): only the members that uApply calls.
 */
package com.baoyz.swipemenulistview;

public interface SwipeMenuCreator {
    void create(SwipeMenu menu);
}
