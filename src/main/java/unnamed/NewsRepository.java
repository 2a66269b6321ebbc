package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.softproduct.mylbw.model.News;

import de.welralia.lookup.App;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The news the server shows this installation (SQLite news.db): title, date, filters and read state
 * of each item, its HTML package unpacked to getExternalFilesDir(null)/news/&lt;id&gt;. A sync keeps
 * exactly the items of the server's feed. Listeners are told on the main thread. Screens also call it
 * directly as App.getNewsRepository() (markAsRead, trackNewsOpened).
 */
public class NewsRepository {

    private static final String TAG = "NewsRepository";

    public interface NewsRepositoryListener {
        void onNewsSynced();

        void onNewsFetched(News post);
    }

    private final Context context;
    private final SQLiteDatabase db;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<NewsRepositoryListener> listeners = new CopyOnWriteArrayList<>();

    public NewsRepository(Context context) {
        this.context = context.getApplicationContext();
        this.db = new SQLiteOpenHelper(this.context, "news.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE news (id INTEGER PRIMARY KEY, title TEXT, date INTEGER,"
                        + " filter_version INTEGER, filter_category TEXT, viewed INTEGER NOT NULL DEFAULT 0)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
    }

    public void addListener(NewsRepositoryListener listener) {
        listeners.add(listener);
    }

    /** The stored items, newest first. */
    public List<News> getNews() {
        List<News> result = new ArrayList<>();
        try (Cursor c = db.rawQuery("SELECT id, title, filter_version, filter_category, viewed FROM news"
                + " ORDER BY date DESC, id DESC", null)) {
            while (c.moveToNext()) {
                News news = new News();
                news.setId(c.getLong(0));
                news.setTitle(c.getString(1));
                news.setFilterVersion(c.isNull(2) ? null : c.getLong(2));
                news.setFilterCategory(c.getString(3));
                news.setViewed(c.getInt(4) != 0);
                news.setDataDir(getDataDir(news.getId()));
                result.add(news);
            }
        }
        return result;
    }

    /** Syncs on the repository's thread; failures are only logged. */
    public void syncNews() {
        executor.execute(() -> {
            try {
                sync();
            } catch (ApiException e) {
                Log.w(TAG, "news not synced: " + e.getMessage());
            }
        });
    }

    /**
     * Syncs on the caller's thread: stores the server's items (a new one with its unpacked package),
     * drops the others. Returns the items that were new.
     */
    public synchronized List<News> sync() throws ApiException {
        JSONArray feed = App.getApiClient().getNews();
        Set<Long> ids = new HashSet<>();
        List<News> fresh = new ArrayList<>();
        for (int i = 0; i < feed.length(); i++) {
            JSONObject json = feed.optJSONObject(i);
            News news = new News();
            news.setId(json.optLong("id"));
            news.setTitle(json.isNull("title") ? null : json.optString("title"));
            news.setFilterVersion(json.isNull("filterVersion") ? null : json.optLong("filterVersion"));
            news.setFilterCategory(json.isNull("filterCategory") ? null : json.optString("filterCategory"));
            news.setDataDir(getDataDir(news.getId()));
            ids.add(news.getId());

            boolean known = isStored(news.getId());
            if (!known || !new File(news.getDataDir(), "index.html").exists()) {
                fetchPackage(news);
            }
            ContentValues values = new ContentValues();
            values.put("title", news.getTitle());
            values.put("date", json.isNull("date") ? null : json.optLong("date"));
            values.put("filter_version", news.getFilterVersion());
            values.put("filter_category", news.getFilterCategory());
            if (known) {
                db.update("news", values, "id = ?", new String[]{String.valueOf(news.getId())});
            } else {
                values.put("id", news.getId());
                db.insert("news", null, values);
                fresh.add(news);
            }
        }
        for (News stored : getNews()) {
            if (!ids.contains(stored.getId())) {
                db.delete("news", "id = ?", new String[]{String.valueOf(stored.getId())});
                deleteDir(stored.getDataDir());
            }
        }
        mainHandler.post(() -> {
            for (NewsRepositoryListener listener : listeners) {
                for (News news : fresh) {
                    listener.onNewsFetched(news);
                }
                listener.onNewsSynced();
            }
        });
        return fresh;
    }

    private boolean isStored(long id) {
        try (Cursor c = db.rawQuery("SELECT 1 FROM news WHERE id = ?", new String[]{String.valueOf(id)})) {
            return c.moveToFirst();
        }
    }

    /** Downloads the item's zip and unpacks it into its data folder. */
    private void fetchPackage(News news) throws ApiException {
        File zip = new File(context.getCacheDir(), "news-" + news.getId() + ".zip");
        App.getApiClient().downloadNewsPackage(news.getId(), zip);
        File dir = news.getDataDir();
        deleteDir(dir);
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            byte[] buffer = new byte[8192];
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                File target = new File(dir, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                target.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(target)) {
                    for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                        out.write(buffer, 0, n);
                    }
                }
            }
        } catch (IOException e) {
            throw new ApiException(ApiClient.RESOURCE_ERROR, e);
        } finally {
            zip.delete();
        }
    }

    private File getDataDir(long id) {
        return new File(context.getExternalFilesDir(null), "news/" + id);
    }

    private static void deleteDir(File dir) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                deleteDir(file);
            }
        }
        dir.delete();
    }

    /** The item has been read. */
    public void markAsRead(News news) {
        ContentValues values = new ContentValues();
        values.put("viewed", 1);
        db.update("news", values, "id = ?", new String[]{String.valueOf(news.getId())});
        news.setViewed(true);
    }

    /** Logs the opening of an item (nothing is sent anywhere). */
    public void trackNewsOpened(Context context, String title, long id) {
        Log.i("Analytics", "news opened: " + id + " " + title);
    }

    /** Deletes every item and its files on the repository's thread, then tells the callback there. */
    public void clearNews(IntentCallback callback) {
        executor.execute(() -> {
            for (News news : getNews()) {
                deleteDir(news.getDataDir());
            }
            db.delete("news", null, null);
            callback.onIntentReady();
        });
    }
}
