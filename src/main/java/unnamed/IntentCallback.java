package unnamed;

/**
 * Told once a piece of work it was handed to is done.
 */
public interface IntentCallback {
    /**
     * IntentHandler calls this at most once.
     */
    void onIntentReady();
}
