package au.edu.dorbelia.uapply.util.helper;

/**
 * Returns the host to the given section when back is pressed
 */
public interface BackPressedListener {
    /**
     * current is the section the host returns to.
     */
    void onBackPressed(int current);
}
