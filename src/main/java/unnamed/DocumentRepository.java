package unnamed;

import com.softproduct.mylbw.model.Document;
import com.softproduct.mylbw.model.ReadRightNotification;
import com.softproduct.mylbw.model.Version;

import java.util.ArrayList;
import java.util.List;

/**
 * The library snapshot that the screens read (App.getSyncManager()).
 */
public interface DocumentRepository {

    /**
     * Snapshot events, called on the main thread.
     */
    interface Listener {
        /** A new snapshot is in place. */
        void onReady();

        /** The reader connection started a sync. */
        void onStarted();

        void onVersionFailed(Document document, Version version, ApiException e);

        /** The version (null: any version of the document) has changed. */
        void onVersionEdited(Document document, Version version);
    }

    /**
     * Listener with empty methods under the names the screens override.
     */
    class SyncListenerAdapter implements Listener {

        /**
         * Each event is passed on under the screens' name. onStarted has no counterpart and is
         * dropped.
         */
        @Override
        public void onReady() {
            onRepositoryUpdated();
        }

        @Override
        public void onStarted() {
        }

        @Override
        public void onVersionFailed(Document document, Version version, ApiException e) {
            onVersionError(document, version, e);
        }

        @Override
        public void onVersionEdited(Document document, Version version) {
            onVersionChanged(document, version);
        }

        public void onRepositoryUpdated() {
        }

        public void onVersionChanged(Document document, Version version) {
        }

        public void onVersionError(Document document, Version version, ApiException exception) {
        }
    }

    /**
     * Listener under the names of the activities' download callbacks.
     */
    interface DocumentDownloadListener extends Listener {

        void onDocumentUpdated(Document document, Version version);

        void onDocumentFailed(Document document, Version version, ApiException apiException);

        void onSyncRefresh();

        void onSyncUpdated();

        /**
         * Implementers of this interface supply only the four download callbacks below; each
         * Listener event forwards to one of them.
         */
        @Override
        default void onReady() {
            onSyncUpdated();
        }

        @Override
        default void onStarted() {
            onSyncRefresh();
        }

        @Override
        default void onVersionFailed(Document document, Version version, ApiException e) {
            onDocumentFailed(document, version, e);
        }

        @Override
        default void onVersionEdited(Document document, Version version) {
            onDocumentUpdated(document, version);
        }
    }

    Document getDocument(DocumentItem item);

    void ensureLoaded();

    void addListener(Listener listener);

    void removeListener(Listener listener);

    List<Version> getOnDeskVersions();

    List<CategoryNode> getCategories();

    boolean hasData();

    List<Version> getVersionsFor(DocumentItem item);

    ReadRightNotification getNotification(DocumentItem item);

    IdMap<List<Version>> getVersionsByDocument();

    /**
     * Same as getVersionsFor.
     */
    default List<Version> getVersions(DocumentItem item) {
        return getVersionsFor(item);
    }

    /** Every version of the snapshot, document by document. */
    default List<Version> getVersions() {
        // A new list on each call, in the map's index order. Changing it does not change the
        // snapshot.
        List<Version> all = new ArrayList<>();
        IdMap<List<Version>> byDocument = getVersionsByDocument();
        for (int i = 0; i < byDocument.size(); i++) {
            all.addAll(byDocument.get(byDocument.keyAt(i)));
        }
        return all;
    }
}
