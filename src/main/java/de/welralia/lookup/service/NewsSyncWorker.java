package de.welralia.lookup.service;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.softproduct.mylbw.model.News;

import de.welralia.lookup.App;

import java.util.List;

import unnamed.ApiException;
import unnamed.NewsFeedManager;
import unnamed.NotificationHelper;

/**
 * Background news sync: stores the server's feed, notifies each new item and marks the feed synced.
 */
public class NewsSyncWorker extends Worker {

    public NewsSyncWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        NewsFeedManager feed = App.getSessionManager().getNewsFeedManager();
        try {
            List<News> fresh = App.getNewsRepository().sync();
            // Marked synced even when nothing new arrived. On an ApiException this line is never
            // reached.
            feed.markSynced();
            // When the feed is not readable, new items are stored but not announced.
            if (feed.isReadable()) {
                NotificationHelper notifications = new NotificationHelper(getApplicationContext());
                for (News news : fresh) {
                    notifications.showNewsNotification(getApplicationContext(), news.getTitle(), news.getId());
                }
            }
            return Result.success();
        } catch (ApiException e) {
            Log.w("NewsSyncWorker", "news not synced: " + e.getMessage());
            // WorkManager runs the work again after its backoff. Exceptions other than
            // ApiException end the work as failed.
            return Result.retry();
        }
    }
}
