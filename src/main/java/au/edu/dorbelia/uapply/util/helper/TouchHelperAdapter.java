/*
 * Receives row moves between adapter positions and row removals from PrefTouchHelperCallback.
 */
package au.edu.dorbelia.uapply.util.helper;

public interface TouchHelperAdapter {
    boolean onItemMove(int fromPosition, int toPosition);

    void onItemDismiss(int position);
}
