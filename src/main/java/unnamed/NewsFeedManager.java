package unnamed;

import android.content.Context;

import com.softproduct.mylbw.model.News;

import java.util.List;

/**
 * The news feed as the screens see it (App.getSessionManager().getNewsFeedManager()): the filtered
 * feed, its listeners, the access rules and the scheduling of the background sync.
 */
public interface NewsFeedManager {

    /**
     * Told of each rebuilt feed; answering true unregisters the listener.
     */
    interface NewsSyncListener {
        boolean onNewsSynced(List<News> items, boolean afterSync);
    }

    /**
     * The feed as last built.
     */
    interface NewsFeed {
        List<News> getNews();
    }

    void openNews(Context context, News post);

    void addListener(NewsSyncListener listener);

    void removeListener(NewsSyncListener listener);

    boolean hasAccessibleContent();

    boolean isReadable();

    boolean canAccess();

    NewsFeed getNewsFeed();

    void startSync();

    void scheduleSyncIfStale(Context context);

    boolean scheduleSync(Context context);

    void scheduleSyncOnLaunch();

    void markSynced();

    /** The items of the feed as last built. */
    default List<News> getNews() {
        return getNewsFeed().getNews();
    }
}
