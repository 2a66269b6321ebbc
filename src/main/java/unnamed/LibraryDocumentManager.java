/*
 * Keeps an in-memory snapshot of the library (documents, their versions, category sections,
 * read-right notifications and on-desk versions) built from the document store, and republishes it
 * to registered listeners. reloadData reads the store on the calling thread and builds fresh
 * structures locally. It then posts one DataApplyTask to the main looper, which swaps every field
 * at once and calls onReady. Store events, download events and reader state changes either trigger
 * such a reload or post a VersionRefreshTask, which replaces one cached version on the main thread
 * and calls onVersionEdited. Lookups such as getDocument and getVersionsFor depend on an earlier
 * apply and throw when the document id is not in the current snapshot.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

import com.softproduct.mylbw.model.Category;
import com.softproduct.mylbw.model.Document;
import com.softproduct.mylbw.model.ReadRightNotification;
import com.softproduct.mylbw.model.Version;

import de.welralia.lookup.App;
import de.welralia.lookup.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Snapshot fields are reassigned only by tasks posted to the main looper, while reloadData and the
 * store callbacks may run on other threads and only read the store.
 */
public class LibraryDocumentManager implements DocumentRepository {

    /**
     * Forwards each reader connection update to onStateChanged; the constructor subscribes it.
     */
    private Observable<ReaderConnection> stateListener = connection -> LibraryDocumentManager.this.onStateChanged(connection);

    /**
     * Every download event refreshes only the single version it names, via refreshVersion.
     */
    private Observable<DownloadEvent> downloadListener = event -> LibraryDocumentManager.this.onDownloadEvent(event);

    /**
     * Replaced wholesale by DataApplyTask; getDocument, OnDeskResetTask and VersionRefreshTask
     * read this map.
     */
    private IdMap<Document> documentsById;
    /**
     * Lists come from groupVersionsByDocument, so they keep store order and are capped at each
     * document's version count; VersionRefreshTask edits them in place.
     */
    private IdMap<List<Version>> versionsByDocument;
    private IdMap<ReadRightNotification> notificationsByDocument;
    /**
     * Empty until the first DataApplyTask runs, which is what hasData tests.
     */
    private List<CategoryNode> categories;
    private List<Version> onDeskVersions;
    private List<Listener> listeners;

    /**
     * Flattens the per-document items in the order of categoryDocuments. For example, with A
     * mapped to two version items and B missing, the result is A's two items; missing and empty
     * entries add nothing.
     */
    private List<DocumentItem> collectItems(List<Document> categoryDocuments, IdMap<List<DocumentItem>> itemsByDocument) {
        List<DocumentItem> categoryItems = new ArrayList<>(categoryDocuments.size());
        for(Document doc : categoryDocuments) {
            List<DocumentItem> docItems = itemsByDocument.get(doc.getDocumentId());
            if(docItems != null && !docItems.isEmpty()) {
                categoryItems.addAll(docItems);
            }
        }
        return categoryItems;
    }

    /**
     * Gives every document an entry. A versioned document with versions 7 and 9 gets two VERSION
     * items, [7] and [9]; a non-versioned one gets a single DOCUMENT item holding [7, 9].
     */
    private IdMap<List<DocumentItem>> buildItemsByDocument(List<Document> categoryDocuments, IdMap<List<Version>> versionsByDocument) {
        // collect items by document
        IdMap<List<DocumentItem>> itemsByDocument = new IdMap<>();
        for(Document doc : categoryDocuments) {
            // The empty-list default lets a document without grouped versions still get an entry:
            // an empty list if versioned, otherwise a DOCUMENT item with no version ids.
            List<Version> docVersions = versionsByDocument.getOrDefault(doc.getDocumentId(), new ArrayList<>());
            if(isVersioned(doc)) {
                List<DocumentItem> subItems = new ArrayList<>();
                for(Version version : docVersions) {
                    List<Long> subItemVersions = new ArrayList<>();
                    subItemVersions.add(version.getVersionId());
                    DocumentItem subItem = new DocumentItem(doc.getDocumentId(), subItemVersions, DocumentItem.ItemType.VERSION);
                    subItems.add(subItem);
                }
                itemsByDocument.put(doc.getDocumentId(), subItems);
            } else {
                // single item holding all versions of the document
                List<Long> versions = new ArrayList<>();
                for(Version version : docVersions) {
                    versions.add(version.getVersionId());
                }
                DocumentItem subItem = new DocumentItem(doc.getDocumentId(), versions, DocumentItem.ItemType.DOCUMENT);
                // singletonList is immutable, so these lists may only be read, as collectItems
                // does through addAll.
                itemsByDocument.put(doc.getDocumentId(), Collections.singletonList(subItem));
            }
        }
        return itemsByDocument;
    }

