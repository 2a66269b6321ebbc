package unnamed;

/**
 * Something that tells its listeners about library syncs and version changes.
 */
public interface AccessRightsObserver {

    interface AccessRightsState {
        /** The screens should start a library sync (e.g. after a login). */
        void onSyncRequested();

        void onVersionUpdated(long versionId);

        void onVersionRemoved(long versionId);

        void onSyncCompleted();
    }

    /**
     * A listener gets the AccessRightsState calls from being added until removeSyncCallback
     * removes it.
     */
    void addSyncCallback(AccessRightsState listener);

    void removeSyncCallback(AccessRightsState listener);
}
