package unnamed;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Where the library snapshot subscribes to download jobs and to the reader connection.
 */
public class EventHub {

    /**
     * A list of observers of one kind of value.
     */
    public static class Channel<T> {
        /**
         * Publishing walks a snapshot, so an observer may subscribe or unsubscribe from inside
         * onSyncStateChanged; the change counts from the next publish.
         */
        private final List<Observable<T>> observers = new CopyOnWriteArrayList<>();

        public void subscribe(Observable<T> observer) {
            // Subscribing the same observer twice gets it two calls a publish; remove takes one of
            // them away.
            observers.add(observer);
        }

        public void unsubscribe(Observable<T> observer) {
            observers.remove(observer);
        }

        /** Called by the owner of the value on each change. */
        public void publish(T value) {
            for (Observable<T> observer : observers) {
                observer.onSyncStateChanged(value);
            }
        }
    }

    private final TaskStore taskStore;
    private final Channel<ReaderConnection> readerEvents = new Channel<>();

    public EventHub(TaskStore taskStore) {
        this.taskStore = taskStore;
    }

    public void subscribeDownloads(Observable<DownloadEvent> observer) {
        // Download observers are held by the task store, not by this hub.
        taskStore.addDownloadObserver(observer);
    }

    public Channel<ReaderConnection> getReaderEvents() {
        return readerEvents;
    }
}
