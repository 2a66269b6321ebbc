package unnamed;

import android.util.Log;

/**
 * A plain log of usage events; nothing is sent anywhere.
 */
public class AnalyticsTracker {

    private static final String TAG = "Analytics";
    /**
     * Created once when the class loads; getInstance always returns this same object.
     */
    private static final AnalyticsTracker INSTANCE = new AnalyticsTracker();

    public static AnalyticsTracker getInstance() {
        return INSTANCE;
    }

    public void track() {
        Log.i(TAG, "app started");
    }

    public void logDocumentOpened(long versionId, boolean trial) {
        // A trial opening is marked with " (trial)" after the version id.
        Log.i(TAG, "document opened: version " + versionId + (trial ? " (trial)" : ""));
    }

    public void logGoToUrl(long versionId, int page, String url) {
        Log.i(TAG, "link opened: version " + versionId + ", page " + page + ": " + url);
    }
}
