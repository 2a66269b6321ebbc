package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.softproduct.mylbw.model.Version;

import de.welralia.lookup.App;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The signed-in account's data (App.getLoginStore()): who is signed in, the account sync (the
 * state of the PAKs and the library the account may read, run as the ReaderConnection job), the
 * read rights and their listeners, and the error code of the last reader login or sync.
 */
public class LoginStore {

    private static final String TAG = "LoginStore";

    private final ReaderConnection connection;
    /**
     * One thread, so syncs and read-rights checks run one at a time, in the order queued.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<ReadRightsListener> rightsListeners = new CopyOnWriteArrayList<>();

    /**
     * Read from any thread; written under the lock in startSync() and onSyncDone().
     */
    private volatile boolean syncRunning;
    private volatile boolean resyncRequested;
    private volatile String errorCode;
    /**
     * Null until the first check, so the first result becomes the baseline and is never reported
     * as a change.
     */
    private Boolean hadReadRights;

    public LoginStore(ReaderConnection connection) {
        this.connection = connection;
    }

    /** The login of the signed-in reader; null when none. */
    public String getUserName() {
        return App.getReaderAccount().getLogin();
    }

    /** The reader's id as the server names annotation owners: the login. */
    public String getUserId() {
        return App.getReaderAccount().getLogin();
    }

    public String getErrorCode() {
        return errorCode;
    }

    void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public boolean isSyncRunning() {
        return syncRunning;
    }

    /**
     * Syncs the account: the PAKs' state, then the library that the account may read. A call
     * while a sync runs makes that sync run once more when it ends.
     */
    public void startSync() {
        // Checking and setting under one lock means two calls cannot both start a sync; the later
        // one only asks for a rerun.
        synchronized (this) {
            if (syncRunning) {
                resyncRequested = true;
                return;
            }
            syncRunning = true;
            resyncRequested = false;
        }
        connection.setState(ReaderConnection.ConnectionState.STARTED);
        executor.execute(() -> {
            try {
                // A failed PAK refresh is only logged, and the library sync still runs.
                App.getAuthManager().refreshPaks();
            } catch (ApiException e) {
                Log.w(TAG, "PAK state not refreshed: " + e.getMessage());
            }
            App.getDocumentStore().update(true, this::onSyncDone);
        });
    }

    /** Main thread: the library sync has ended. */
    private void onSyncDone(ApiException error) {
        // The error's message stands for its code; a sync without error clears it.
        errorCode = error == null ? null : error.getMessage();
        boolean again;
        // Clearing syncRunning and reading the rerun flag in one step means a racing startSync()
        // either sets resyncRequested before it is read here or starts a new sync itself.
        synchronized (this) {
            syncRunning = false;
            again = resyncRequested;
        }
        connection.setState(ReaderConnection.ConnectionState.IDLE);
        // the codes or the sign-in changed: their news in this run; rights that came or went drop the
        // other account's news and turn the periodic sync on or off as isReadable() says
        NewsFeedManager news = App.getSessionManager().getNewsFeedManager();
        // On the main thread here, so any change notice is posted and runs after this method
        // returns.
        if (checkReadRights()) {
            news.scheduleSyncOnLaunch();
            news.scheduleSync(App.getContext());
        }
        if (news.isReadable()) {
            news.startSync();
        }
        App.getTaskStore().getAnnotationSync().start();
        // The rerun starts only after all of the above, and it clears resyncRequested again.
        if (again) {
            startSync();
        }
    }

    /** After the library was replaced: the last error code no longer holds. */
    public void reset() {
        errorCode = null;
    }

    /** Checks the read rights again (ended rights no longer count) and tells when they changed. */
    public void refreshRights() {
        App.getDocumentStore().refreshState();
        // The check runs on the sync thread, after the work already queued there.
        executor.execute(this::checkReadRights);
    }

    /** Tells the listeners when the account's read rights came or went; true when they did. */
    private boolean checkReadRights() {
        boolean hasReadRights = false;
        for (Version version : App.getDocumentStore().getVersions()) {
            if (version.isOwner() || version.isTrialReading()) {
                hasReadRights = true;
                break;
            }
        }
        final boolean value = hasReadRights;
        final boolean changed;
        synchronized (this) {
            // Null to true is not a change, since that is the first check. True to false is a
            // change, and listeners get false.
            changed = hadReadRights != null && hadReadRights != value;
            hadReadRights = value;
        }
        if (changed) {
            // Listeners are always told on the main thread.
            mainHandler.post(() -> {
                for (ReadRightsListener listener : rightsListeners) {
                    listener.onReadRightsChanged(value);
                }
            });
        }
        return changed;
    }

    public void addRightsListener(ReadRightsListener listener) {
        // A listener is held once, however often it is added.
        if (!rightsListeners.contains(listener)) {
            rightsListeners.add(listener);
        }
    }

    public void removeRightsListener(ReadRightsListener listener) {
        rightsListeners.remove(listener);
    }

    public ReaderConnection getReaderConnection() {
        return connection;
    }

    // groups: the annotation groups are App.getAnnotationManager()'s (GroupManager); one listener list

    List<ReadRightsListener> getRightsListeners() {
        // Returns the live list, not a copy.
        return rightsListeners;
    }

    /**
     * Group calls go straight to the annotation manager; this class keeps no group state.
     */
    public List<com.softproduct.mylbw.model.Group> getGroups() {
        return App.getAnnotationManager().getGroups();
    }

    public com.softproduct.mylbw.model.Group findGroupByUuid(String uuid) {
        return App.getAnnotationManager().findGroupByUuid(uuid);
    }

    public void setAnnotationGroups(com.softproduct.mylbw.model.Annotation annotation, List<String> groupUuids) {
        App.getAnnotationManager().updateGroups(annotation, groupUuids);
    }

    public void createGroup(com.softproduct.mylbw.model.Group group) {
        App.getAnnotationManager().createGroup(group);
    }

    public void updateGroup(com.softproduct.mylbw.model.Group group) {
        App.getAnnotationManager().updateGroup(group);
    }

    public void deleteGroup(String uuid) {
        App.getAnnotationManager().deleteGroup(uuid);
    }

    public void refreshGroup(String uuid) {
        App.getAnnotationManager().refreshGroup(uuid);
    }

    public void syncGroups() {
        App.getAnnotationManager().syncGroups();
    }

    public void saveGroup(com.softproduct.mylbw.model.Group group) {
        App.getAnnotationManager().saveGroup(group);
    }

    public void shareGroup(com.softproduct.mylbw.model.Group group, String shareName) {
        App.getAnnotationManager().shareGroup(group, shareName);
    }

    public void unshareGroup(com.softproduct.mylbw.model.Group group) {
        App.getAnnotationManager().unshareGroup(group);
    }

    public void leaveGroup(String uuid) {
        App.getAnnotationManager().leaveGroup(uuid);
    }

    public void subscribeGroup(String link) {
        App.getAnnotationManager().subscribeGroup(link);
    }
    // end groups
}
