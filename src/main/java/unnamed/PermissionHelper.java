/*
 * Requests one runtime permission, or, when the system says no rationale should be shown, explains
 * that it is unavailable and offers to open this app's system settings page.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

import androidx.annotation.NonNull;
import de.welralia.lookup.R;

public class PermissionHelper {

    /**
     * A rationale case goes straight to the system request with request code 0. Otherwise a dialog
     * appears with a settings button and a close button without a listener.
     */
    public static void requestPermission(Activity activity, @NonNull String permission) {
        if (PermissionCompat.shouldShowRationale(activity, permission)) {
            PermissionCompat.requestPermissions(activity, new String[]{permission}, 0);
        }
        else {
            new AlertBuilder(activity)
                    .setMessage(R.string.alert_error_permission_unavailable_android_settings_3)
                    .setPositiveButton(R.string.dialog_action_settings_3, R.drawable.outline_settings_24, (view) -> openSettingsFromDialog(activity, view))
                    .setSecondaryButton(R.string.dialog_action_close_3, R.drawable.outline_done_24, null)
                    .create().show();
        }
    }

    private static void openSettingsFromDialog(Activity activity, View view) {
        openAppSettings(activity);
    }

    /**
     * Builds a "package:" Uri from this app's package name so the settings screen opens on this
     * app's details page.
     */
    private static void openAppSettings(Activity activity) {
        Intent appSettings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
        appSettings.setData(uri);
        activity.startActivity(appSettings);
    }

}
