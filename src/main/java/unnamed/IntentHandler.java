package unnamed;

/**
 * Holds a launch intent's handling until the library is ready: it is handed to the callback once,
 * when the library update completes (as the update's callback) or when dispatch() is called,
 * whichever comes first.
 */
public class IntentHandler implements UpdateCallback {

    private final IntentCallback callback;
    private boolean dispatched;

    public IntentHandler(IntentCallback callback) {
        this.callback = callback;
    }

    /** Hands the intent to the callback unless that has happened already. */
    public void dispatch() {
        if (!dispatched) {
            // Set before the call, so a dispatch() made from inside the callback does nothing.
            dispatched = true;
            callback.onIntentReady();
        }
    }

    @Override
    public void onUpdateCompleted(ApiException error) {
        dispatch();
    }
}
