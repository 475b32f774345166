/*
 * Tells whether the device runs Lollipop or later, where material design calls such as view
 * elevation exist.
 */
package au.edu.dorbelia.uapply.util;

import android.os.Build;

public final class BuildUtility {

    private BuildUtility() {}

    public static boolean isMaterialDesignCapable() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }
}
