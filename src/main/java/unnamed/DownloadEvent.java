package unnamed;

/**
 * The download job of one version. TaskStore keeps one per version and hands the same object to
 * its download observers after each change of state or page count.
 */
public class DownloadEvent {

    /**
     * NOT_RUNNING while a version flagged as downloading waits for a resume (paused, stopped or
     * failed); QUEUED while it waits for the worker; IN_PROGRESS while its pages are fetched.
     */
    public enum DownloadState {
        NOT_RUNNING, QUEUED, IN_PROGRESS
    }

    private final long versionId;
    /**
     * A new job starts NOT_RUNNING.
     */
    private DownloadState state = DownloadState.NOT_RUNNING;
    /** Set by pause/stop/cancel; the worker leaves the version before its next page. */
    boolean stopRequested;
    /** Set by cancel/delete; the worker drops the files when it leaves. */
    boolean discard;

    DownloadEvent(long versionId) {
        this.versionId = versionId;
    }

    public long getVersionId() {
        return versionId;
    }

    public synchronized DownloadState getState() {
        return state;
    }

    /**
     * notifyAll wakes threads waiting on this object for a state change. Setting state any other
     * way would leave them waiting.
     */
    synchronized void setState(DownloadState state) {
        this.state = state;
        notifyAll();
    }
}
