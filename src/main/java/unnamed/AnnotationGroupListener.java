package unnamed;

/**
 * Receives the annotation-group messages that the notifier (App.getNotifier()) has from push messaging.
 */
public interface AnnotationGroupListener {

    /** A message about a group; the text is an error code or the message itself. */
    void onGroupMessage(String message);

    /** A reader shares a group: the sender's name, the code to subscribe with (the share link), the subject. */
    void onSubscriptionRequested(String senderName, String senderCode, String subject);

    /** While true, a subscription request stays pending. */
    boolean isSubscriptionDialogShown();

    /** Joining a group failed; the error code. */
    void onSubscriptionFailed(String message);
}
