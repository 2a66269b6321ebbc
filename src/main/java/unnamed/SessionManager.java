package unnamed;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.softproduct.mylbw.model.News;
import com.softproduct.mylbw.model.Pak;

import de.welralia.lookup.App;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The PAK session of this installation (App.getSessionManager()): which PAKs are usable here,
 * checked with the server once a run of the app, and who listens to changes of that list. It also
 * hands out the news feed manager.
 */
public class SessionManager {

    private static final String TAG = "SessionManager";

    /** How many items of the news feed are unread (the library's news badge). */
    public static class PakInfo {
        private final int count;

        PakInfo(int count) {
            this.count = count;
        }

        public int getCount() {
            return count;
        }
    }

    /**
     * A single worker thread means server checks never run at the same time; a second login waits
     * behind the first.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<NewsFeedManager.NewsSyncListener> listeners = new CopyOnWriteArrayList<>();
    private NewsFeedManager newsFeedManager;
    /**
     * checked is set only after a successful refresh and is never cleared. A failed check leaves
     * it false, so needsLogin asks again.
     */
    private volatile boolean checked;
    private volatile boolean checking;

    /** The usable PAKs: activated here, not blocked and not expired. */
    private static List<Pak> activePaks() {
        List<Pak> result = new ArrayList<>();
        // This scans all PAKs of the store on every call. hasActivePak, isSubscribed and
        // isLoggedIn each repeat the scan.
        for (Pak pak : App.getDocumentStore().getPaks()) {
            if (pak.isActivated() && pak.isValid() && !pak.isBlocked()) {
                result.add(pak);
            }
        }
        return result;
    }

    public boolean hasActivePak() {
        return !activePaks().isEmpty();
    }

    /** Never null; a count of 0 without unread news or without a subscription to read them. */
    public PakInfo getPakInfo() {
        int unread = 0;
        if (isSubscribed()) {
            // newsFeedManager must be set before this runs with a usable PAK, or the call throws.
            for (News news : newsFeedManager.getNews()) {
                unread += news.isViewed() ? 0 : 1;
            }
        }
        return new PakInfo(unread);
    }

    /** A PAK or a reader account is signed in here. */
    public boolean isLoggedIn() {
        return hasActivePak() || App.getReaderAccount().isActive();
    }

    /** The news are for installations with a usable PAK. */
    public boolean isSubscribed() {
        return hasActivePak();
    }

    /** The PAKs' state has not been checked with the server since the app started. */
    public boolean needsLogin(Activity activity) {
        // false while a check is running, after a successful one, or when offline.
        return !checked && !checking && App.isOnline();
    }

    /** Checks the PAKs' state with the server, then tells the listeners. */
    public void login(Activity activity) {
        // Set before the task is queued, so needsLogin turns false at once and a second check is
        // not started.
        checking = true;
        executor.execute(() -> {
            try {
                App.getAuthManager().refreshPaks();
                checked = true;
            } catch (ApiException e) {
                Log.w(TAG, "PAK session not checked: " + e.getMessage());
            }
            // Cleared and listeners told whether or not the check succeeded.
            checking = false;
            notifyListeners();
        });
    }

    /** Main thread: each listener gets the usable PAKs; one that answers true is removed. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void notifyListeners() {
        // The PAK list is taken on the worker thread; listeners all get this one snapshot.
        final List paks = activePaks();
        mainHandler.post(() -> {
            // The copy-on-write list lets a listener be removed while the loop runs; the loop goes
            // on over the list as it was when it started.
            for (NewsFeedManager.NewsSyncListener listener : listeners) {
                if (listener.onNewsSynced(paks, false)) {
                    listeners.remove(listener);
                }
            }
        });
    }

    public void addListener(NewsFeedManager.NewsSyncListener listener) {
        // The contains check keeps a listener from being registered twice in either list.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
            // a rebuilt news feed changes the unread count as well
            newsFeedManager.addListener(listener);
        }
    }

    public void removeListener(NewsFeedManager.NewsSyncListener listener) {
        listeners.remove(listener);
        newsFeedManager.removeListener(listener);
    }

    // ---- news ----

    /** Set by the news feed's owner when App starts. */
    public void setNewsFeedManager(NewsFeedManager newsFeedManager) {
        this.newsFeedManager = newsFeedManager;
    }

    public NewsFeedManager getNewsFeedManager() {
        return newsFeedManager;
    }

    public void registerSyncListener(NewsFeedManager.NewsSyncListener listener) {
        newsFeedManager.addListener(listener);
    }

    public void unregisterSyncListener(NewsFeedManager.NewsSyncListener listener) {
        newsFeedManager.removeListener(listener);
    }
}
