package unnamed;

/**
 * Events of the document store, called on the thread that changed the data. Every method is
 * empty; override what is needed.
 */
public abstract class DocumentEventListener {

    public void onDocumentChanged(long documentId) {
    }

    public void onVersionFailed(long versionId, ApiException e) {
    }

    public void onVersionTransferFailed(long documentId, long versionId, ApiException e) {
    }

    /**
     * lastVersionId may be null.
     */
    public void onVersionSwitched(long versionId, Long lastVersionId) {
    }

    public void onDataReset() {
    }

    /**
     * 0 not local, 1 downloading, 2 downloaded; DocumentStore sends downloaded over downloading.
     */
    public void onVersionStateChanged(long documentId, long versionId, int state) {
    }

    public void onVersionAdded(long versionId) {
    }

    public void onVersionRemoved(long versionId) {
    }

    public void onVersionsSynced(long lastVersionId) {
    }

    /**
     * DocumentStore passes null when the whole library sync failed.
     */
    public void onSyncFailed(Long versionId, ApiException e) {
    }

    public void onVersionEdited(long versionId) {
    }

    public void onVersionDeleted(long versionId) {
    }

    public void onOnDeskReset() {
    }
}
