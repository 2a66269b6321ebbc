package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.List;

import de.welralia.lookup.App;
import de.welralia.lookup.R;

/**
 * Routes the links the app is opened with. A share link of an annotation group
 * ({@code .../group/<key>}) subscribes the reader to that group; the outcome is shown in a
 * dialog. Other intents are left alone.
 */
public class IntentRouter {

    private final Activity activity;

    public IntentRouter(Activity activity) {
        this.activity = activity;
    }

    public void route(Intent intent) {
        Uri data = intent != null ? intent.getData() : null;
        // Only group share links are handled. Intents without data, or with any other path, return
        // here.
        if (data == null || !isGroupLink(data)) {
            return;
        }
        final String link = data.toString();
        final Handler main = new Handler(Looper.getMainLooper());
        // Subscribing goes to the server, so it runs off the main thread and posts its outcome
        // back.
        new Thread(() -> {
            try {
                JSONObject group = App.getApiClient().subscribeGroup(link);
                main.post(() -> {
                    // The activity may have finished while the request ran; then no dialog is
                    // shown.
                    if (!activity.isFinishing()) {
                        DialogHelper.showTextDialog(activity, group.optString("name"));
                    }
                });
            } catch (ApiException e) {
                main.post(() -> {
                    if (!activity.isFinishing()) {
                        ErrorMessageHelper.showExceptionMessage(activity, e, R.string.annotation_group_error_message, e.getMessage())
                                .setNeutralButton(R.string.text_button_ok, R.drawable.ic_dialog_ok, null)
                                .create()
                                .show();
                    }
                });
            }
        }).start();
    }

    private static boolean isGroupLink(Uri uri) {
        List<String> segments = uri.getPathSegments();
        int index = segments.indexOf("group");
        // The first "group" segment must be the second-to-last. /group/abc matches, but /group and
        // /group/a/b don't.
        return index >= 0 && index == segments.size() - 2;
    }
}