    /**
     * Check if document should be presented as single item in navigation
     * or it contains versions to present
     * @param doc document data from local store
     * @return True for document that will be presented as several version items
     */
    private boolean isVersioned(Document doc) {
        // Only document type 3 qualifies, and only when it is neither single-cover nor archived;
        // every archived document therefore yields one DOCUMENT item.
        return doc.getDocumentType() == 3 && !doc.isSingleCover() && !doc.isArchive();
    }

    /**
     * documentListener is an instance field initializer, so it is already assigned when the
     * constructor body registers it; the collections are filled with empty values before any
     * callback can arrive.
     */
    public LibraryDocumentManager(DocumentStore documentStore, EventHub eventHub) {
        documentsById = new IdMap<>();
        versionsByDocument = new IdMap<>();
        notificationsByDocument = new IdMap<>();
        categories = new ArrayList<>();
        onDeskVersions = new ArrayList<>();
        listeners = new ArrayList<>();

        documentStore.addEventListener(documentListener);
        eventHub.subscribeDownloads(downloadListener);
        eventHub.getReaderEvents().subscribe(stateListener);
    }

    /**
     * IDLE rebuilds the whole snapshot on the calling thread; STARTED only tells listeners, on the
     * main thread. Other states are ignored.
     */
    private void onStateChanged(ReaderConnection connection){
        switch (connection.getState()){
            case IDLE:
                reloadData();
                break;
            case STARTED:
                postToMain(LibraryDocumentManager.this::notifyStarted);
                break;
        }
    }

    /**
     * Each callback re-reads the affected document and version from App's store by id and posts
     * the change to the main thread, leaving all snapshot mutation to the posted tasks.
     */
    private DocumentEventListener documentListener = new DocumentEventListener() {
        @Override
        public void onDocumentChanged(long did) {
            Document document = App.getDocumentStore().getDocument(did);
            ImageLoader.preload(ReadRightUtil.getCover(document));
            // A null version makes the refresh task skip the list replacement and only notify
            // listeners.
            postToMain(new VersionRefreshTask(document, null));
        }

        @Override
        public void onVersionFailed(long vid, ApiException e) {
            super.onVersionFailed(vid, e);
            Version version = App.getDocumentStore().getVersion(vid);
            Document document = App.getDocumentStore().getDocument(version.getDocumentId());
            // Both tasks go to the main looper in order, so listeners get the refreshed version
            // before the failure notice.
            postToMain(new VersionRefreshTask(document, version));
            postToMain(new VersionFailureTask(document, version, e));
        }

        @Override
        public void onVersionTransferFailed(long documentId, long versionId, ApiException e) {

        }

        @Override
        public void onVersionSwitched(long vid, Long lastVersionId) {
            Version version = App.getDocumentStore().getVersion(lastVersionId);
            Document document = App.getDocumentStore().getDocument(version.getDocumentId());
            postToMain(new VersionRefreshTask(document, version));
        }

        @Override
        public void onDataReset() {
            // Reset all data
            reloadData();
        }

        @Override
        public void onVersionStateChanged(long documentId, long versionId, int state) {
            Version version = App.getDocumentStore().getVersion(versionId);
            Document document = App.getDocumentStore().getDocument(documentId);
            postToMain(new VersionRefreshTask(document, version));
        }

        @Override
        public void onVersionAdded(long versionId) {
            Version version = App.getDocumentStore().getVersion(versionId);
            Document document = App.getDocumentStore().getDocument(version.getDocumentId());
            postToMain(new VersionRefreshTask(document, version));
        }

        @Override
        public void onVersionRemoved(long versionId) {
            Version version = App.getDocumentStore().getVersion(versionId);
            Document document = App.getDocumentStore().getDocument(version.getDocumentId());
            postToMain(new VersionRefreshTask(document, version));
        }

        @Override
        public void onVersionsSynced(long lastVersionId) {
            App.getLoginStore().reset();
            Version version = App.getDocumentStore().getVersion(lastVersionId);
            Document document = App.getDocumentStore().getDocument(version.getDocumentId());

            postToMain(new VersionRefreshTask(document, version));
        }

        @Override
        public void onSyncFailed(Long versionId, ApiException e) {
        }

        @Override
        public void onVersionEdited(long versionId){
            Version version = App.getDocumentStore().getVersion(versionId);
            Document document = App.getDocumentStore().getDocument(version.getDocumentId());
            postToMain(new VersionRefreshTask(document, version));
        }

        @Override
        public void onVersionDeleted(long versionId ) {
            Version version = App.getDocumentStore().getVersion(versionId);
            Document document = App.getDocumentStore().getDocument(version.getDocumentId());
            postToMain(new VersionRefreshTask(document, version));
        }

        @Override
        public void onOnDeskReset() {
            // The on-desk list is read from the store here; OnDeskResetTask applies it on the main
            // thread.
            List<Version> ondeskVersions = App.getDocumentStore().getOnDeskVersions();
            postToMain((new OnDeskResetTask(ondeskVersions)));
        }
    };

