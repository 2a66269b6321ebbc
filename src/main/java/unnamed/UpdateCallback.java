package unnamed;

/**
 * Told on the main thread when a library update has finished; the error is null on success.
 */
public interface UpdateCallback {
    void onUpdateCompleted(ApiException error);
}
