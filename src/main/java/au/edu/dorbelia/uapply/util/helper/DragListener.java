/*
 * Lets a row ask its owner to start dragging that row's view holder.
 */
package au.edu.dorbelia.uapply.util.helper;

import android.support.v7.widget.RecyclerView;

public interface DragListener {
    void onStartDrag(RecyclerView.ViewHolder viewHolder);
}
