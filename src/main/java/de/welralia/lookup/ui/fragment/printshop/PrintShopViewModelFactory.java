package de.welralia.lookup.ui.fragment.printshop;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.lifecycle.AbstractSavedStateViewModelFactory;
import androidx.lifecycle.SavedStateHandle;
import androidx.lifecycle.ViewModel;
import androidx.savedstate.SavedStateRegistryOwner;

/**
 * Makes the PrintShopViewModel of one version.
 */
public class PrintShopViewModelFactory extends AbstractSavedStateViewModelFactory {

    private final long versionId;

    /**
     * owner and defaultArgs go to the base class.
     */
    public PrintShopViewModelFactory(long versionId, SavedStateRegistryOwner owner, Bundle defaultArgs) {
        super(owner, defaultArgs);
        this.versionId = versionId;
    }

    @NonNull
    @Override
    @SuppressWarnings("unchecked")
    protected <T extends ViewModel> T create(@NonNull String key, @NonNull Class<T> modelClass,
                                             @NonNull SavedStateHandle handle) {
        // Each model is built from versionId alone. The base class calls this only when the owner
        // has no model under key.
        return (T) new PrintShopViewModel(versionId);
    }
}
