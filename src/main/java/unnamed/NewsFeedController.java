/*
 * Keeps a filtered news feed in step with a news repository and a document repository. When the
 * news repository finishes a sync, or the document repository reports an update, it rebuilds the
 * feed from at most getFetchLimit() news items whose version or category filter matches the user's
 * versions. It stores the result in a NewsFeedCache and passes it to registered NewsSyncListeners.
 * syncState tracks the cycle: startSync sets SYNCING, the news-synced callback sets POST_SYNC, and
 * each completed rebuild sets UPDATED; listeners are told that a sync just finished only in
 * POST_SYNC. Access follows DefaultValues.defaultOpenState and the user's pak ids, and background
 * syncs run through WorkScheduler, with the last sync time stored in Preferences.
 */
package unnamed;

import android.content.Context;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;

import com.softproduct.mylbw.model.Category;
import com.softproduct.mylbw.model.News;
import com.softproduct.mylbw.model.Version;

import de.welralia.lookup.App;
import de.welralia.lookup.service.NewsSyncWorker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

public class NewsFeedController implements NewsFeedManager {

    private final NewsRepository newsRepository;
    private final DocumentRepository documentRepository;
    /**
     * Guarded by synchronizing on the list itself in addListener, removeListener and
     * notifyListeners.
     */
    private final List<NewsFeedManager.NewsSyncListener> listeners = new ArrayList<>();

    private NewsFeedCache newsFeedCache;
    /**
     * Starts as UPDATED, so a rebuild triggered by the document repository before any news sync
     * does not report a finished sync to listeners.
     */
    private SyncState syncState = SyncState.UPDATED;

    /**
     * Rebuilds the feed once the news repository has finished syncing.
     */
    private NewsRepository.NewsRepositoryListener repositoryListener = new NewsRepository.NewsRepositoryListener() {

        @Override
        public void onNewsSynced() {
            // Set before the rebuild so notifyListeners passes true. If documents are not loaded
            // yet, the state stays POST_SYNC until a later document update triggers the rebuild.
            syncState = SyncState.POST_SYNC;
            syncIfNeeded();
        }

        @Override
        public void onNewsFetched(News post){
        }

    };

    /**
     * Rebuilds the feed when the document repository reports an update.
     */
    private DocumentRepository.Listener syncListener = new DocumentRepository.SyncListenerAdapter() {
        @Override
        public void onRepositoryUpdated() {
            // Rebuilds with whatever state is current, so a rebuild that was deferred after a news
            // sync still reports POST_SYNC.
            syncIfNeeded();
        }
    };

    public NewsFeedController(NewsRepository newsRepository, DocumentRepository documentRepository) {
        newsFeedCache = new NewsFeedCache();
        this.newsRepository = newsRepository;
        newsRepository.addListener(repositoryListener);

        this.documentRepository = documentRepository;
        documentRepository.addListener(syncListener);
    }

    /**
     * Walks the news in repository order and stops once fetchLimit items are kept, so the feed
     * holds at most 10 items. A positive version filter takes precedence over the category filter,
     * and an item with neither filter is kept. Example: filterVersion 0 with filterCategory "X"
     * goes to the category check; filterVersion null with a null category is kept.
     */
    private List<News> buildFilteredNews() {
        List<News> allNews = newsRepository.getNews();
        List<CategoryNode> categoryTree = documentRepository.getCategories();
        List<Version> versions = documentRepository.getVersions();

        List<News> result = new ArrayList<>();
        int fetchLimit = getFetchLimit();
        for (int i = 0; i < allNews.size() && result.size() < fetchLimit; ++i) {
            News news = allNews.get(i);
            Long filterVersion = news.getFilterVersion();
            String filterCategory = news.getFilterCategory();
            boolean keep = false;
            if (filterVersion != null && filterVersion > 0) {
                keep = matchesVersion(filterVersion, versions);
            } else if (filterCategory != null) {
                keep = matchesCategory(filterCategory, categoryTree, versions);
            } else {
                keep = true;
            }
            if (keep) {
                result.add(news);
            }
        }
        return result;
    }

    private static boolean matchesVersion(Long filterVersion, List<Version> versions) {
        boolean subscribed = false;
        for (Version version : versions) {
            // Unboxes the filter once per comparison; the item matches when any listed version has
            // this id.
            if (version.getVersionId() == filterVersion.longValue()) {
                subscribed = true;
                break;
            }
        }
        return subscribed;
    }

