package de.welralia.lookup.ui.fragment.pageshare;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

/**
 * Makes the PageShareViewModel of one page.
 */
public class PageShareViewModelFactory implements ViewModelProvider.Factory {

    private final long versionId;
    private final int pageIndex;

    /** pageIndex: the document page, 0-based. */
    public PageShareViewModelFactory(long versionId, int pageIndex) {
        this.versionId = versionId;
        this.pageIndex = pageIndex;
    }

    @NonNull
    @Override
    @SuppressWarnings("unchecked")
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        // A new model for each create. Its constructor already starts the load.
        return (T) new PageShareViewModel(versionId, pageIndex);
    }
}
