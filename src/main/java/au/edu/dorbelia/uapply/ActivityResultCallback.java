package au.edu.dorbelia.uapply;

import android.content.Intent;

public interface ActivityResultCallback
{
    /**
     * Called with the result of an activity started for a result
     *
     * @param responseCode indicates whether the action was successful or not
     */
    void onResolution(int requestCode, int responseCode, Intent data);
}
