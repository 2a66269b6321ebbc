package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.softproduct.mylbw.model.Category;
import com.softproduct.mylbw.model.Document;
import com.softproduct.mylbw.model.Pak;
import com.softproduct.mylbw.model.ReadRightNotification;
import com.softproduct.mylbw.model.Version;
import com.softproduct.mylbw.model.VersionInfo;

import de.welralia.lookup.App;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The local library (App.getDocumentStore()): documents, versions, categories,
 * read rights and trial pages as the server last sent them, plus the local state of each version
 * (desk, last page, download state, version info). SQLite; the screens' reads run on the calling
 * thread, the sync with the server on the store's own thread. Downloads are handed to
 * App.getTaskStore().
 */
public class DocumentStore implements AccessRightsObserver {

    private static final String TAG = "DocumentStore";

    /** Ids of the user's own categories start here, above the server's. */
    private static final long FIRST_LOCAL_CATEGORY_ID = 1_000_000_000_000L;

    /**
     * Where the bookmarked and annotated pages of a version come from (the annotations).
     */
    public interface PageMarks {
        List<Integer> getBookmarkedPages(long versionId);

        List<Integer> getAnnotatedPages(long versionId);
    }

    private final Context context;
    private final SQLiteDatabase db;
    /**
     * One thread: syncs, rebuild notices and info fetches run one at a time, in the order queued.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Listeners may be added or removed while the store's thread is calling them; each loop works
     * on a snapshot.
     */
    private final List<DocumentEventListener> eventListeners = new CopyOnWriteArrayList<>();
    private final List<AccessRightsState> syncCallbacks = new CopyOnWriteArrayList<>();

    /**
     * Guarded, together with updateQueued, by the lock on pendingCallbacks.
     */
    private final List<UpdateCallback> pendingCallbacks = new ArrayList<>();
    private boolean updateQueued;

    /**
     * Set and read on different threads. The getters read it once into a local, so the null check
     * and the call use the same value.
     */
    private volatile PageMarks pageMarks;
    private volatile List<Pak> paks = new ArrayList<>();

    public DocumentStore(Context context) {
        this.context = context.getApplicationContext();
        this.db = new Helper(this.context).getWritableDatabase();
    }

