package unnamed;

import android.media.MediaPlayer;
import android.os.Bundle;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import de.welralia.lookup.App;

import java.io.File;
import java.io.IOException;

/**
 * Plays through MediaPlayer. The app has one player: every controller shows and steers the same
 * sound, so the reader's play button also pauses a voice note started elsewhere. Call on the main
 * thread.
 */
public class DefaultPlaybackController implements PlaybackController {

    private static final String STATE_FILE = "STATE_PLAYBACK_FILE";
    private static final String STATE_POSITION = "STATE_PLAYBACK_POSITION";

    /**
     * Static, so every controller shares one player, one file and one state.
     */
    private static final MutableLiveData<State> state = new MutableLiveData<>(State.STOP);
    private static MediaPlayer player;
    private static File playing;

    private final DocumentStore repository;

    public DefaultPlaybackController(DocumentStore repository) {
        this.repository = repository;
    }

    @Override
    public LiveData<State> getState() {
        return state;
    }

    /**
     * Plays a page's media file once it is on the device; until then it is requested from the
     * server and false is returned.
     */
    public boolean playMedia(long mediaId) {
        File file = App.getTaskStore().getMediaFile(mediaId);
        // A missing file is only requested. The caller must call playMedia again once it has
        // arrived; nothing here plays it later.
        if (!file.exists()) {
            repository.requestMedia(mediaId);
            return false;
        }
        play(file);
        return true;
    }

    @Override
    public void play(File file) {
        // The previous player is released before a new one opens, and the state passes through
        // STOP before PLAY. If the open fails, the state stays STOP.
        stop();
        if (open(file, 0)) {
            player.start();
            state.setValue(State.PLAY);
        }
    }

    @Override
    public void pause() {
        if (player != null && state.getValue() == State.PLAY) {
            player.pause();
            state.setValue(State.PAUSE);
        }
    }

    @Override
    public void resume() {
        if (player != null && state.getValue() == State.PAUSE) {
            player.start();
            state.setValue(State.PLAY);
        }
    }

    @Override
    public void stop() {
        if (player != null) {
            player.release();
            player = null;
            playing = null;
        }
        // Set only on change, so observers are not told STOP twice.
        if (state.getValue() != State.STOP) {
            state.setValue(State.STOP);
        }
    }

    /** Keeps the sound and position of a playing or paused player. */
    @Override
    public void saveState(Bundle outState) {
        if (player != null && playing != null) {
            outState.putString(STATE_FILE, playing.getPath());
            outState.putInt(STATE_POSITION, player.getCurrentPosition());
        }
    }

    /** Only when nothing plays (e.g. a new process): the kept sound comes back paused. */
    @Override
    public void restoreState(Bundle savedInstanceState) {
        String path = savedInstanceState.getString(STATE_FILE);
        // A player already in this process wins over the kept state.
        if (path == null || player != null) {
            return;
        }
        if (open(new File(path), savedInstanceState.getInt(STATE_POSITION, 0))) {
            state.setValue(State.PAUSE);
        }
    }

    private static boolean open(File file, int position) {
        MediaPlayer mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(file.getPath());
            mediaPlayer.prepare();
            if (position > 0) {
                mediaPlayer.seekTo(position);
            }
        } catch (IOException | RuntimeException e) {
            mediaPlayer.release();
            return false;
        }
        mediaPlayer.setOnCompletionListener(p -> finish(p));
        mediaPlayer.setOnErrorListener((p, what, extra) -> finish(p));
        player = mediaPlayer;
        playing = file;
        return true;
    }

    private static boolean finish(MediaPlayer mediaPlayer) {
        // A callback from a player that play or stop has already replaced is ignored. Otherwise it
        // would release the current player and report STOP.
        if (mediaPlayer == player) {
            player.release();
            player = null;
            playing = null;
            state.setValue(State.STOP);
        }
        // True marks an error as handled, so MediaPlayer does not also call the completion
        // listener after it.
        return true;
    }
}
