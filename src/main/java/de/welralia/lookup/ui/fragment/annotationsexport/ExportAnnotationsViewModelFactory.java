package de.welralia.lookup.ui.fragment.annotationsexport;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.softproduct.mylbw.api.impl.dto.Localization;

import unnamed.LoginStore;

/**
 * Makes the ExportAnnotationsViewModel of one version.
 */
public class ExportAnnotationsViewModelFactory implements ViewModelProvider.Factory {

    /**
     * Passed unchanged to every model this factory makes.
     */
    private final LoginStore loginStore;
    private final long versionId;
    private final Localization localization;

    public ExportAnnotationsViewModelFactory(LoginStore loginStore, long versionId, Localization localization) {
        this.loginStore = loginStore;
        this.versionId = versionId;
        this.localization = localization;
    }

    @NonNull
    @Override
    @SuppressWarnings("unchecked")
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        // Any requested class gets an ExportAnnotationsViewModel. The unchecked cast holds only
        // when that class, or a supertype of it, is asked for.
        return (T) new ExportAnnotationsViewModel(loginStore, versionId, localization);
    }
}
