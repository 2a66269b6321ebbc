package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.core.app.ActivityCompat;

/**
 * Runtime permission calls for PermissionHelper.
 */
public final class PermissionCompat {

    private static final String PREFS = "permission_requests";

    private PermissionCompat() {
    }

    /**
     * True while the system prompt can still be shown: the permission was never requested here, or
     * the system asks for a rationale after a first refusal. False once the user has refused for good.
     */
    public static boolean shouldShowRationale(Activity activity, String permission) {
        return !prefs(activity).getBoolean(permission, false)
                || ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        SharedPreferences.Editor editor = prefs(activity).edit();
        for (String permission : permissions)
            editor.putBoolean(permission, true);
        editor.apply();
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    private static SharedPreferences prefs(Activity activity) {
        return activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
