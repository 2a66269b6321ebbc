package unnamed;

/**
 * AccessRightsState with empty methods; override what is needed. May be called on any thread.
 */
public class SyncCallback implements AccessRightsObserver.AccessRightsState {

    /**
     * Every method is empty, so a subclass overrides only the events it needs.
     */
    @Override
    public void onSyncRequested() {
    }

    @Override
    public void onVersionUpdated(long versionId) {
    }

    @Override
    public void onVersionRemoved(long versionId) {
    }

    @Override
    public void onSyncCompleted() {
    }
}
