package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.softproduct.mylbw.model.Document;
import com.softproduct.mylbw.model.SearchQuery;
import com.softproduct.mylbw.model.Version;
import com.softproduct.mylbw.model.VersionInfo;
import com.softproduct.mylbw.model.docinfo.JsonTOCElement;
import com.softproduct.mylbw.model.docinfo.Word;

import de.welralia.lookup.App;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The search service (App.getSearchService()): runs one
 * search task at a time over the page data (words) of the open version, of the versions on the desk or
 * of the library, only on the pages the reader may read (owner: every page; trial: the trial pages), and
 * keeps the search history. Page data comes from the server once and is kept under
 * getExternalFilesDir(null)/pagedata. Task events come on the search thread.
 */
public class AppComponent {

    private static final String TAG = "AppComponent";
    private static final int HISTORY_SIZE = 50;
    private static final int EXCERPT_WORDS = 5;

    /**
     * All calls come on the search thread: onTaskExecute at start, onTaskUpdate after each
     * version, then onTaskSuccess or onTaskError.
     */
    public interface TaskListener {
        void onTaskSuccess(SearchTask task);

        void onTaskError(SearchTask task);

        void onTaskExecute(SearchTask task);

        void onTaskUpdate(SearchTask task);
    }

    private final Context context;
    private final SQLiteDatabase db;
    /**
     * There is one search thread, so a new task waits until the running one notices, at its next
     * page, that it was replaced.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final List<TaskListener> listeners = new CopyOnWriteArrayList<>();
    private volatile SearchTask currentTask;
    private volatile Runnable pendingTask;

    public AppComponent(Context context) {
        this.context = context.getApplicationContext();
        // Schema version 1; onUpgrade does nothing.
        this.db = new SQLiteOpenHelper(this.context, "search.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE history (_id INTEGER PRIMARY KEY AUTOINCREMENT, query TEXT NOT NULL,"
                        + " search_type TEXT, target TEXT, time INTEGER NOT NULL)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
    }

    // ---- tasks ----

    /** Runs the query as the new current task (a running one stops) and adds it to the history. */
    public void execute(SearchQuery query) {
        SearchTask task = new SearchTask(query);
        // Set before queuing, so the running task sees at its next page check that it was
        // replaced, and getCurrentTask() reports the new task at once.
        currentTask = task;
        executor.execute(() -> {
            // The history is written on the search thread before the search, even for a task
            // replaced before it runs.
            addToHistory(query);
            run(task);
        });
    }

    /** Drops the current task: getCurrentTask() is null from now on. */
    public void reset() {
        currentTask = null;
    }

    /** The last task started, or null. */
    public SearchTask getCurrentTask() {
        return currentTask;
    }

    public void addTaskListener(TaskListener listener) {
        // No duplicates, so each listener hears each event once.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeTaskListener(TaskListener listener) {
        listeners.remove(listener);
    }

    /** The end of a task that no listener heard (nobody was registered), told again when run; or null. */
    public Runnable getPendingTask() {
        return pendingTask;
    }

    /** Forgets the pending end of a task. */
    public void clearPendingTask() {
        pendingTask = null;
    }

    /** The versions the DESKTOP target searches: those on the desk. */
    public Collection<Version> getOnDeskVersions() {
        return App.getDocumentStore().getOnDeskVersions();
    }

    private void run(SearchTask task) {
        task.setState(SearchTask.TaskState.RUN);
        tell(task, SearchTask.TaskState.RUN);
        List<SearchResult> results = new ArrayList<>();
        try {
            SearchMatcher matcher = new SearchMatcher(task.getQuery().getSearchType(), task.getQuery().getQueryString());
            for (Version version : versionsOf(task.getQuery())) {
                for (int page : readablePages(version)) {
                    // Checked per page, so a replaced task returns without a final event. A task
                    // whose versions have no readable pages always runs to SUCCESS.
                    if (task != currentTask) {
                        // a newer task took over
                        return;
                    }
                    SearchResult result = searchPage(matcher, version, page);
                    if (result != null) {
                        results.add(result);
                    }
                }
                // Partial results after each version go out as onTaskUpdate (state null). It is a
                // copy, so later pages don't change the list listeners already hold.
                task.setResults(new ArrayList<>(results));
                tell(task, null);
            }
            task.setResults(results);
            task.setState(SearchTask.TaskState.SUCCESS);
        } catch (ApiException e) {
            Log.w(TAG, "search failed: " + e.getMessage());
            task.setError(e);
            task.setState(SearchTask.TaskState.ERROR);
        }
        tell(task, task.getState());
    }

