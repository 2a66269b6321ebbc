package unnamed;

import android.util.Log;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The session with the publisher's server: the token the server hands out for this installation (client id).
 */
public class ApiSession {

    private static final String TAG = "ApiSession";

    private final ApiClient client;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private volatile String token;

    ApiSession(ApiClient client) {
        this.client = client;
    }

    /**
     * Opens the session off the calling thread, then fetches the about page in the device language.
     */
    public void start() {
        // The executor has one thread, so repeated start() calls run one after another. If open
        // fails, the about download is skipped and the failure is only logged.
        executor.execute(() -> {
            try {
                open();
                client.getFileManager().downloadAboutHtml(Locale.getDefault().getLanguage());
            } catch (ApiException e) {
                Log.w(TAG, "session start failed: " + e.getMessage());
            }
        });
    }

    /**
     * Opens a new session on the server (synchronous).
     */
    public synchronized void open() throws ApiException {
        token = client.openSession();
    }

    public boolean isOpen() {
        return token != null;
    }

    public String getToken() {
        return token;
    }

    /**
     * Opens lazily. Being synchronized with open, two callers without a token open one session,
     * not two.
     */
    synchronized String requireToken() throws ApiException {
        if (token == null) {
            open();
        }
        return token;
    }

    /**
     * Clears the token only while it is still the expired one, so a token another caller opened in
     * the meantime survives.
     */
    synchronized void invalidate(String expired) {
        if (expired != null && expired.equals(token)) {
            token = null;
        }
    }
}
