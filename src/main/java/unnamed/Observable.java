package unnamed;

/**
 * Receives the new state of an observed job or connection.
 */
public interface Observable<T> {
    void onSyncStateChanged(T value);
}
