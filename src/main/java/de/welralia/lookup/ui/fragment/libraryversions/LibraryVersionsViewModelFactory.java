package de.welralia.lookup.ui.fragment.libraryversions;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import unnamed.DocumentItem;
import unnamed.DocumentStore;
import unnamed.LibraryDocumentManager;

/**
 * Makes the LibraryVersionsViewModel of one library item.
 */
public class LibraryVersionsViewModelFactory implements ViewModelProvider.Factory {

    private final DocumentItem item;
    private final DocumentStore store;
    private final LibraryDocumentManager syncManager;
    private final boolean printShopOnly;

    public LibraryVersionsViewModelFactory(DocumentItem item, DocumentStore store,
                                           LibraryDocumentManager syncManager, boolean printShopOnly) {
        this.item = item;
        this.store = store;
        this.syncManager = syncManager;
        this.printShopOnly = printShopOnly;
    }

    @NonNull
    @Override
    @SuppressWarnings("unchecked")
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        // Every model made here registers a listener on syncManager. ViewModelProvider calls
        // create only when the owner holds no model yet.
        return (T) new LibraryVersionsViewModel(item, store, syncManager, printShopOnly);
    }
}
