package unnamed;

/**
 * Why an image could not be shown: a message and, where there is one, the exception.
 */
public class ImageLoadFailure {

    private final String reason;
    /**
     * Null when there was no exception, as when the file decoded to nothing.
     */
    private final Throwable cause;

    public ImageLoadFailure(String reason, Throwable cause) {
        this.reason = reason;
        this.cause = cause;
    }

    public String getReason() {
        return reason;
    }

    public Throwable getCause() {
        return cause;
    }

    @Override
    public String toString() {
        // Without a cause, only the reason is shown.
        return cause != null ? reason + ": " + cause : reason;
    }
}
