package de.welralia.lookup;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.softproduct.mylbw.model.Document;
import com.softproduct.mylbw.model.Version;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import unnamed.AnalyticsTracker;
import unnamed.AnnotationSync;
import unnamed.ApiClient;
import unnamed.DocumentStore;
import unnamed.EventHub;
import unnamed.LibraryDocumentManager;
import unnamed.Preferences;
import unnamed.ReaderConnection;
import unnamed.TaskStore;

/**
 * The application: creates the app's services once and hands them out.
 */
public class App extends Application {

    /**
     * Set in onCreate. Every static getter reads through it, so none may run before
     * Application.onCreate.
     */
    private static App instance;

    /**
     * Ids start at 1. The counter is atomic, so concurrent callers never get the same id until it
     * wraps past Integer.MAX_VALUE.
     */
    private final AtomicInteger requestIds = new AtomicInteger(1);

    private ApiClient apiClient;
    private DocumentStore documentStore;
    private TaskStore taskStore;
    private EventHub eventHub;
    private LibraryDocumentManager syncManager;

    /** A new server URL in the settings gives a new client (held strongly: prefs keep listeners weakly). */
    private final SharedPreferences.OnSharedPreferenceChangeListener serverUrlListener = (prefs, key) -> {
        // The constant comes first, so a null key is simply no match.
        if (Preferences.KEY_SERVER_URL.equals(key)) {
            createApiClient();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // The client id must exist before createApiClient, which passes it to the client. It is
        // made only when none is stored, so it stays the same across starts.
        if (Preferences.getClientId() == null) {
            Preferences.setClientId(UUID.randomUUID().toString());
        }
        createApiClient();
        // Registered after the first client is made, so each later change of the server URL
        // replaces that client.
        Preferences.get().registerOnSharedPreferenceChangeListener(serverUrlListener);

        // Order matters. createServices needs the document store. The task store takes
        // annotationSync and readerConnection, which the instance initialisers made. The event hub
        // takes the task store, and the sync manager takes both the store and the hub.
        documentStore = new DocumentStore(this);
        createServices();
        taskStore = new TaskStore(this, documentStore, annotationSync, readerConnection);
        eventHub = new EventHub(taskStore);
        syncManager = new LibraryDocumentManager(documentStore, eventHub);
        // builds the first snapshot from what the store holds, off the main thread
        documentStore.refreshState();
    }

    private void createApiClient() {
        // Replaces the field outright. A caller that kept the old client keeps the old URL.
        apiClient = new ApiClient(Preferences.getServerUrl(), getClientId(), getFilesDir());
    }

    public static App getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance;
    }

    public static DocumentStore getDocumentStore() {
        return instance.documentStore;
    }

    public static LibraryDocumentManager getSyncManager() {
        return instance.syncManager;
    }

    /** The current client of the server; don't keep it: it is replaced when the server URL changes. */
    public static ApiClient getApiClient() {
        return instance.apiClient;
    }

    public static TaskStore getTaskStore() {
        return instance.taskStore;
    }

    public static EventHub getEventHub() {
        return instance.eventHub;
    }

    public static AnalyticsTracker getAnalytics() {
        return AnalyticsTracker.getInstance();
    }

