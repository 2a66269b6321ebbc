package unnamed;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

/**
 * Notifications built through androidx.core's NotificationCompat.
 */
public final class NotificationSupport {

    private NotificationSupport() {
    }

    public static class NotificationBuilder {
        private final NotificationCompat.Builder builder;

        public NotificationBuilder(Context context, String channelId) {
            builder = new NotificationCompat.Builder(context, channelId);
        }

        public NotificationBuilder setTitle(String title) {
            builder.setContentTitle(title);
            return this;
        }

        public NotificationBuilder setText(String text) {
            builder.setContentText(text);
            return this;
        }

        public NotificationBuilder setContentIntent(PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        public NotificationBuilder setIcon(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        public NotificationBuilder setSound(Uri sound) {
            builder.setSound(sound);
            return this;
        }

        public NotificationBuilder setAutoCancel(boolean autoCancel) {
            builder.setAutoCancel(autoCancel);
            return this;
        }

        public Notification build() {
            return builder.build();
        }
    }
}
