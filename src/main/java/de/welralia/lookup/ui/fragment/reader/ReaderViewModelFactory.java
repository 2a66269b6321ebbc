package de.welralia.lookup.ui.fragment.reader;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.AbstractSavedStateViewModelFactory;
import androidx.lifecycle.SavedStateHandle;
import androidx.lifecycle.ViewModel;
import androidx.savedstate.SavedStateRegistryOwner;

/**
 * Makes the ReaderViewModel with its saved state.
 */
public class ReaderViewModelFactory extends AbstractSavedStateViewModelFactory {

    public ReaderViewModelFactory(@NonNull SavedStateRegistryOwner owner, @Nullable Bundle defaultArgs) {
        super(owner, defaultArgs);
    }

    @NonNull
    @Override
    @SuppressWarnings("unchecked")
    protected <T extends ViewModel> T create(@NonNull String key, @NonNull Class<T> modelClass,
                                             @NonNull SavedStateHandle handle) {
        // The handle passed in is the saved state for this key, so the tab is restored with it.
        // The class is ignored.
        return (T) new ReaderViewModel(handle);
    }
}
