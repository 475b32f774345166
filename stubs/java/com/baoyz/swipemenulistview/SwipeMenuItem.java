/*
 * Replacement for the SwipeMenuListView library (com.baoyz.swipemenulistview, not served by any
 * reachable registry): only the members that uApply calls.
 */
package com.baoyz.swipemenulistview;

import android.content.Context;

public class SwipeMenuItem {
    private int mBackground;
    private int mWidth;
    private int mIcon;

    public SwipeMenuItem(Context context) {
    }

    // A colour resource id
    public void setBackground(int colorResId) {
        mBackground = colorResId;
    }

    public int getBackground() {
        return mBackground;
    }

    public void setWidth(int width) {
        mWidth = width;
    }

    public int getWidth() {
        return mWidth;
    }

    public void setIcon(int drawableResId) {
        mIcon = drawableResId;
    }

    public int getIcon() {
        return mIcon;
    }
}
