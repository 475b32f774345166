/*
 * Draws a divider drawable under each visible child of a RecyclerView. The divider spans the
 * list's width inside its left and right padding.
 */
package au.edu.dorbelia.uapply.ui.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import au.edu.dorbelia.uapply.R;

/**
 * An item decorator that draws a divider below each individual view item in the list.
 */
public class SimpleDivider extends RecyclerView.ItemDecoration {

    /**
     * Loaded once in the constructor and reused for every child: each draw only moves its bounds.
     */
    private Drawable mDivider;

    public SimpleDivider(Context context) {
        mDivider = context.getResources().getDrawable(R.drawable.line_divider);
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();

        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);

            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            // The divider starts below the child's bottom margin. For example, a bottom of 200 and
            // a margin of 4 give a top of 204, and an intrinsic height of 2 gives a bottom of 206.
            int top = child.getBottom() + params.bottomMargin;
            int bottom = top + mDivider.getIntrinsicHeight();

            mDivider.setBounds(left, top, right, bottom);
            // onDrawOver runs after the children are drawn, so the divider paints on top of any
            // item content in that strip.
            mDivider.draw(c);
        }
    }
}
