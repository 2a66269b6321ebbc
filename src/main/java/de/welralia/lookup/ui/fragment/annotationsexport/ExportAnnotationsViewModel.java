package de.welralia.lookup.ui.fragment.annotationsexport;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.softproduct.mylbw.api.impl.dto.Localization;
import com.softproduct.mylbw.model.Document;
import com.softproduct.mylbw.model.Version;

import de.welralia.lookup.App;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.AnnotationExporter;
import unnamed.ApiException;
import unnamed.LoginStore;

/**
 * Exports the annotations of one version into a text file under the name the user gives
 * ({@code <external files>/exports/<name>.txt}), after an annotation sync when a reader is signed in.
 * States: INPUT, PROGRESS, SUCCESS, ERROR (a missing or unusable name has the fixed message).
 */
public class ExportAnnotationsViewModel extends ViewModel {

    /**
     * Error code posted when writing fails. The ERROR state without a code is the rejected-name
     * case.
     */
    static final String ERROR_WRITE = "resource.error";

    private final LoginStore loginStore;
    private final long versionId;
    private final Localization localization;
    private final MutableLiveData<ViewState> state = new MutableLiveData<>(new ViewState(ViewState.Status.INPUT, null));
    /**
     * One thread, so exports run one after another in the order they were asked for.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public ExportAnnotationsViewModel(LoginStore loginStore, long versionId, Localization localization) {
        this.loginStore = loginStore;
        this.versionId = versionId;
        this.localization = localization;
    }

    public LiveData<ViewState> getState() {
        return state;
    }

    /**
     * Goes back to INPUT, for example so the name can be edited after an error.
     */
    public void resetState() {
        state.setValue(new ViewState(ViewState.Status.INPUT, null));
    }

    /** The document's short title, else "annotations-<version id>". */
    public String getDefaultFileName() {
        Version version = App.getDocumentStore().getVersion(versionId);
        Document document = version != null ? App.getDocumentStore().getDocument(version.getDocumentId()) : null;
        String title = document != null ? document.getTitleshort() : null;
        return title != null && !title.trim().isEmpty() ? title.trim() : "annotations-" + versionId;
    }

    public void exportAnnotations(String fileName) {
        // Null counts as empty. A slash or backslash would place the file outside exports/, so
        // such a name is rejected. "notes" becomes exports/notes.txt.
        String name = fileName == null ? "" : fileName.trim();
        if (name.isEmpty() || name.contains("/") || name.contains("\\")) {
            state.setValue(new ViewState(ViewState.Status.ERROR, null));
            return;
        }
        state.setValue(new ViewState(ViewState.Status.PROGRESS, null));
        // The context is taken on the calling thread, before the task is queued.
        Context context = App.getContext();
        executor.execute(() -> {
            // A sync happens only when signed in. A failed sync does not stop the export.
            if (loginStore.getUserId() != null) {
                try {
                    App.getTaskStore().getAnnotationSync().sync();
                } catch (ApiException e) {
                    // the annotations of this device are exported
                }
            }
            // Uses the localization's language tag, for example "de-AT", and otherwise the device
            // default.
            Locale locale = localization != null && localization.getLanguage() != null
                    ? Locale.forLanguageTag(localization.getLanguage()) : Locale.getDefault();
            try {
                File dir = new File(context.getExternalFilesDir(null), "exports");
                AnnotationExporter.exportVersion(versionId, new File(dir, name + ".txt"), locale);
                // postValue, because this runs on the worker thread.
                state.postValue(new ViewState(ViewState.Status.SUCCESS, null));
            } catch (IOException e) {
                state.postValue(new ViewState(ViewState.Status.ERROR, ERROR_WRITE));
            }
        });
    }

    @Override
    protected void onCleared() {
        // shutdown lets a queued or running export finish.
        executor.shutdown();
    }

    /** What the dialog shows. */
    public static class ViewState {

        public enum Status {
            INPUT,
            PROGRESS,
            SUCCESS,
            ERROR
        }

        public final Status status;
        /** The error code (ERROR); null for the fixed message. */
        public final String error;

        ViewState(Status status, String error) {
            this.status = status;
            this.error = error;
        }

        /**
         * True only for ERROR without a code, which is the rejected or missing name.
         */
        public boolean hasFixedMessage() {
            return status == Status.ERROR && error == null;
        }
    }
}
