package unnamed;

/**
 * Read-rights events of the login store (App.getLoginStore()): the library's read rights, and the
 * rights and sharing of annotation groups. Each listener overrides what it shows.
 */
public interface ReadRightsListener {

    // ---- the library's read rights ----

    /** The account's read rights were re-checked and their presence changed. */
    default void onReadRightsChanged(boolean hasReadRights) {
    }

    /** A requested read-rights refresh has arrived. */
    default void onReadRightsReceived(boolean hasReadRights) {
    }

    /**
     * Every method here is an empty default, so a listener overrides only the events it shows.
     */
    default void onReadRightsRequestFailed(ApiException exception) {
    }

    // ---- annotation groups ----

    default void onRightsValid(String groupUuid) {
    }

    default void onRightsRequestFailed(String groupUuid, ApiException exception) {
    }

    default void onRightsRemoved(String groupUuid) {
    }

    default void onRightsCheckFailed(String groupUuid, ApiException exception) {
    }

    default void onRightsExpired(String groupUuid) {
    }

    default void onShareFailed(String groupUuid, ApiException exception) {
    }

    /**
     * url: the address of the share that was created for the group.
     */
    default void onShareCreated(String groupUuid, String url) {
    }

    default void onShareUpdated(String groupUuid, String url, String shareName) {
    }

    /**
     * The group load events carry no group id; they concern the load as a whole.
     */
    default void onGroupLoaded() {
    }

    default void onLoadFailed(ApiException exception) {
    }

    default void onRemoteError(String groupUuid, ApiException exception) {
    }
}