    private static class Helper extends SQLiteOpenHelper {
        Helper(Context context) {
            super(context, "library.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE document (document_id INTEGER PRIMARY KEY, json TEXT NOT NULL)");
            // last_page is 1-based and starts at 1. info stays NULL until fetchVersionInfo stores
            // it.
            db.execSQL("CREATE TABLE version (version_id INTEGER PRIMARY KEY, document_id INTEGER NOT NULL,"
                    + " json TEXT NOT NULL, on_desk INTEGER NOT NULL DEFAULT 0, last_page INTEGER NOT NULL DEFAULT 1,"
                    + " downloading INTEGER NOT NULL DEFAULT 0, downloaded INTEGER NOT NULL DEFAULT 0,"
                    + " pages_downloaded INTEGER NOT NULL DEFAULT 0, info TEXT)");
            db.execSQL("CREATE TABLE trial_page (version_id INTEGER NOT NULL, page INTEGER NOT NULL,"
                    + " PRIMARY KEY (version_id, page))");
            db.execSQL("CREATE TABLE category (category_id INTEGER PRIMARY KEY, name TEXT NOT NULL,"
                    + " custom INTEGER NOT NULL, local INTEGER NOT NULL)");
            db.execSQL("CREATE TABLE document_category (document_id INTEGER NOT NULL, category_id INTEGER NOT NULL,"
                    + " PRIMARY KEY (document_id, category_id))");
            // No primary key: a version can have several rights. end_date is milliseconds since
            // the epoch, or NULL for no end.
            db.execSQL("CREATE TABLE read_right (document_id INTEGER NOT NULL, version_id INTEGER NOT NULL,"
                    + " owner INTEGER NOT NULL, end_date INTEGER, active INTEGER NOT NULL)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    // ---------------------------------------------------------------- library data

    public Document getDocument(long documentId) {
        try (Cursor c = db.rawQuery("SELECT json FROM document WHERE document_id = ?", args(documentId))) {
            return c.moveToFirst() ? toDocument(c.getString(0)) : null;
        }
    }

    public List<Document> getAllDocuments() {
        return queryDocuments("SELECT json FROM document ORDER BY document_id", new String[0]);
    }

    /** The documents of a category; null gives the documents that have no category. */
    public List<Document> getDocumentsByCategory(Long categoryId) {
        if (categoryId == null) {
            return queryDocuments("SELECT json FROM document WHERE document_id NOT IN"
                    + " (SELECT document_id FROM document_category) ORDER BY document_id", new String[0]);
        }
        return queryDocuments("SELECT d.json FROM document d JOIN document_category dc ON dc.document_id = d.document_id"
                + " WHERE dc.category_id = ? ORDER BY d.document_id", args(categoryId));
    }

    private List<Document> queryDocuments(String sql, String[] args) {
        List<Document> result = new ArrayList<>();
        try (Cursor c = db.rawQuery(sql, args)) {
            while (c.moveToNext()) {
                result.add(toDocument(c.getString(0)));
            }
        }
        return result;
    }

    private static final String VERSION_COLUMNS =
            "SELECT version_id, json, on_desk, downloading, downloaded, pages_downloaded, last_page FROM version";

    public Version getVersion(long versionId) {
        List<Version> versions = queryVersions(VERSION_COLUMNS + " WHERE version_id = ?", args(versionId));
        return versions.isEmpty() ? null : versions.get(0);
    }

    /** Every version of the library. */
    public List<Version> getVersions() {
        return queryVersions(VERSION_COLUMNS + " ORDER BY document_id, version_id", new String[0]);
    }

    public List<Version> getVersions(long documentId) {
        return queryVersions(VERSION_COLUMNS + " WHERE document_id = ? ORDER BY version_id", args(documentId));
    }

    public List<Version> getOnDeskVersions() {
        return queryVersions(VERSION_COLUMNS + " WHERE on_desk = 1 ORDER BY version_id", new String[0]);
    }

    private List<Version> queryVersions(String sql, String[] args) {
        List<Version> result = new ArrayList<>();
        try (Cursor c = db.rawQuery(sql, args)) {
            while (c.moveToNext()) {
                long versionId = c.getLong(0);
                Version version = toVersion(c.getString(1));
                version.setOnDesk(c.getInt(2) != 0);
                version.setDownloading(c.getInt(3) != 0);
                version.setDownloaded(c.getInt(4) != 0);
                version.setPagesDownloaded(c.getInt(5));
                version.setLastSeenPage(c.getInt(6));
                // Right and cover are worked out at each read, so a right whose end date passes
                // drops without a sync. This costs one extra query per row.
                int right = currentRight(versionId);
                version.setOwner(right == RIGHT_OWNER);
                version.setTrialReading(right == RIGHT_TRIAL);
                File cover = coverFile("version", versionId);
                version.setCoverPath(cover.exists() ? cover.getPath() : null);
                result.add(version);
            }
        }
        return result;
    }

    private static final int RIGHT_NONE = 0;
    private static final int RIGHT_OWNER = 1;
    private static final int RIGHT_TRIAL = 2;

    /**
     * The right in force now: an active right whose end date, if any, is still ahead. An owner
     * right comes before a trial.
     */
    private int currentRight(long versionId) {
        // MAX(owner) is 1 when any owner right is in force and 0 when only trials are. It is NULL
        // when there is no row, so the version has no right. Example: an active trial and an
        // active owner right give OWNER.
        String sql = "SELECT MAX(owner) FROM read_right WHERE version_id = ? AND active = 1"
                + " AND (end_date IS NULL OR end_date > ?)";
        try (Cursor c = db.rawQuery(sql, args(versionId, System.currentTimeMillis()))) {
            if (c.moveToFirst() && !c.isNull(0)) {
                return c.getInt(0) == 1 ? RIGHT_OWNER : RIGHT_TRIAL;
            }
        }
        return RIGHT_NONE;
    }

    /**
     * One notification per document whose read right ends (its latest end date) or has ended (no
     * end date); none for a document with a right without end.
     */
    public List<ReadRightNotification> getReadRightNotifications() {
        long now = System.currentTimeMillis();
        List<ReadRightNotification> result = new ArrayList<>();
        // Per document: the count of active rights without end, and the latest end date of the
        // active rights still ahead. Example: rights ending tomorrow and in a month give the
        // month's date. No active right ahead gives a null date.
        String sql = "SELECT document_id,"
                + " SUM(CASE WHEN active = 1 AND end_date IS NULL THEN 1 ELSE 0 END),"
                + " MAX(CASE WHEN active = 1 AND end_date > ? THEN end_date END)"
                + " FROM read_right GROUP BY document_id ORDER BY document_id";
        try (Cursor c = db.rawQuery(sql, args(now))) {
            while (c.moveToNext()) {
                // A document with an active right without end gets no notification.
                if (c.getInt(1) > 0) {
                    continue;
                }
                ReadRightNotification notification = new ReadRightNotification();
                notification.setDocumentId(c.getLong(0));
                notification.setReadRightEndDate(c.isNull(2) ? null : new Date(c.getLong(2)));
                result.add(notification);
            }
        }
        return result;
    }

    /** The trial pages of a version, 0-based, ascending. */
    public List<Integer> getTrialPages(long versionId) {
        List<Integer> pages = new ArrayList<>();
        try (Cursor c = db.rawQuery("SELECT page FROM trial_page WHERE version_id = ? ORDER BY page", args(versionId))) {
            while (c.moveToNext()) {
                pages.add(c.getInt(0));
            }
        }
        return pages;
    }

    /** The position of the page among the trial pages, or -1 when it is not a trial page. */
    public int findTrialPage(long versionId, int pageIndex) {
        // The index in the ascending list: for trial pages [0, 4, 9], page 4 gives 1 and page 5
        // gives -1. Each call queries the database.
        return getTrialPages(versionId).indexOf(pageIndex);
    }

    public int getTrialPageIndex(long versionId, int pageIndex) {
        return findTrialPage(versionId, pageIndex);
    }

    public int getTrialPage(long versionId, int pageIndex) {
        return findTrialPage(versionId, pageIndex);
    }

    /** The last page read, 1-based. */
    public int getLastPage(long versionId) {
        try (Cursor c = db.rawQuery("SELECT last_page FROM version WHERE version_id = ?", args(versionId))) {
            // 1 for an unknown version.
            return c.moveToFirst() ? c.getInt(0) : 1;
        }
    }

    public void setLastPage(long versionId, int page) {
        ContentValues values = new ContentValues();
        values.put("last_page", page);
        db.update("version", values, "version_id = ?", args(versionId));
    }

    /** The version info (contents, page labels), or null while it has not been fetched. */
    public VersionInfo getVersionInfo(long versionId) {
        JSONObject info = versionInfoJson(versionId);
        return info == null ? null : VersionInfo.fromJson(info);
    }

    public String getPageLabel(long versionId, int pageIndex) {
        JSONObject info = versionInfoJson(versionId);
        JSONArray labels = info == null ? null : info.optJSONArray("pageLabels");
        // pageIndex is 0-based into pageLabels. Out of range, no info or a JSON null entry all
        // give null.
        if (labels == null || pageIndex < 0 || pageIndex >= labels.length() || labels.isNull(pageIndex)) {
            return null;
        }
        return labels.optString(pageIndex);
    }

    private JSONObject versionInfoJson(long versionId) {
        try (Cursor c = db.rawQuery("SELECT info FROM version WHERE version_id = ?", args(versionId))) {
            if (c.moveToFirst() && !c.isNull(0)) {
                return new JSONObject(c.getString(0));
            }
        } catch (JSONException e) {
            Log.w(TAG, "bad version info of " + versionId, e);
        }
        return null;
    }

    public void setPageMarks(PageMarks pageMarks) {
        this.pageMarks = pageMarks;
    }

    public List<Integer> getBookmarkedPages(long versionId) {
        PageMarks marks = pageMarks;
        return marks == null ? new ArrayList<>() : marks.getBookmarkedPages(versionId);
    }

    public List<Integer> getAnnotatedPages(long versionId) {
        PageMarks marks = pageMarks;
        return marks == null ? new ArrayList<>() : marks.getAnnotatedPages(versionId);
    }

    /** The PAKs of this installation, as a list the caller may change. */
    public List<Pak> getPaks() {
        // Copies in both directions. The field is replaced as a whole, so a reader never sees a
        // half-changed list.
        return new ArrayList<>(paks);
    }

    public void setPaks(List<Pak> paks) {
        this.paks = new ArrayList<>(paks);
    }

    // ---------------------------------------------------------------- sync

    /**
     * Queues a library sync. A call that is not forced while another sync is queued joins that
     * one. The callback is told on the main thread.
     */
    public void update(boolean forced, UpdateCallback callback) {
        synchronized (pendingCallbacks) {
            if (callback != null) {
                pendingCallbacks.add(callback);
            }
            // A forced call while a run is queued queues a second run. The first run takes every
            // callback gathered by then, so the second may find none. Example: update(false, a)
            // then update(false, b) before the run gives one sync that tells both a and b.
            if (updateQueued && !forced) {
                return;
            }
            updateQueued = true;
        }
        executor.execute(this::runUpdate);
    }

    private void runUpdate() {
        List<UpdateCallback> callbacks;
        synchronized (pendingCallbacks) {
            // Queue flag and callbacks are cleared before the sync starts. An update arriving
            // during this sync queues another run instead of joining one that may already have
            // fetched.
            updateQueued = false;
            callbacks = new ArrayList<>(pendingCallbacks);
            pendingCallbacks.clear();
        }
        // Null tells the callbacks the sync succeeded.
        ApiException error = null;
        try {
            syncLibrary();
        } catch (ApiException e) {
            Log.w(TAG, "library sync failed: " + e.getMessage());
            error = e;
            for (DocumentEventListener listener : eventListeners) {
                listener.onSyncFailed(null, e);
            }
        }
        final ApiException result = error;
        for (UpdateCallback callback : callbacks) {
            // Callbacks run on the main thread; the listeners above and below are called on the
            // store's thread.
            mainHandler.post(() -> callback.onUpdateCompleted(result));
        }
    }

    /** Rights whose end date has passed no longer count (they are checked at each read); the snapshot is rebuilt. */
    public void refreshState() {
        // Runs on the store's thread after any queued sync; the data is not changed, only re-read
        // by the listeners.
        executor.execute(() -> {
            for (DocumentEventListener listener : eventListeners) {
                listener.onDataReset();
            }
        });
    }

    public void syncRemote() {
        update(false, null);
    }

    /** Asks the screens to start a library sync, e.g. after a login or logout. */
    public void requestSync() {
        // Runs on the caller's thread.
        for (AccessRightsState callback : syncCallbacks) {
            callback.onSyncRequested();
        }
    }

    /**
     * Fetches the library and replaces documents, versions, trial pages, read rights and the
     * server's categories with what the account may read. Local state of the versions that stay is
     * kept; versions that are gone lose their local copy.
     */
    private void syncLibrary() throws ApiException {
        // Blocks on the network on the store's thread; a failure throws before anything is
        // changed.
        JSONObject library = App.getApiClient().syncLibrary();
        // A missing array counts as empty, so its table is emptied below just as for an empty
        // list.
        JSONArray documents = array(library, "documents");
        JSONArray versions = array(library, "versions");
        JSONArray categories = array(library, "categories");
        JSONArray rights = array(library, "readRights");

        Set<Long> removed = new HashSet<>();
        long lastVersionId = -1;
        // Everything up to setTransactionSuccessful is committed together or, on an exception, not
        // at all. The removed versions are deleted only after the commit, one by one.
        db.beginTransaction();
        try {
            Set<Long> documentIds = new HashSet<>();
            for (int i = 0; i < documents.length(); i++) {
                JSONObject doc = documents.optJSONObject(i);
                // optLong gives 0 when the key is missing.
                long documentId = doc.optLong("documentId");
                documentIds.add(documentId);
                ContentValues values = new ContentValues();
                values.put("document_id", documentId);
                values.put("json", doc.toString());
                db.insertWithOnConflict("document", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            for (long documentId : ids("SELECT document_id FROM document")) {
                if (!documentIds.contains(documentId)) {
                    db.delete("document", "document_id = ?", args(documentId));
                }
            }

            Set<Long> versionIds = new HashSet<>();
            // Trial pages are rebuilt from scratch for every version in the response.
            db.delete("trial_page", null, null);
            for (int i = 0; i < versions.length(); i++) {
                JSONObject ver = versions.optJSONObject(i);
                long versionId = ver.optLong("versionId");
                versionIds.add(versionId);
                lastVersionId = Math.max(lastVersionId, versionId);
                ContentValues values = new ContentValues();
                values.put("document_id", ver.optLong("documentId"));
                values.put("json", ver.toString());
                // Update first and insert only when no row exists. A REPLACE would reset on_desk,
                // last_page, download state and info of the versions that stay.
                if (db.update("version", values, "version_id = ?", args(versionId)) == 0) {
                    values.put("version_id", versionId);
                    db.insert("version", null, values);
                }
                JSONArray trialPages = ver.optJSONArray("trialPages");
                for (int p = 0; trialPages != null && p < trialPages.length(); p++) {
                    ContentValues page = new ContentValues();
                    page.put("version_id", versionId);
                    page.put("page", trialPages.optInt(p));
                    // A page listed twice is stored once.
                    db.insertWithOnConflict("trial_page", null, page, SQLiteDatabase.CONFLICT_IGNORE);
                }
            }
            for (long versionId : ids("SELECT version_id FROM version")) {
                if (!versionIds.contains(versionId)) {
                    // Only collected here; the rows are deleted after the commit, once TaskStore
                    // has cancelled their local copies.
                    removed.add(versionId);
                }
            }

            // Rights are replaced wholesale; stored end dates are milliseconds, and NULL means no
            // end.
            db.delete("read_right", null, null);
            for (int i = 0; i < rights.length(); i++) {
                JSONObject right = rights.optJSONObject(i);
                ContentValues values = new ContentValues();
                values.put("document_id", right.optLong("documentId"));
                values.put("version_id", right.optLong("versionId"));
                values.put("owner", right.optBoolean("owner") ? 1 : 0);
                if (right.isNull("readRightEndDate")) {
                    values.putNull("end_date");
                } else {
                    values.put("end_date", right.optLong("readRightEndDate"));
                }
                values.put("active", right.optBoolean("active") ? 1 : 0);
                db.insert("read_right", null, values);
            }

            // The server's categories and their assignments are replaced; the user's own stay.
            db.execSQL("DELETE FROM document_category WHERE category_id IN (SELECT category_id FROM category WHERE local = 0)");
            db.delete("category", "local = 0", null);
            for (int i = 0; i < categories.length(); i++) {
                JSONObject cat = categories.optJSONObject(i);
                ContentValues values = new ContentValues();
                values.put("category_id", cat.optLong("id"));
                values.put("name", cat.optString("name"));
                values.put("custom", cat.optBoolean("custom") ? 1 : 0);
                values.put("local", 0);
                db.insertWithOnConflict("category", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            for (int i = 0; i < documents.length(); i++) {
                JSONObject doc = documents.optJSONObject(i);
                JSONArray categoryIds = doc.optJSONArray("categoryIds");
                for (int c = 0; categoryIds != null && c < categoryIds.length(); c++) {
                    // Only the server's assignments are written; duplicates are ignored by assign.
                    assign(categoryIds.optLong(c), doc.optLong("documentId"));
                }
            }
            // Drops assignments whose document or category has gone, including the user's
            // categories on documents the server no longer sends.
            db.execSQL("DELETE FROM document_category WHERE document_id NOT IN (SELECT document_id FROM document)"
                    + " OR category_id NOT IN (SELECT category_id FROM category)");
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        // Read after the commit but before the deletes, so the download flags of removed versions
        // are still there.
        List<Long> local = ids("SELECT version_id FROM version WHERE downloading = 1 OR downloaded = 1");
        for (long versionId : removed) {
            if (local.contains(versionId)) {
                App.getTaskStore().cancel(versionId);
            }
            db.delete("version", "version_id = ?", args(versionId));
            for (AccessRightsState callback : syncCallbacks) {
                callback.onVersionRemoved(versionId);
            }
        }
        // Covers are fetched after the commit and before the listeners are told. Their network
        // time delays the notices below.
        fetchCovers(documents, versions);

        for (DocumentEventListener listener : eventListeners) {
            listener.onDataReset();
        }
        // onVersionsSynced carries the highest version id of the response; it is not sent when the
        // response has no versions.
        if (lastVersionId >= 0) {
            for (DocumentEventListener listener : eventListeners) {
                listener.onVersionsSynced(lastVersionId);
            }
        }
        for (AccessRightsState callback : syncCallbacks) {
            callback.onSyncCompleted();
        }
    }

    /** Covers are fetched once; a missing cover is no error. */
    private void fetchCovers(JSONArray documents, JSONArray versions) {
        for (int i = 0; i < documents.length(); i++) {
            JSONObject doc = documents.optJSONObject(i);
            File file = coverFile("document", doc.optLong("documentId"));
            // Only when the server names a cover and none is on disk. A cover already on disk is
            // never fetched again.
            if (!doc.optString("coverUrl").isEmpty() && !file.exists()) {
                try {
                    // Fetched to a ".part" file and renamed, so an interrupted fetch never leaves
                    // a file that looks complete. The next sync tries again.
                    File part = new File(file.getPath() + ".part");
                    App.getApiClient().downloadDocumentCover(doc.optLong("documentId"), part);
                    part.renameTo(file);
                } catch (ApiException e) {
                    Log.w(TAG, "no cover for document " + doc.optLong("documentId") + ": " + e.getMessage());
                }
            }
        }
        for (int i = 0; i < versions.length(); i++) {
            JSONObject ver = versions.optJSONObject(i);
            File file = coverFile("version", ver.optLong("versionId"));
            if (!ver.optString("coverUrl").isEmpty() && !file.exists()) {
                try {
                    File part = new File(file.getPath() + ".part");
                    App.getApiClient().downloadVersionCover(ver.optLong("versionId"), part);
                    part.renameTo(file);
                } catch (ApiException e) {
                    Log.w(TAG, "no cover for version " + ver.optLong("versionId") + ": " + e.getMessage());
                }
            }
        }
    }

    private File coverFile(String kind, long id) {
        File dir = new File(context.getExternalFilesDir(null), "covers");
        dir.mkdirs();
        return new File(dir, kind + "_" + id);
    }

    public void addEventListener(DocumentEventListener listener) {
        eventListeners.add(listener);
    }

    public void removeEventListener(DocumentEventListener listener) {
        eventListeners.remove(listener);
    }

    @Override
    public void addSyncCallback(AccessRightsState listener) {
        syncCallbacks.add(listener);
    }

    @Override
    public void removeSyncCallback(AccessRightsState listener) {
        syncCallbacks.remove(listener);
    }

    // ---------------------------------------------------------------- categories

    /** All categories, by name. */
    public List<Category> getCategories() {
        return queryCategories("SELECT category_id, name, custom, local FROM category ORDER BY name COLLATE NOCASE",
                new String[0]);
    }

    /** The categories assigned to the document. */
    public List<Category> getDocumentCategories(long documentId) {
        return queryCategories("SELECT c.category_id, c.name, c.custom, c.local FROM category c"
                + " JOIN document_category dc ON dc.category_id = c.category_id WHERE dc.document_id = ?"
                + " ORDER BY c.name COLLATE NOCASE", args(documentId));
    }

    public boolean hasCategories(long documentId) {
        try (Cursor c = db.rawQuery("SELECT 1 FROM document_category WHERE document_id = ? LIMIT 1", args(documentId))) {
            return c.moveToFirst();
        }
    }

    private List<Category> queryCategories(String sql, String[] args) {
        List<Category> result = new ArrayList<>();
        try (Cursor c = db.rawQuery(sql, args)) {
            while (c.moveToNext()) {
                // Local categories also count as custom.
                result.add(toCategory(c.getLong(0), c.getString(1), c.getInt(2) != 0 || c.getInt(3) != 0));
            }
        }
        return result;
    }

    /**
     * Creates the user's category of that name and returns it; returns null when a category of
     * that name (ignoring case) exists already, since names are unique.
     */
    public synchronized Category createCategory(String name) {
        // This check and the insert below run under the instance lock, as does renameCategory, so
        // two calls cannot both take the same name.
        if (isNameTaken(name, null)) {
            return null;
        }
        // The first local category gets FIRST_LOCAL_CATEGORY_ID; later ones the highest local id
        // plus one. Deleting the highest one lets its id be given again.
        long id = FIRST_LOCAL_CATEGORY_ID;
        try (Cursor c = db.rawQuery("SELECT MAX(category_id) FROM category WHERE local = 1", new String[0])) {
            if (c.moveToFirst() && !c.isNull(0)) {
                id = c.getLong(0) + 1;
            }
        }
        ContentValues values = new ContentValues();
        values.put("category_id", id);
        values.put("name", name);
        values.put("custom", 1);
        values.put("local", 1);
        db.insert("category", null, values);
        return toCategory(id, name, true);
    }

    private boolean isNameTaken(String name, Long exceptId) {
        // NOCASE folds only ASCII letters: "Work" clashes with "work".
        String sql = "SELECT category_id FROM category WHERE name = ? COLLATE NOCASE";
        try (Cursor c = db.rawQuery(sql, new String[]{name})) {
            while (c.moveToNext()) {
                // The category's own row is skipped, so renaming to its own name in another case
                // is allowed.
                if (exceptId == null || c.getLong(0) != exceptId) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Assigns the category to the document. */
    public void addCategory(Category category, long documentId) {
        assign(category.getId(), documentId);
    }

    private void assign(long categoryId, long documentId) {
        ContentValues values = new ContentValues();
        values.put("document_id", documentId);
        values.put("category_id", categoryId);
        // Assigning twice is no error.
        db.insertWithOnConflict("document_category", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    public void unassignCategory(Category category, long documentId) {
        db.delete("document_category", "category_id = ? AND document_id = ?", args(category.getId(), documentId));
    }

    /** Renames the category; false (and no change) when another category has that name. */
    public synchronized boolean renameCategory(Category category, String name) {
        if (isNameTaken(name, category.getId())) {
            return false;
        }
        ContentValues values = new ContentValues();
        values.put("name", name);
        db.update("category", values, "category_id = ?", args(category.getId()));
        return true;
    }

    /** Deletes the category; its documents lose it. */
    public void deleteCategory(Category category) {
        // Assignments and category go together or not at all.
        db.beginTransaction();
        try {
            db.delete("document_category", "category_id = ?", args(category.getId()));
            db.delete("category", "category_id = ?", args(category.getId()));
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    // ---------------------------------------------------------------- desk

    public void addToDesk(long versionId) {
        setOnDesk(versionId, true);
    }

    public void removeFromDesk(long versionId) {
        setOnDesk(versionId, false);
    }

    /** An opened version goes on the desk. */
    public void markOpened(long versionId) {
        setOnDesk(versionId, true);
    }

    /**
     * Listeners are told even when no row matched the id.
     */
    private void setOnDesk(long versionId, boolean onDesk) {
        ContentValues values = new ContentValues();
        values.put("on_desk", onDesk ? 1 : 0);
        db.update("version", values, "version_id = ?", args(versionId));
        versionChanged(versionId);
    }

    // ---------------------------------------------------------------- downloads (App.getTaskStore())

    public void startDownload(long versionId) {
        App.getTaskStore().download(versionId);
    }

    public void resumeDownload(long versionId) {
        App.getTaskStore().download(versionId);
    }

    public void pauseDownload(long versionId) {
        App.getTaskStore().pause(versionId);
    }

    /** Returns when the download has stopped; not for the main thread. */
    public void stopDownload(long versionId) {
        App.getTaskStore().stop(versionId);
    }

    public void cancelDownload(long versionId) {
        App.getTaskStore().cancel(versionId);
    }

    public void deleteVersion(long versionId) {
        // The version row stays; only TaskStore.cancel is called.
        App.getTaskStore().cancel(versionId);
    }

    public void requestMedia(long mediaId) {
        App.getTaskStore().requestMedia(mediaId);
    }

    /** Deletes every local copy and clears the desk. */
    public void clearAll() {
        // Only versions marked downloading or downloaded are cancelled.
        for (long versionId : ids("SELECT version_id FROM version WHERE downloading = 1 OR downloaded = 1")) {
            App.getTaskStore().cancel(versionId);
        }
        ContentValues values = new ContentValues();
        values.put("on_desk", 0);
        // Every version leaves the desk; last page and version info stay.
        db.update("version", values, null, null);
        for (DocumentEventListener listener : eventListeners) {
            listener.onOnDeskReset();
        }
        for (AccessRightsState callback : syncCallbacks) {
            // onSyncCompleted makes the screens reload.
            callback.onSyncCompleted();
        }
    }

    /**
     * The download helper's writer of a version's download state. A version being downloaded gets
     * its version info fetched in the background if it has none yet.
     */
    public void updateDownloadState(long versionId, int pagesDownloaded, boolean downloading, boolean downloaded) {
        ContentValues values = new ContentValues();
        values.put("pages_downloaded", pagesDownloaded);
        values.put("downloading", downloading ? 1 : 0);
        values.put("downloaded", downloaded ? 1 : 0);
        // No row changed (unknown version): no listener is told and no info is fetched.
        if (db.update("version", values, "version_id = ?", args(versionId)) == 0) {
            return;
        }
        Version version = getVersion(versionId);
        // Downloaded wins over downloading: 2, 1 or 0 as
        // DocumentEventListener.onVersionStateChanged receives it.
        int state = downloaded ? 2 : downloading ? 1 : 0;
        for (DocumentEventListener listener : eventListeners) {
            listener.onVersionStateChanged(version.getDocumentId(), versionId, state);
        }
        for (AccessRightsState callback : syncCallbacks) {
            callback.onVersionUpdated(versionId);
        }
        // Info is fetched only while none is stored. fetchVersionInfo checks again, because
        // several state updates can queue fetches before the first one has stored its result.
        if ((downloading || downloaded) && versionInfoJson(versionId) == null) {
            executor.execute(() -> fetchVersionInfo(versionId));
        }
    }

    private void fetchVersionInfo(long versionId) {
        if (versionInfoJson(versionId) != null) {
            return;
        }
        try {
            JSONObject info = App.getApiClient().getVersionInfo(versionId);
            ContentValues values = new ContentValues();
            values.put("info", info.toString());
            db.update("version", values, "version_id = ?", args(versionId));
        } catch (ApiException e) {
            Log.w(TAG, "no version info for " + versionId + ": " + e.getMessage());
        }
    }

    /** The download helper's report of a failed download. */
    public void notifyVersionFailed(long versionId, ApiException e) {
        for (DocumentEventListener listener : eventListeners) {
            listener.onVersionFailed(versionId, e);
        }
    }

    private void versionChanged(long versionId) {
        for (DocumentEventListener listener : eventListeners) {
            listener.onVersionEdited(versionId);
        }
        for (AccessRightsState callback : syncCallbacks) {
            callback.onVersionUpdated(versionId);
        }
    }

    // ---------------------------------------------------------------- model

    private Document toDocument(String json) {
        Document document = Document.fromJson(object(json));
        File cover = coverFile("document", document.getDocumentId());
        document.setCoverPath(cover.exists() ? cover.getPath() : null);
        return document;
    }

    private static Version toVersion(String json) {
        return Version.fromJson(object(json));
    }

    private static Category toCategory(long id, String name, boolean custom) {
        Category category = new Category(id, name);
        category.setCustom(custom);
        return category;
    }

    // ---------------------------------------------------------------- helpers

    private static JSONObject object(String json) {
        // Stored JSON that does not parse throws IllegalStateException to the reader.
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONArray array(JSONObject object, String name) {
        JSONArray array = object.optJSONArray(name);
        // A missing array reads as empty.
        return array == null ? new JSONArray() : array;
    }

    private List<Long> ids(String sql) {
        List<Long> ids = new ArrayList<>();
        try (Cursor c = db.rawQuery(sql, new String[0])) {
            while (c.moveToNext()) {
                ids.add(c.getLong(0));
            }
        }
        return ids;
    }

    /**
     * Every argument is bound as text, and null becomes "null". Compared with an INTEGER column,
     * SQLite turns the text back into a number, so the date checks compare numerically.
     */
    private static String[] args(Object... values) {
        String[] result = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = String.valueOf(values[i]);
        }
        return result;
    }
}
