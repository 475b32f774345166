/*
 * Replacement for the SwipeMenuListView library (com.baoyz.swipemenulistview, not served by any
 * reachable registry): only the members that uApply calls.
 */
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView whose rows reveal, on a swipe to the left, the menu that the creator built for
 * the row's view type. Tapping a menu item calls the listener, then closes the menu.
 */
public class SwipeMenuListView extends ListView {

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    private SwipeMenuCreator mMenuCreator;
    private OnMenuItemClickListener mMenuItemClickListener;
    private final int mTouchSlop;
    private float mDownX;
    private float mDownY;
    private int mTouchPosition = INVALID_POSITION;
    private boolean mSwiping;
    private RowLayout mOpenRow;

    public SwipeMenuListView(Context context) {
        this(context, null);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setMenuCreator(SwipeMenuCreator creator) {
        mMenuCreator = creator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        mMenuItemClickListener = listener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return ev.getActionMasked() == MotionEvent.ACTION_MOVE && isLeftSwipe(ev)
                || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mSwiping = false;
                mTouchPosition = pointToPosition((int) mDownX, (int) mDownY);
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mSwiping && isLeftSwipe(ev)) {
                    mSwiping = true;
                    openMenu(mTouchPosition);
                }
                if (mSwiping) {
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mSwiping) {
                    mSwiping = false;
                    return true;
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    private boolean isLeftSwipe(MotionEvent ev) {
        float dx = ev.getX() - mDownX;
        return -dx > mTouchSlop && Math.abs(dx) > Math.abs(ev.getY() - mDownY);
    }

    private void openMenu(int position) {
        closeMenu();
        View child = getChildAt(position - getFirstVisiblePosition());
        if (child instanceof RowLayout && ((RowLayout) child).mMenuView.getChildCount() > 0) {
            mOpenRow = (RowLayout) child;
            // The menu appears at once over the row's end in this stub; in the library, the row
            // slides with the finger to reveal it.
            mOpenRow.mMenuView.setVisibility(View.VISIBLE);
        }
    }

    private void closeMenu() {
        if (mOpenRow != null) {
            mOpenRow.mMenuView.setVisibility(View.GONE);
            mOpenRow = null;
        }
    }

    /** A row: the adapter's own view, with the menu laid over its right end. */
    private static class RowLayout extends FrameLayout {
        final LinearLayout mMenuView;
        View mContentView;
        SwipeMenu mMenu;
        int mPosition;

        RowLayout(Context context) {
            super(context);
            mMenuView = new LinearLayout(context);
            mMenuView.setOrientation(LinearLayout.HORIZONTAL);
            mMenuView.setVisibility(View.GONE);
        }
    }

    private class MenuAdapter implements ListAdapter {
        private final ListAdapter mAdapter;

        MenuAdapter(ListAdapter adapter) {
            mAdapter = adapter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RowLayout row = (RowLayout) convertView;
            View content = mAdapter.getView(position, row == null ? null : row.mContentView, parent);
            if (row == null || row.mContentView != content) {
                row = new RowLayout(getContext());
                row.addView(content);
                row.addView(row.mMenuView, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT,
                        Gravity.END));
                row.mContentView = content;
            }
            if (row == mOpenRow) {
                closeMenu();
            }
            row.mPosition = position;
            row.mMenu = new SwipeMenu(getContext());
            row.mMenu.setViewType(mAdapter.getItemViewType(position));
            row.mMenuView.removeAllViews();
            if (mMenuCreator != null) {
                mMenuCreator.create(row.mMenu);
            }
            for (int i = 0; i < row.mMenu.getMenuItems().size(); i++) {
                row.mMenuView.addView(createItemView(row, i));
            }
            return row;
        }

        private View createItemView(final RowLayout row, final int index) {
            SwipeMenuItem item = row.mMenu.getMenuItems().get(index);
            // Each item here shows only its icon and background colour; in the library, an item
            // also shows its title text.
            ImageView view = new ImageView(getContext());
            view.setLayoutParams(new LinearLayout.LayoutParams(item.getWidth(),
                    ViewGroup.LayoutParams.MATCH_PARENT));
            view.setScaleType(ImageView.ScaleType.CENTER);
            if (item.getBackground() != 0) {
                view.setBackgroundColor(getResources().getColor(item.getBackground()));
            }
            if (item.getIcon() != 0) {
                view.setImageResource(item.getIcon());
            }
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mMenuItemClickListener != null) {
                        // The listener's return value is ignored and the menu always closes in
                        // this stub; in the library, returning true keeps the menu open.
                        mMenuItemClickListener.onMenuItemClick(row.mPosition, row.mMenu, index);
                    }
                    closeMenu();
                }
            });
            return view;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return mAdapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return mAdapter.isEnabled(position);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            mAdapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            mAdapter.unregisterDataSetObserver(observer);
        }

        @Override
        public int getCount() {
            return mAdapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return mAdapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return mAdapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return mAdapter.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            return mAdapter.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return mAdapter.getViewTypeCount();
        }

        @Override
        public boolean isEmpty() {
            return mAdapter.isEmpty();
        }
    }
}
