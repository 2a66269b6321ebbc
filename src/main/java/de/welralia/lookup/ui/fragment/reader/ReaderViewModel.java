package de.welralia.lookup.ui.fragment.reader;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.SavedStateHandle;
import androidx.lifecycle.ViewModel;

/**
 * The tab of the reader-account screen: sign-in or registration. It starts with sign-in and is
 * kept across recreation.
 */
public class ReaderViewModel extends ViewModel {

    public enum ReaderState {
        LOGIN,
        REGISTRATION
    }

    private static final String KEY_STATE = "reader_state";

    private final MutableLiveData<ReaderState> state;

    public ReaderViewModel(SavedStateHandle handle) {
        // LOGIN applies only when nothing is saved under the key. Later values go through the
        // handle, so the tab survives process recreation.
        state = handle.getLiveData(KEY_STATE, ReaderState.LOGIN);
    }

    public LiveData<ReaderState> getState() {
        return state;
    }

    public void setState(ReaderState state) {
        // setValue must be called on the main thread.
        this.state.setValue(state);
    }

    /** Sign-ins from this screen are remembered on the device. */
    public boolean shouldRemember() {
        return true;
    }
}
