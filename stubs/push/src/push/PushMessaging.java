// Stands in for the push-messaging service (a cloud messaging SDK: the device's registration token and the delivery
// of pushed messages to the app), which is not rebuilt here. It hands out a token made once per process and delivers
// nothing by itself: only what a test's own call to send() passes on reaches the app's listener.
package push;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class PushMessaging {

    /** Receives a pushed message's data. */
    public interface MessageListener {
        void onMessageReceived(Map<String, String> data);
    }

    private static String token;
    private static MessageListener listener;

    private PushMessaging() {
    }

    /** This installation's registration token. */
    public static synchronized String getToken() {
        if (token == null) {
            token = "push-" + UUID.randomUUID();
        }
        return token;
    }

    /** The app's receiver of pushed messages. */
    public static synchronized void setListener(MessageListener messageListener) {
        listener = messageListener;
    }

    /** For tests: delivers a message with this data to the app's listener, on the calling thread. */
    public static void send(Map<String, String> data) {
        MessageListener target;
        synchronized (PushMessaging.class) {
            target = listener;
        }
        if (target != null) {
            target.onMessageReceived(new HashMap<>(data));
        }
    }
}
