/*
 * Wraps a Context to post the app's notifications. On Android O and later, building an instance
 * registers the "default" channel and, unless the default open state is RESTRICTED, the "news"
 * channel. Both public show methods build a notification on the "default" channel with a fresh
 * request id from App. That id is used as both the PendingIntent request code and the notification
 * id, so separate notifications neither replace each other nor share intent extras.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.RequiresApi;

import de.welralia.lookup.R;

import de.welralia.lookup.App;
import de.welralia.lookup.ui.activity.NotificationActivity;
import de.welralia.lookup.ui.activity.SplashActivity;
import de.welralia.lookup.ui.fragment.NewsFragment;

public class NotificationHelper extends ContextWrapper {

    private NotificationManager notificationManager = null;

    /**
     * Channel creation is repeated on each construction; the channels are only registered on O and
     * later because the NotificationChannel API needs that level.
     */
    public NotificationHelper(Context base) {
        super(base);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannels();
        }
    }

    /**
     * FLAG_IMMUTABLE only exists from API 23, so on older releases the flags pass through
     * unchanged. Newer releases require a mutability flag on every PendingIntent.
     */
    private static int withImmutableFlag(int flags) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? flags | PendingIntent.FLAG_IMMUTABLE : flags;
    }

    /**
     * Fetched lazily on first use and cached for the life of this helper.
     */
    private NotificationManager getNotificationManager() {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return notificationManager;
    }

    private int getNotificationIcon() {
        return R.drawable.web_icon;
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void createNotificationChannels() {
        NotificationChannel globalChannel = new NotificationChannel("default", getString(R.string.noti_channel_common_3), NotificationManager.IMPORTANCE_DEFAULT);
        globalChannel.setDescription(getString(R.string.noti_channel_common_desc_2));
        globalChannel.setLightColor(Color.argb(0, 255, 255, 0));
        globalChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        getNotificationManager().createNotificationChannel(globalChannel);
        // The news channel is only registered when the default open state is not RESTRICTED; news
        // notifications below are still posted on "default".
        if (DefaultValues.defaultOpenState != OpenState.RESTRICTED) {
            NotificationChannel newsChannel = new NotificationChannel("news", getString(R.string.noti_channel_news_3), NotificationManager.IMPORTANCE_DEFAULT);
            newsChannel.setDescription(getString(R.string.noti_channel_news_desc_2));
            newsChannel.setLightColor(Color.argb(0, 0, 0, 0));
            newsChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            getNotificationManager().createNotificationChannel(newsChannel);
        }
    }

    /**
     * Posting with an id already in use replaces that notification.
     */
    public void postNotification(int id, Notification notification) {
        getNotificationManager().notify(id, notification);
    }

    /**
     * Opens the splash screen with the news id in the extras. CLEAR_TOP with SINGLE_TOP reuses a
     * running splash instance instead of stacking another.
     */
    public void showNewsNotification(Context context, String message, long id) {
        String title = getString(R.string.app_name);
        Intent intent = new Intent(context, SplashActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtras(NewsFragment.withNewsId(new Bundle(), id));
        // The notification id is the request code, so each notification keeps its own news id.
        int notificationId = App.nextRequestId();
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context, notificationId, intent, withImmutableFlag(PendingIntent.FLAG_UPDATE_CURRENT));
        Notification notification = new NotificationSupport.NotificationBuilder(getApplicationContext(), "default")
                .setTitle(title)
                .setText(message)
                .setContentIntent(pendingIntent)
                .setIcon(getNotificationIcon())
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setAutoCancel(true)
                .build();

        postNotification(notificationId, notification);
    }

    /**
     * Opens NotificationActivity with the message text. NEW_TASK allows it to start from a
     * non-activity context.
     */
    public void showMessageNotification(Context context, String message) {
        String title = getString(R.string.app_name);
        Intent intent = NotificationActivity.createIntent(context, message);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // A fresh request code per message means FLAG_UPDATE_CURRENT cannot overwrite the message
        // of an earlier, still-shown notification.
        int notificationId = App.nextRequestId();
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context, notificationId, intent, withImmutableFlag(PendingIntent.FLAG_UPDATE_CURRENT));
        Notification notification = new NotificationSupport.NotificationBuilder(getApplicationContext(), "default")
                .setTitle(title)
                .setText(message)
                .setContentIntent(pendingIntent)
                .setIcon(getNotificationIcon())
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setAutoCancel(true)
                .build();

        postNotification(notificationId, notification);
    }

}
