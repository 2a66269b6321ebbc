// Stands in for the web sign-in of an OpenID provider (the provider's login page in a browser and its redirect back
// to the app), which is not rebuilt here. It signs in nobody: signIn() reports "cancelled" unless a test's own call
// to setUser() has named the account that the provider hands back. What it hands back is the reader's login and the
// secret that the server checks; it passes no check itself.
package signin;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public final class WebSignIn {

    private static final Map<String, String[]> users = new HashMap<>();

    private WebSignIn() {
    }

    /** For tests: the account that the provider {@code providerId} hands back at the next sign-ins. */
    public static synchronized void setUser(String providerId, String login, String secret) {
        users.put(providerId, new String[]{login, secret});
    }

    public static synchronized void clear() {
        users.clear();
    }

    private static synchronized String[] userOf(String providerId) {
        return users.get(providerId);
    }

    /** Opens the provider's sign-in; the result comes on the main thread. */
    public static void signIn(Activity activity, String providerId, SocialSignIn.Callback callback) {
        final String[] user = userOf(providerId);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (user == null) {
                callback.onCancelled();
            } else {
                callback.onSignedIn(user[0], user[1]);
            }
        });
    }
}
