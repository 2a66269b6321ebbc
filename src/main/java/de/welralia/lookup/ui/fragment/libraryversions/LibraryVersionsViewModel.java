package de.welralia.lookup.ui.fragment.libraryversions;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.softproduct.mylbw.model.Document;
import com.softproduct.mylbw.model.Version;

import java.util.ArrayList;
import java.util.List;

import unnamed.ApiException;
import unnamed.DocumentItem;
import unnamed.DocumentRepository;
import unnamed.DocumentStore;
import unnamed.LibraryDocumentManager;

/**
 * The versions of one library item for the versions dialog (only the print-shop ones when
 * printShopOnly), kept up to date with the library snapshot.
 */
public class LibraryVersionsViewModel extends ViewModel {

    private final DocumentItem item;
    private final DocumentStore store;
    private final LibraryDocumentManager syncManager;
    private final boolean printShopOnly;
    private final MutableLiveData<List<Version>> versions = new MutableLiveData<>();

    /**
     * Added in the constructor and removed in onCleared. Keep the two calls paired.
     */
    private final DocumentRepository.Listener repositoryListener = new DocumentRepository.SyncListenerAdapter() {
        @Override
        public void onRepositoryUpdated() {
            loadVersions();
        }

        @Override
        public void onVersionChanged(Document document, Version version) {
            // Reloads only for versions of this item's document. A null document is ignored.
            if (document != null && document.getDocumentId() == item.getDocumentId()) {
                loadVersions();
            }
        }

        // A version error leaves the list as it is.
        @Override
        public void onVersionError(Document document, Version version, ApiException exception) {
        }
    };

    public LibraryVersionsViewModel(DocumentItem item, DocumentStore store, LibraryDocumentManager syncManager,
                                    boolean printShopOnly) {
        this.item = item;
        this.store = store;
        this.syncManager = syncManager;
        this.printShopOnly = printShopOnly;
        // Registered before the first load, so an update that arrives after the load still
        // reloads.
        syncManager.addListener(repositoryListener);
        loadVersions();
    }

    private void loadVersions() {
        // A new list every time, so observers never see a list changed in place.
        List<Version> result = new ArrayList<>();
        for (Version version : syncManager.getVersions(item)) {
            if (!printShopOnly || version.isPrintShop()) {
                result.add(version);
            }
        }
        // setValue works only on the main thread, so the constructor and the listener callbacks
        // must run there.
        versions.setValue(result);
    }

    /** The document's title (empty when the document is unknown). */
    public String getTitle() {
        Document document = store.getDocument(item.getDocumentId());
        return document != null ? document.getTitle() : "";
    }

    /** The document type (1 to 6), which names the list in the dialog title. */
    public int getListType() {
        Document document = store.getDocument(item.getDocumentId());
        // Returns 0, outside 1 to 6, when the document is unknown.
        return document != null ? document.getDocumentType() : 0;
    }

    public LiveData<List<Version>> getVersions() {
        return versions;
    }

    @Override
    protected void onCleared() {
        syncManager.removeListener(repositoryListener);
    }
}
