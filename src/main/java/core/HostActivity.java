/*
 * Keeps one slot for an activity-result listener and one for a pending permission callback, and
 * the platform's result methods forward to whatever those slots hold. A second askPermissions call
 * made before the answer replaces the stored callback, so only the latest caller hears back.
 */
package core;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * The host's Activity as the plug-ins see it: it hands activity results to one listener and asks
 * for runtime permissions on a plug-in's behalf.
 */
public class HostActivity extends Activity {
    /**
     * Request code that tells this class's permission answers apart from other requests.
     */
    private static final int PERMISSIONS_REQUEST = 1;

    public interface ActivityResultListener {
        void onActivityResult(int requestCode, int resultCode, Intent data);
    }

    private ActivityResultListener activityResultListener;
    private BiCallback<Boolean, Boolean> permissionsCallback;

    public void setActivityResultListener(ActivityResultListener listener) {
        this.activityResultListener = listener;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only one listener is held, so setting another replaces it; when it is null, results stop
        // after super handles them.
        if (activityResultListener != null)
            activityResultListener.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Answers callback with (all granted, some denied one may not be asked for again).
     */
    public void askPermissions(BiCallback<Boolean, Boolean> callback, String... permissions) {
        this.permissionsCallback = callback;
        requestPermissions(permissions, PERMISSIONS_REQUEST);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        BiCallback<Boolean, Boolean> callback = this.permissionsCallback;
        if (requestCode != PERMISSIONS_REQUEST || callback == null)
            return;
        // Cleared before the callback runs, so a callback that asks again keeps its newly stored
        // callback instead of having it wiped afterwards.
        this.permissionsCallback = null;
        // An empty result array counts as not granted.
        boolean granted = grantResults.length > 0;
        boolean neverAskAgain = false;
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                // A denial for which the platform says no rationale should be shown sets
                // neverAskAgain; e.g. results [GRANTED, DENIED] with no rationale for the second
                // give (false, true).
                if (!shouldShowRequestPermissionRationale(permissions[i]))
                    neverAskAgain = true;
            }
        }
        callback.onResult(granted, neverAskAgain);
    }
}
