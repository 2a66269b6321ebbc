package unnamed;

import android.app.Activity;
import android.content.SharedPreferences;

import androidx.annotation.StringRes;

import de.welralia.lookup.R;

/**
 * One-time hints: each message is shown the first time it is asked for, never again after.
 */
public final class MessageHelper {

    private static final String KEY_PREFIX = "message_shown_";

    private MessageHelper() {
    }

    public static void showMessage(Activity activity, @StringRes int messageId) {
        SharedPreferences preferences = Preferences.get();
        // Keyed by the resource entry name, not the numeric id, which can change between builds.
        String key = KEY_PREFIX + activity.getResources().getResourceEntryName(messageId);
        if (preferences.getBoolean(key, false)) {
            return;
        }
        // Marked as shown before the dialog opens, so a dismissed or interrupted dialog never
        // comes back.
        preferences.edit().putBoolean(key, true).apply();
        new AlertBuilder(activity)
                .setTitle(R.string.dialog_title_info)
                .setMessage(messageId)
                .setPositiveButton(R.string.text_button_ok, R.drawable.ic_dialog_ok, null)
                .create()
                .show();
    }
}
