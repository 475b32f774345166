/*
 * Lets a row react when a drag or swipe picks it up and when it is released.
 */
package au.edu.dorbelia.uapply.util.helper;

public interface TouchHelperViewHolder {
    void onItemSelected();

    void onItemClear();
}