    /**
     * True if a non-custom category with the given name contains a document of an owned version.
     */
    private static boolean matchesCategory(String filterCategory, List<CategoryNode> categoryTree, List<Version> versions) {
        for (CategoryNode categoryNode : categoryTree) {
            Category category = categoryNode.getCategory();
            if (category != null && !category.isCustom()) {
                // Name matching is exact and case-sensitive. A document counts only when some
                // version has the same document id and isOwner is true.
                if (filterCategory.equals(category.getName())) {
                    for (DocumentItem document : categoryNode.getItems()) {
                        for (Version version : versions) {
                            if (document.getDocumentId().equals(version.getDocumentId()) && version.isOwner()) {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    private long getLastSyncTime() {
        return Preferences.getLastNewsSyncTime();
    }

    /**
     * Only the POST_SYNC state tells listeners that a sync just finished. A listener that returns
     * true from onNewsSynced is removed after this delivery through the iterator, which avoids a
     * ConcurrentModificationException. Callbacks run while the listener lock is held.
     */
    private void notifyListeners(List<News> items) {
        boolean informListeners = false;
        switch (syncState) {
            case POST_SYNC:
                informListeners = true;
                break;

            case SYNCING:
            case UPDATED:
            default:
                informListeners = false;
                break;
        }
        synchronized (listeners) {
            Iterator<NewsFeedManager.NewsSyncListener> iterator = listeners.iterator();
            while (iterator.hasNext()) {
                NewsFeedManager.NewsSyncListener listener = iterator.next();
                if (listener.onNewsSynced(items, informListeners)) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Rebuilds only when document data exists; otherwise it asks the repository to load, and the
     * resulting onRepositoryUpdated re-enters this method. The state is reset to UPDATED only
     * after listeners have seen it.
     */
    private void syncIfNeeded() {
        if (documentRepository.hasData()) {
            List<News> items = buildFilteredNews();
            newsFeedCache.update(items);
            notifyListeners(items);
            syncState = SyncState.UPDATED;
        } else {
            documentRepository.ensureLoaded();
        }
    }

    @Override
    public void openNews(Context context, News post) {
        // When canAccess is false, opening a post neither tracks it nor marks it read.
        if (canAccess()) {
            App.getNewsRepository().trackNewsOpened(context, post.getTitle(), post.getId());
            newsRepository.markAsRead(post);
        }
    }

    @Override
    public void removeListener(NewsFeedManager.NewsSyncListener newsSyncListener) {
        synchronized (listeners) {
            listeners.remove(newsSyncListener);
        }
    }

    @Override
    public boolean hasAccessibleContent() {

        // Both pak modes require at least one pak id here, whereas canAccess requires one only for
        // PAK_REQUIRED_FOR_ACCESS. A null pak list counts as none.
        switch (DefaultValues.defaultOpenState) {

            case PAK_REQUIRED_FOR_ACCESS:
            case PAK_REQUIRED_FOR_READ:
                List<String> pakIds = App.getUserStore().getPakIds();
                return pakIds != null && pakIds.size() > 0;
            case OPEN:
                return true;
            default:
                return false;
        }

    }

    @Override
    public boolean isReadable() {

        // True for the three listed states and false for any other value, in which case
        // scheduleSync cancels periodic work and scheduleSyncOnLaunch does nothing.
        switch (DefaultValues.defaultOpenState) {
            case PAK_REQUIRED_FOR_ACCESS:
            case PAK_REQUIRED_FOR_READ:
            case OPEN:
                return true;
            default:
                return false;
        }
    }

    public int getPageSize() {
        return 30;
    }

    public int getFetchLimit() {
        return 10;
    }

    @Override
    public void addListener(NewsFeedManager.NewsSyncListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    @Override
    public NewsFeedManager.NewsFeed getNewsFeed() {
        return newsFeedCache;
    }

    @Override
    public void startSync() {
        newsRepository.syncNews();
        syncState = SyncState.SYNCING;
    }

    @Override
    public boolean canAccess() {

        switch (DefaultValues.defaultOpenState) {

            case PAK_REQUIRED_FOR_ACCESS:
                List<String> pakIds = App.getUserStore().getPakIds();
                return pakIds != null && pakIds.size() > 0;
            case PAK_REQUIRED_FOR_READ:
            case OPEN:
                return true;
            default:
                return false;
        }

    }

    @Override
    public void scheduleSyncIfStale(Context context) {
        // Example: after scheduleSyncOnLaunch resets the time to 0, the difference is huge and a
        // one-time sync is enqueued; a sync three minutes earlier (180000 ms) is not above 300000,
        // so nothing is queued.
        final long FIVE_MINUTES = 5 * 60 * 1000;
        Calendar now = Calendar.getInstance();
        long lastSync = getLastSyncTime();

        if (now.getTimeInMillis() - lastSync > FIVE_MINUTES) {
            WorkScheduler.enqueueOneTime(context, NewsSyncWorker.class);
        }
    }

    @Override
    public boolean scheduleSync(Context context) {
        boolean schedule = isReadable();
        if (schedule) {
            // A fixed unique work name lets REPLACE swap out any existing schedule and lets the
            // cancel below find it. The work runs only with a connected network.
            WorkScheduler.enqueuePeriodic(context, NewsSyncWorker.class, "de.welralia.careum.NewsSyncWorker", 1800, 80, ExistingPeriodicWorkPolicy.REPLACE,
                    new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build());
        } else {
            WorkScheduler.cancel(context, "de.welralia.careum.NewsSyncWorker");
        }
        return schedule;
    }

    @Override
    public void scheduleSyncOnLaunch() {
        if (isReadable()) {
            // The time is reset to 0 only after clearing completes, so the next
            // scheduleSyncIfStale call treats the feed as stale.
            newsRepository.clearNews(new IntentCallback() {
                @Override
                public void onIntentReady() {
                    Preferences.setLastNewsSyncTime(0);
                }
            });
        }
    }

    @Override
    public void markSynced() {
        // Records the wall-clock time that scheduleSyncIfStale compares against.
        long now = Calendar.getInstance().getTimeInMillis();
        Preferences.setLastNewsSyncTime(now);
    }

    public enum SyncState {
        UPDATED, SYNCING, POST_SYNC
    }

}