    public static boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) instance.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without a connectivity service or an active network, the app counts as offline.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** The id of this installation, made on the first start. */
    public static String getClientId() {
        return Preferences.getClientId();
    }

    public static int nextRequestId() {
        return instance.requestIds.getAndIncrement();
    }

    public static String getAppName() {
        // Uses the smallest width, so rotation does not change the answer. For example, 411 dp
        // gives "Android Phone" and 800 dp gives "Android Tablet".
        return instance.getResources().getConfiguration().smallestScreenWidthDp < 600
                ? "Android Phone" : "Android Tablet";
    }

    public static String getLinkHost() {
        // Null when the stored URL has no authority, such as a bare host name without a scheme.
        return Uri.parse(Preferences.getServerUrl()).getHost();
    }

    /** The document of a version (the page-share title). */
    public Document getLibraryItem(long versionId) {
        Version version = documentStore.getVersion(versionId);
        // Null when either the version or its document is not in the store.
        return version == null ? null : documentStore.getDocument(version.getDocumentId());
    }

    /** True once the library holds documents. */
    public static boolean isLibraryAvailable() {
        return !instance.documentStore.getAllDocuments().isEmpty();
    }

    // ---- further services: fields, creation in createServices() and getters ----

    private AnnotationSync annotationSync;
    private ReaderConnection readerConnection;

    /** Runs after the document store is made and before the task store, which takes the two above. */
    private void createServices() {
        // The first getAnnotationStore call creates the annotation store here.
        documentStore.setPageMarks(getAnnotationStore());
    }

    // accounts

    {
        // made with the App, before onCreate: the task store takes it
        readerConnection = new ReaderConnection();
    }

    private unnamed.ReaderAccount readerAccount;
    private unnamed.AuthManager authManager;
    private unnamed.LoginStore loginStore;
    private unnamed.UserStore userStore;
    private unnamed.FeatureConfig featureConfig;
    private unnamed.ReaderEventSource readerManager;
    private unnamed.ReadingManager readingManager;

    /** The account manager. */
    public static synchronized unnamed.AuthManager getAuthManager() {
        if (instance.authManager == null) {
            // getReaderAccount takes the same class lock again. Java locks are reentrant, so this
            // nested call cannot deadlock.
            instance.authManager = new unnamed.AuthManager(instance, getReaderAccount());
        }
        return instance.authManager;
    }

    /** The signed-in reader account. */
    public static synchronized unnamed.ReaderAccount getReaderAccount() {
        if (instance.readerAccount == null) {
            instance.readerAccount = new unnamed.ReaderAccount(instance);
        }
        return instance.readerAccount;
    }

    public static synchronized unnamed.LoginStore getLoginStore() {
        if (instance.loginStore == null) {
            // Shares the reader connection that was made at construction.
            instance.loginStore = new unnamed.LoginStore(instance.readerConnection);
        }
        return instance.loginStore;
    }

    public static synchronized unnamed.UserStore getUserStore() {
        if (instance.userStore == null) {
            instance.userStore = new unnamed.UserStore(instance);
        }
        return instance.userStore;
    }

    /** The features of this build. */
    public static synchronized unnamed.FeatureConfig getFeatureConfig() {
        if (instance.featureConfig == null) {
            instance.featureConfig = new unnamed.FeatureConfig(java.util.EnumSet.of(unnamed.Feature.READER_PAKS));
        }
        return instance.featureConfig;
    }

    /** The sign-in providers of the server. */
    public static synchronized unnamed.ReaderEventSource getReaderManager() {
        if (instance.readerManager == null) {
            instance.readerManager = new unnamed.ReaderEventSource();
        }
        return instance.readerManager;
    }

    /** Concurrent reading: the reading slots. */
    public static synchronized unnamed.ReadingManager getReadingManager() {
        if (instance.readingManager == null) {
            instance.readingManager = new unnamed.ReadingManager();
        }
        return instance.readingManager;
    }

    // search and news

    private unnamed.AppComponent searchService;
    private unnamed.NewsRepository newsRepository;
    private unnamed.SessionManager sessionManager;

    /** The search service. */
    public static synchronized unnamed.AppComponent getSearchService() {
        if (instance.searchService == null) {
            instance.searchService = new unnamed.AppComponent(instance);
        }
        return instance.searchService;
    }

    /** The stored news. */
    public static synchronized unnamed.NewsRepository getNewsRepository() {
        if (instance.newsRepository == null) {
            instance.newsRepository = new unnamed.NewsRepository(instance);
        }
        return instance.newsRepository;
    }

    /** The PAK session; it hands out the news feed, whose background sync starts when it is made. */
    public static synchronized unnamed.SessionManager getSessionManager() {
        if (instance.sessionManager == null) {
            instance.sessionManager = new unnamed.SessionManager();
            // The feed is set on the session before any sync is scheduled. All of this runs under
            // the class lock, so a NewsSyncWorker that asks getSessionManager for the feed waits
            // and then finds it set.
            unnamed.NewsFeedController newsFeed = new unnamed.NewsFeedController(getNewsRepository(), getSyncManager());
            instance.sessionManager.setNewsFeedManager(newsFeed);
            newsFeed.scheduleSync(instance);
            newsFeed.scheduleSyncIfStale(instance);
        }
        return instance.sessionManager;
    }

    /** The WorkManager, initialised on first use. */
    public static synchronized androidx.work.WorkManager getWorkManager() {
        // WorkManager.initialize throws if it is called a second time. The check and the class
        // lock keep it to a single call, whether or not WorkManager already initialised itself.
        if (!androidx.work.WorkManager.isInitialized()) {
            androidx.work.WorkManager.initialize(instance, new androidx.work.Configuration.Builder().build());
        }
        return androidx.work.WorkManager.getInstance(instance);
    }

    // annotations

    {
        // made with the App, before onCreate: the task store takes it
        annotationSync = new AnnotationSync();
        // The listener looks up the notifier only when a message arrives, so the notifier itself
        // can stay lazy.
        push.PushMessaging.setListener(data -> getNotifier().onMessageReceived(data));
    }

    private unnamed.AnnotationStore annotationStore;
    private unnamed.GroupManager groupManager;
    private unnamed.Notifier notifier;

    /** This device's annotations, groups and drawn items (files under getExternalFilesDir(null)). */
    public static synchronized unnamed.AnnotationStore getAnnotationStore() {
        if (instance.annotationStore == null) {
            // getExternalFilesDir returns null when shared storage is unavailable. In that case
            // the store uses internal storage.
            java.io.File files = instance.getExternalFilesDir(null);
            instance.annotationStore = new unnamed.AnnotationStore(instance, "annotations.db",
                    files != null ? files : instance.getFilesDir());
        }
        return instance.annotationStore;
    }

    /** The annotation groups (LoginStore hands its group calls to the same object). */
    public static synchronized unnamed.GroupManager getAnnotationManager() {
        if (instance.groupManager == null) {
            instance.groupManager = new unnamed.GroupManager();
        }
        return instance.groupManager;
    }

    /** The pending annotation-group messages of push messaging. */
    public static synchronized unnamed.Notifier getNotifier() {
        if (instance.notifier == null) {
            instance.notifier = new unnamed.Notifier();
        }
        return instance.notifier;
    }
}