    private void onDownloadEvent(DownloadEvent event){
        refreshVersion(event.getVersionId());
    }

    /**
     * The notify helpers are only called from tasks posted to the main looper, so listener
     * callbacks run on the main thread.
     */
    private void notifyReady() {
        for(Listener listener : listeners) {
            listener.onReady();
        }
    }

    private void notifyStarted(){
        for(Listener listener : listeners) {
            listener.onStarted();
        }
    }

    private void notifyVersionFailed(Document document, Version version, ApiException e) {
        for(Listener listener : listeners) {
            listener.onVersionFailed(document, version, e);
        }
    }

    private void notifyVersionEdited(Document document, Version version) {
        for(Listener listener : listeners) {
            listener.onVersionEdited(document, version);
        }
    }

    /**
     * For each document, scans every version and stops after getVersionCount matches. With a count
     * of 2 and matches at positions 1, 4 and 6, only the first two are kept. With a count of 0 the
     * size never equals it after an add, so all matches are kept.
     */
    private IdMap<List<Version>> groupVersionsByDocument(List<Document> documents, List<Version> versions) {
        IdMap<List<Version>> groupedVersions = new IdMap<>();
        for (Document document : documents) {
            List<Version> versionsByDocument = new ArrayList<>();
            for (Version version : versions) {
                if (version.getDocumentId() == document.getDocumentId()) {
                    versionsByDocument.add(version);
                    if (versionsByDocument.size() == document.getVersionCount())
                        break;
                }
            }
            groupedVersions.put(document.getDocumentId(), versionsByDocument);
        }
        return groupedVersions;
    }

    private IdMap<Document> indexDocuments(List<Document> documents) {
        IdMap<Document> map = new IdMap<>();
        for (Document doc : documents) {
            map.put(doc.getDocumentId(), doc);
        }
        return map;
    }

    /**
     * Each call creates a Handler on the main looper. All tasks share that looper's queue and run
     * one at a time in the order they were posted.
     */
    private void postToMain(Runnable r) {
        Handler uiHandler = new Handler(Looper.getMainLooper());
        uiHandler.post(r);
    }

    /**
     * Returns the live map. It is replaced on each apply, so a reference held across a reload
     * keeps showing the old data.
     */
    public IdMap<List<Version>> getVersionsByDocument(){
        return this.versionsByDocument;
    }

    /**
     * Picks the last downloaded version in store order. For [v1 downloaded, v2 downloading],
     * non-strict returns v1 and strict returns null, because strict refuses any item with a
     * download in progress.
     */
    public Version getDownloadedVersion(DocumentItem item, boolean strict) {
        boolean downloading = false;
        Version result = null;
        for(Version version : getVersionsFor(item)) {
            downloading |= version.isDownloading();
            if(version.isDownloaded()) {
                result = version;
            }
        }
        return (strict && downloading) ? null : result;
    }

    /**
     * Requests a non-forced update. This method and performUpdate lock the same monitor, and the
     * lock is reentrant.
     */
    public synchronized void requestUpdate(UpdateCallback callback){
        performUpdate(false, callback);
    }

    /**
     * Store update and state refresh run in this order under the instance lock, so concurrent
     * callers cannot interleave them.
     */
    public synchronized void performUpdate(boolean forced, UpdateCallback callback) {
        App.getDocumentStore().update(forced, callback);
        App.getDocumentStore().refreshState();
    }

