package unnamed;

/**
 * An error answered by the server; the message is the server's error code (see ErrorMessageHelper).
 */
public class ApiException extends Exception {

    /**
     * The message is the server's error code, compared verbatim by callers.
     */
    public ApiException(String errorCode) {
        super(errorCode);
    }

    public ApiException(String errorCode, Throwable cause) {
        super(errorCode, cause);
    }
}
