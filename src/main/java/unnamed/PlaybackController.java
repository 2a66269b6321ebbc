package unnamed;

import android.os.Bundle;

import androidx.lifecycle.LiveData;

import java.io.File;

/**
 * Plays sound on the reader: a voice note or a page's media.
 */
public interface PlaybackController {

    enum State {
        PLAY,
        PAUSE,
        STOP
    }

    /** Starts with STOP. */
    LiveData<State> getState();

    /** Plays the file from its start; whatever played before stops. */
    void play(File file);

    void pause();

    void resume();

    void stop();

    void saveState(Bundle outState);

    void restoreState(Bundle savedInstanceState);
}