    /**
     * Loads documents, versions, categories and read right notifications
     * from the store and applies them on the main thread.
     */
    public void reloadData() {
        // Builds everything in local variables and never touches the fields, so main-thread
        // readers see either the old snapshot or the complete new one after DataApplyTask runs.
        DocumentStore repo = App.getDocumentStore();
        // refresh local data
        List<ReadRightNotification> notifications = repo.getReadRightNotifications();
        IdMap<ReadRightNotification> notificationMap = new IdMap<>();
        for(ReadRightNotification notification : notifications) {
            notificationMap.put(notification.getDocumentId(), notification);
        }

        List<Document> all = repo.getAllDocuments();

        // Passing a null category asks the store for the documents without a category.
        List<Document> uncategorized = repo.getDocumentsByCategory(null);

        List<Category> categoryList = repo.getCategories();
        List<CategoryNode> treeList = new ArrayList<>();

        List<Version> allVersions = App.getDocumentStore().getVersions();
        // Versions and items are built once for all documents and shared by every section below.
        IdMap<List<Version>> versionsByDocument = this.groupVersionsByDocument(all, allVersions);
        IdMap<Document> documentById = this.indexDocuments(all);

        IdMap<List<DocumentItem>> itemsByDocument = this.buildItemsByDocument(all, versionsByDocument);

        // find grouped documents
        for(Category cat : categoryList) {
            // category documents
            List<Document> categoryDocs = App.getDocumentStore().getDocumentsByCategory(cat.getId());
            List<DocumentItem> categoryItems = collectItems(categoryDocs, itemsByDocument);
            CategoryNode category = new CategoryNode(cat, categoryItems);
            treeList.add(category);
        }

        // add uncategorized category
        if (uncategorized.size() > 0) {
            List<DocumentItem> itemList = collectItems(uncategorized, itemsByDocument);
            // show different header when no document has a category
            int header = R.string.uncategorized_header;
            if (uncategorized.size() == all.size())
                header = R.string.category_file_header;
            CategoryNode category = new CategoryNode(header, CategoryNode.ID_UNCATEGORIZED, itemList);
            treeList.add(category);
        }

        List<Document> archiveDocs = new ArrayList<>();

        for(Document doc : all) {
            if(doc.isArchive()) {
                archiveDocs.add(doc);
            }
        }


        // The archive node is always added, so treeList is never empty and hasData returns true
        // after the first apply.
        List<DocumentItem> archiveItems = collectItems(archiveDocs, itemsByDocument);
        CategoryNode archive = new CategoryNode(R.string.archive_header, CategoryNode.ID_ARCHIVE, archiveItems);
        treeList.add(archive);

        List<Version> ondeskVersions = new ArrayList<>();
        for(Version version : allVersions) {
            if(version.isOnDesk()) {
                ondeskVersions.add(version);
            }
        }


        // Everything built above is handed to the main thread in a single task.
        postToMain(new DataApplyTask(treeList, documentById, versionsByDocument, notificationMap, ondeskVersions));
    }


    /**
     * Reloads a single version from the store and applies it on the main thread.
     */
    public synchronized void refreshVersion(long versionId){
        // Reads the version and its document from the store on the calling thread; only the posted
        // task changes cached state.
        Version localVersion = App.getDocumentStore().getVersion(versionId);
        Document document = App.getDocumentStore().getDocument(localVersion.getDocumentId());
        postToMain(new VersionRefreshTask(document, localVersion));
    }

    @Override
    public Document getDocument(DocumentItem item) {
        // Throws NullPointerException when the document is not in the current snapshot, for
        // example before the first apply.
        return Objects.requireNonNull(this.documentsById.get(item.getDocumentId()));
    }

    @Override
    public void ensureLoaded() {
        // The reload completes asynchronously, so data is not available when this returns; callers
        // wait for onReady.
        if(!hasData()) {
            reloadData();
        }
    }

    @Override
    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    @Override
    public List<Version> getOnDeskVersions() {
        return onDeskVersions;
    }

    @Override
    public void addListener(Listener listener) {
        this.listeners.add(listener);
    }

    @Override
    public List<CategoryNode> getCategories() {
        return categories;
    }

    @Override
    public boolean hasData() {
        return this.categories.size() > 0;
    }

    @Override
    public List<Version> getVersionsFor(DocumentItem item) {
        List<Version> result = new ArrayList<>();
        // Throws if the document has no cached version list. The result keeps store order rather
        // than item order: versions [7, 8, 9] with item ids [9, 7] give [7, 9].
        List<Version> allVersions = Objects.requireNonNull(getVersionsByDocument().get(item.getDocumentId()));
        for(Version version : allVersions) {
            if(item.getVersionIds().contains(version.getVersionId())) {
                result.add(version);
            }
        }
        return result;
    }