    private void tell(SearchTask task, SearchTask.TaskState state) {
        // With no listener, only a final event is kept, and only the latest. RUN and update events
        // are dropped. Running the kept event later tells whoever is registered then, or keeps it
        // again if still nobody is.
        if (listeners.isEmpty() && (state == SearchTask.TaskState.SUCCESS || state == SearchTask.TaskState.ERROR)) {
            pendingTask = () -> tell(task, state);
            return;
        }
        for (TaskListener listener : listeners) {
            if (state == SearchTask.TaskState.RUN) {
                listener.onTaskExecute(task);
            } else if (state == SearchTask.TaskState.SUCCESS) {
                listener.onTaskSuccess(task);
            } else if (state == SearchTask.TaskState.ERROR) {
                listener.onTaskError(task);
            } else {
                listener.onTaskUpdate(task);
            }
        }
    }

    /** The versions of the query's target. */
    private static List<Version> versionsOf(SearchQuery query) {
        DocumentStore store = App.getDocumentStore();
        if (query.getTarget() == SearchQuery.Target.VERSION) {
            List<Version> versions = new ArrayList<>();
            // Null ids mean no versions. Ids with no stored version are skipped.
            for (Long versionId : query.getVersionIds() != null ? query.getVersionIds() : new Long[0]) {
                Version version = store.getVersion(versionId);
                if (version != null) {
                    versions.add(version);
                }
            }
            return versions;
        }
        if (query.getTarget() == SearchQuery.Target.DESKTOP) {
            return store.getOnDeskVersions();
        }
        // Any other target, including null, searches every version.
        return store.getVersions();
    }

    /** The pages (0-based) the reader may read: every page as owner, the trial pages on trial, else none. */
    private static List<Integer> readablePages(Version version) {
        List<Integer> pages = new ArrayList<>();
        if (version.isOwner()) {
            for (int page = 0; page < version.getPageCount(); page++) {
                pages.add(page);
            }
        } else if (version.isTrialReading()) {
            for (int page : App.getDocumentStore().getTrialPages(version.getVersionId())) {
                // Trial pages at or past the page count are dropped.
                if (page < version.getPageCount()) {
                    pages.add(page);
                }
            }
        }
        return pages;
    }

    private SearchResult searchPage(SearchMatcher matcher, Version version, int pageIndex) throws ApiException {
        List<Word> words = getWords(version.getVersionId(), pageIndex);
        List<String> texts = new ArrayList<>(words.size());
        for (Word word : words) {
            // Null texts become "", so matcher word indexes stay aligned with words.
            texts.add(word.getText() != null ? word.getText() : "");
        }
        // Each hit is {first, last} word index, both inclusive.
        List<int[]> hits = matcher.find(texts);
        if (hits.isEmpty()) {
            return null;
        }
        List<Word> hints = new ArrayList<>();
        for (int[] hit : hits) {
            for (int i = hit[0]; i <= hit[1]; i++) {
                // A word inside several hits is hinted once.
                if (!hints.contains(words.get(i))) {
                    hints.add(words.get(i));
                }
            }
        }
        Document document = App.getDocumentStore().getDocument(version.getDocumentId());
        String name = document != null ? document.getTitle() : null;
        String shortName = version.getTitleshort() != null ? version.getTitleshort()
                : document != null ? document.getTitleshort() : null;
        // The page goes out 1-based, and the count is the number of hits, not of words.
        return new SearchResult(version.getVersionId(), version.getDocumentId(), pageIndex + 1, hits.size(),
                excerpt(texts, hits), name, shortName, version.getEdition(),
                sections(version.getVersionId(), pageIndex + 1), hints);
    }

    /** The words around the first hit, each hit between ► and ◄. */
    private static String excerpt(List<String> texts, List<int[]> hits) {
        // Example: the first hit at words 12..13 of 30 shows words 7..18, with "… " in front and "
        // …" at the end. Later hits inside that window are marked too.
        int from = Math.max(0, hits.get(0)[0] - EXCERPT_WORDS);
        int to = Math.min(texts.size() - 1, hits.get(0)[1] + EXCERPT_WORDS);
        StringBuilder text = new StringBuilder(from > 0 ? "… " : "");
        for (int i = from; i <= to; i++) {
            boolean opens = false;
            boolean closes = false;
            for (int[] hit : hits) {
                opens |= hit[0] == i;
                closes |= hit[1] == i;
            }
            text.append(opens ? "►" : "").append(texts.get(i)).append(closes ? "◄" : "");
            text.append(i < to ? " " : "");
        }
        return text.append(to < texts.size() - 1 ? " …" : "").toString();
    }

