package unnamed;

import de.welralia.lookup.App;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The annotation-group messages of push messaging (App.getNotifier()). A message is handed to the
 * listeners; while there is none (or a subscription dialog is already shown, for a subscription request)
 * it stays pending and goes to the next listener added.
 * Message data: {@code type} = {@link #TYPE_SUBSCRIPTION} with {@code senderName}, {@code senderCode} (the
 * share link) and {@code subject}; or {@link #TYPE_MESSAGE} with {@code message}.
 */
public class Notifier {

    public static final String TYPE_SUBSCRIPTION = "group.subscription";
    public static final String TYPE_MESSAGE = "group.message";

    private final List<AnnotationGroupListener> listeners = new CopyOnWriteArrayList<>();
    private final List<Map<String, String>> pending = new ArrayList<>();

    public void addListener(AnnotationGroupListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
        List<Map<String, String>> waiting;
        synchronized (this) {
            waiting = new ArrayList<>(pending);
            pending.clear();
        }
        for (Map<String, String> data : waiting) {
            onMessageReceived(data);
        }
    }

    public void removeListener(AnnotationGroupListener listener) {
        listeners.remove(listener);
    }

    public synchronized boolean hasPending() {
        return !pending.isEmpty();
    }

    public synchronized void clearPending() {
        pending.clear();
    }

    /** A pushed message (push messaging calls it on its thread). Other types are not for this notifier. */
    public void onMessageReceived(Map<String, String> data) {
        String type = data.get("type");
        if (!TYPE_SUBSCRIPTION.equals(type) && !TYPE_MESSAGE.equals(type)) {
            return;
        }
        if (!deliver(type, data)) {
            synchronized (this) {
                pending.add(new HashMap<>(data));
            }
            // no screen takes the message: the notification opens NotificationActivity with it
            if (TYPE_MESSAGE.equals(type)) {
                new NotificationHelper(App.getContext()).showMessageNotification(App.getContext(), data.get("message"));
            }
        }
    }

    private boolean deliver(String type, Map<String, String> data) {
        if (listeners.isEmpty()) {
            return false;
        }
        if (TYPE_SUBSCRIPTION.equals(type)) {
            for (AnnotationGroupListener listener : listeners) {
                if (listener.isSubscriptionDialogShown()) {
                    return false;
                }
            }
            for (AnnotationGroupListener listener : listeners) {
                listener.onSubscriptionRequested(data.get("senderName"), data.get("senderCode"), data.get("subject"));
            }
        } else {
            for (AnnotationGroupListener listener : listeners) {
                listener.onGroupMessage(data.get("message"));
            }
        }
        return true;
    }

    /** Joining a group failed (GroupManager.subscribeGroup). */
    public void notifySubscriptionFailed(String message) {
        for (AnnotationGroupListener listener : listeners) {
            listener.onSubscriptionFailed(message);
        }
    }
}
