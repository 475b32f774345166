/*
 * Loads the ionicons font from the app's assets. Each call builds a new Typeface, and a missing
 * asset file throws.
 */
package au.edu.dorbelia.uapply.util.helper;

import android.content.Context;
import android.graphics.Typeface;

public class TypefaceHelper {

    private static final String IONIC_PATH = "fonts/ionicons.ttf";

    private final Context mContext;

    public TypefaceHelper(Context context) {
        mContext = context;
    }

    public Typeface getIonicTypeface() {
        return Typeface.createFromAsset(mContext.getAssets(), IONIC_PATH);
    }
}
