// Stands in for the sign-in SDKs of the social networks (Facebook Login, Twitter Kit, Google Sign-In), which are not
// rebuilt here. It signs in nobody: signIn() reports "cancelled" unless a test's own call to setUser() has named the
// account that the network hands back. What it hands back is the reader's login and the secret that the server
// checks; it passes no check itself.
package signin;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public final class SocialSignIn {

    /** The outcome of a sign-in, told on the main thread. */
    public interface Callback {
        void onSignedIn(String login, String secret);

        void onCancelled();
    }

    private static final Map<String, String[]> users = new HashMap<>();

    private SocialSignIn() {
    }

    /** For tests: the account that the network {@code network} hands back at the next sign-ins. */
    public static synchronized void setUser(String network, String login, String secret) {
        users.put(network, new String[]{login, secret});
    }

    public static synchronized void clear() {
        users.clear();
    }

    private static synchronized String[] userOf(String network) {
        return users.get(network);
    }

    /** Starts the sign-in with {@code network} ("FACEBOOK", "TWITTER", "GOOGLEPLUS"). */
    public static void signIn(Activity activity, String network, Callback callback) {
        final String[] user = userOf(network);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (user == null) {
                callback.onCancelled();
            } else {
                callback.onSignedIn(user[0], user[1]);
            }
        });
    }
}