    @Override
    public ReadRightNotification getNotification(DocumentItem item) {
        // Returns null when no notification exists for the document.
        return notificationsByDocument.get(item.getDocumentId());
    }

    // task updating single version
    private class VersionRefreshTask implements Runnable {
        private Document document;
        private Version version;

        VersionRefreshTask(Document document, Version version) {
            this.version = version;
            this.document = document;
        }

        private boolean hasDocument() {
            return this.document != null;
        }

        @Override
        public void run() {
            // Events for documents the store no longer returns are dropped without notifying
            // listeners.
            if(!hasDocument()) {
                // do not fix obsolete data
                return;
            }
            if(version != null) {
                List<Version> currentVersions = versionsByDocument.get(version.getDocumentId());
                int idx = -1;
                // Replaces the cached version at the same index, so list order is kept. A version
                // id not yet in the list, such as one just added, is not inserted; it only appears
                // after the next reload.
                if (currentVersions != null) {
                    for (Version v : currentVersions) {
                        if (v.getVersionId() == version.getVersionId()) {
                            idx = currentVersions.indexOf(v);
                            break;
                        }
                    }
                    if (idx >= 0) {
                        currentVersions.remove(idx);
                        currentVersions.add(idx, version);
                    }
                }
            }
            notifyVersionEdited(document, version);
        }
    }

    private class DataApplyTask implements Runnable {
        private List<CategoryNode> sections;
        private IdMap<Document> documentsById;
        private IdMap<List<Version>> versionsByDocument;
        private IdMap<ReadRightNotification> notificationsByDocument;
        private List<Version> onDeskVersions;

        DataApplyTask(List<CategoryNode> sections, IdMap<Document> documentsById, IdMap<List<Version>> versionsByDocument, IdMap<ReadRightNotification>notificationsByDocument, List<Version> onDeskVersions) {
            this.sections = sections;
            this.documentsById = documentsById;
            this.versionsByDocument = versionsByDocument;
            this.notificationsByDocument = notificationsByDocument;
            this.onDeskVersions = onDeskVersions;
        }

        /**
         * Runs on the main thread, swapping all snapshot fields before any listener hears onReady.
         */
        @Override
        public void run() {
            LibraryDocumentManager.this.notificationsByDocument = notificationsByDocument;
            LibraryDocumentManager.this.documentsById = documentsById;
            LibraryDocumentManager.this.versionsByDocument = versionsByDocument;
            // The section list becomes the outer categories field, which hasData and getCategories
            // read.
            categories = sections;
            LibraryDocumentManager.this.onDeskVersions = onDeskVersions;
            // notify all listeners
            notifyReady();
        }
    }

    // task notifying listeners about a failed version
    private class VersionFailureTask implements Runnable {
        private Document document;
        private Version version;
        private ApiException error;

        VersionFailureTask(Document document, Version version, ApiException error) {
            this.version = version;
            this.document = document;
            this.error = error;
        }

        @Override
        public void run(){
            // Carries the store's error to each listener together with the refreshed document and
            // version.
            notifyVersionFailed(document, version, error);
        }
    }

    public class OnDeskResetTask implements Runnable {
        private List<Version> versions;

        OnDeskResetTask(List<Version> versions) {
            this.versions = versions;
        }

        /**
         * Clears the flag on every cached version and posts a refresh for each. It then posts
         * refreshes with the store's on-desk versions, which run later and overwrite the cleared
         * entries. For versions 1 and 2 with only 2 on desk, version 2 is refreshed twice and ends
         * in the on-desk state.
         */
        @Override
        public void run() {
            onDeskVersions = this.versions;
            for(int i = 0; i < documentsById.size(); i++) {
                long did = documentsById.keyAt(i);
                Document document = documentsById.get(did);
                // Requires a version list for every cached document id; groupVersionsByDocument
                // puts one for each document.
                for (Version version : Objects.requireNonNull(versionsByDocument.get(did))) {
                    version.setOnDesk(false);
                    postToMain(new VersionRefreshTask(document, version));
                }
            }
            for(Version version : this.versions) {
                // A version whose document is not cached gives a null document, so its refresh
                // task does nothing.
                Document document = documentsById.get(version.getDocumentId());
                postToMain(new VersionRefreshTask(document, version));
            }
        }
    }

    /** Runs performUpdate; the library and the purchase dialog call it under this name. */
    public void sync(boolean forced, UpdateCallback callback) {
        // Not synchronized itself, but performUpdate takes the instance lock.
        performUpdate(forced, callback);
    }
}