    /** The title of the last table-of-contents entry that starts at or before the page (1-based). */
    private static List<String> sections(long versionId, int page) {
        VersionInfo info = App.getDocumentStore().getVersionInfo(versionId);
        List<JsonTOCElement> flat = new ArrayList<>();
        flatten(info != null ? info.getTocElements() : null, flat);
        String title = null;
        for (JsonTOCElement element : flat) {
            // Entries with page 0 or less are ignored. The last entry in flattened order at or
            // before the page wins, not the one with the highest page.
            if (element.getPageDst() <= page && element.getPageDst() > 0) {
                title = element.getTitle();
            }
        }
        return title != null ? Collections.singletonList(title) : new ArrayList<>();
    }

    /**
     * Pre-order: a parent comes before its children.
     */
    private static void flatten(JsonTOCElement[] elements, List<JsonTOCElement> flat) {
        if (elements == null) {
            return;
        }
        for (JsonTOCElement element : elements) {
            flat.add(element);
            flatten(element.getChildren(), flat);
        }
    }

    // ---- page data ----

    /** The words of a page, from the local copy of its page data or else from the server (then kept). */
    private List<Word> getWords(long versionId, int pageIndex) throws ApiException {
        // Cached per version at pagedata/<versionId>/<pageIndex>.json, with the index 0-based.
        File file = new File(context.getExternalFilesDir(null), "pagedata/" + versionId + "/" + pageIndex + ".json");
        JSONObject pageData = null;
        if (file.exists()) {
            try {
                pageData = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            } catch (IOException | JSONException e) {
                // A damaged copy falls through to the server fetch and is overwritten.
                Log.w(TAG, "page data unreadable, fetched again: " + file);
            }
        }
        if (pageData == null) {
            pageData = App.getApiClient().getPageData(versionId, pageIndex);
            try {
                // A failed local write fails the page with RESOURCE_ERROR even though the data was
                // fetched.
                Files.createDirectories(file.getParentFile().toPath());
                Files.write(file.toPath(), pageData.toString().getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new ApiException(ApiClient.RESOURCE_ERROR);
            }
        }
        List<Word> words = new ArrayList<>();
        JSONArray array = pageData.optJSONArray("words");
        // A page without a "words" array has no words and so no hits.
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject json = array.optJSONObject(i);
            JSONArray box = json.optJSONArray("box");
            Word word = new Word();
            word.setText(json.optString("text", ""));
            // Box order is left, top, right, bottom. Any other length leaves the bounds unset.
            if (box != null && box.length() == 4) {
                word.setLeft((float) box.optDouble(0));
                word.setTop((float) box.optDouble(1));
                word.setRight((float) box.optDouble(2));
                word.setBottom((float) box.optDouble(3));
            }
            words.add(word);
        }
        return words;
    }

    // ---- history ----

    private void addToHistory(SearchQuery query) {
        ContentValues values = new ContentValues();
        values.put("query", query.getQueryString());
        values.put("search_type", query.getSearchType() != null ? query.getSearchType().name() : null);
        values.put("target", query.getTarget() != null ? query.getTarget().name() : null);
        values.put("time", System.currentTimeMillis());
        db.insert("history", null, values);
        // Keeps the 50 newest rows by _id. Example: the 51st insert deletes the oldest row.
        db.delete("history", "_id NOT IN (SELECT _id FROM history ORDER BY _id DESC LIMIT ?)",
                new String[]{String.valueOf(HISTORY_SIZE)});
    }

    /** The queries run, newest first (at most 50). */
    public List<SearchQuery> getSearchHistory() {
        List<SearchQuery> history = new ArrayList<>();
        try (Cursor c = db.rawQuery("SELECT query, search_type, target FROM history ORDER BY _id DESC", null)) {
            while (c.moveToNext()) {
                SearchQuery query = new SearchQuery();
                query.setQueryString(c.getString(0));
                // Enum names are stored with name() and read back with valueOf().
                query.setSearchType(c.isNull(1) ? null : SearchQuery.SearchType.valueOf(c.getString(1)));
                query.setTarget(c.isNull(2) ? null : SearchQuery.Target.valueOf(c.getString(2)));
                history.add(query);
            }
        }
        return history;
    }
}
