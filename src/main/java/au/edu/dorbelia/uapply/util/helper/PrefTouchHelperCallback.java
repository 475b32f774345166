/*
 * Connects ItemTouchHelper to the preference list. Drags move rows up or down through
 * TouchHelperAdapter.onItemMove, swipes remove them through onItemDismiss, and rows that implement
 * TouchHelperViewHolder are told when they are picked up and released.
 */
package au.edu.dorbelia.uapply.util.helper;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

/**
 * Joins the ItemTouchHelper of the preference list to its adapter: rows are dragged by
 * their handle and swiped away to be deleted.
 */
public class PrefTouchHelperCallback extends ItemTouchHelper.Callback {

    private final TouchHelperAdapter mAdapter;

    public PrefTouchHelperCallback(TouchHelperAdapter adapter) {
        mAdapter = adapter;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        // Dragging starts from the handle only
        return false;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Drags are vertical only. A swipe either way dismisses the row, as onSwiped ignores the
        // direction.
        int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        int swipeFlags = ItemTouchHelper.START | ItemTouchHelper.END;
        return makeMovementFlags(dragFlags, swipeFlags);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source,
                          RecyclerView.ViewHolder target) {
        // Called as the dragged row passes each neighbour, so a drag from 0 to 2 arrives as 0 to
        // 1, then 1 to 2. The return value tells ItemTouchHelper whether the move took place.
        return mAdapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        mAdapter.onItemDismiss(viewHolder.getAdapterPosition());
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // ItemTouchHelper passes a null holder when returning to idle; the instanceof test also
        // covers that case.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE
                && viewHolder instanceof TouchHelperViewHolder) {
            ((TouchHelperViewHolder) viewHolder).onItemSelected();
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // super runs first, so the default view reset is done before the row's own onItemClear.
        super.clearView(recyclerView, viewHolder);
        if (viewHolder instanceof TouchHelperViewHolder) {
            ((TouchHelperViewHolder) viewHolder).onItemClear();
        }
    }
}
