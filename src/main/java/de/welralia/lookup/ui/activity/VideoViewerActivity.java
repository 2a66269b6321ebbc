/*
 * Plays the video from the EXTRA_VIDEO_URI extra in a VideoView with standard media controls,
 * showing a progress view until the player is prepared. Two fields hold the playback position and
 * whether it was playing. onPause records them, onResume and onVideoPrepared apply them, and
 * onSaveInstanceState and onCreate carry them across recreation. A playback error shows an alert
 * that closes the activity once dismissed.
 */
package de.welralia.lookup.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

import de.welralia.lookup.R;

import unnamed.AlertBuilder;

public class VideoViewerActivity extends Activity {

    private VideoView videoView;

    /**
     * Playback position in milliseconds, as VideoView reports it; 0 means start from the
     * beginning.
     */
    private int savedPosition;
    /**
     * Starts as true, so a freshly opened video plays as soon as it is prepared.
     */
    private boolean wasPlaying = true;

    private View loadingView;

    private void closeOnDismiss(DialogInterface dialog) {
        finish();
    }

    /**
     * Returning true marks the error as handled, so VideoView neither shows its own error dialog
     * nor calls a completion listener.
     */
    private boolean onVideoError(MediaPlayer mediaPlayer, int errorCode, int extra) {
        loadingView.setVisibility(View.INVISIBLE);

        AlertBuilder builder = new AlertBuilder(this);
        builder.setTitle(R.string.dialog_title_media_loading_failed);
        builder.setMessage(R.string.dialog_message_media_loading_failed);
        builder.setNeutralButton(R.string.button_text_ok, R.drawable.ic_dialog_approved, null);
        builder.setOnDismissListener(d -> closeOnDismiss(d));

        AlertDialog dialog = builder.create();
        dialog.show();

        return true;
    }

    private void onVideoPrepared(MediaPlayer mediaPlayer) {
        loadingView.setVisibility(View.INVISIBLE);

        // Seeking only for positive positions skips a needless seek when the video starts fresh.
        if(savedPosition>0) {
            videoView.seekTo(savedPosition);
        }

        if(wasPlaying) {
            videoView.start();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_video_view);

        videoView = findViewById(R.id.video_surface_view);
        videoView.setMediaController(new MediaController(this));

        loadingView = findViewById(R.id.progress_view);

        videoView.setOnErrorListener((m, w, e) -> onVideoError(m, w, e));
        videoView.setOnPreparedListener(m -> onVideoPrepared(m));

        loadingView.setVisibility(View.VISIBLE);

        String videoUri = getIntent().getStringExtra("EXTRA_VIDEO_URI");

        if(videoUri!=null) {
            videoView.setVideoURI(Uri.parse(videoUri));
        }

        // Restores the values saved by onSaveInstanceState; a missing key keeps the field default
        // of 0 or true.
        if(savedInstanceState!=null) {
            if(savedInstanceState.containsKey("STATE_PROGRESS")) {
                savedPosition = savedInstanceState.getInt("STATE_PROGRESS");
            }
            if(savedInstanceState.containsKey("STATE_IS_PLAYING")) {
                wasPlaying = savedInstanceState.getBoolean("STATE_IS_PLAYING");
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Read before pausing, so the later seek in onResume or onVideoPrepared lands on the same
        // point.
        savedPosition = videoView.getCurrentPosition();

        if(videoView.isPlaying()) {
            wasPlaying = true;
            videoView.pause();
        } else {
            wasPlaying = false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // This may run before the player is prepared; onVideoPrepared applies the same position
        // again once it is.
        videoView.seekTo(savedPosition);

        if(wasPlaying) {
            videoView.start();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Progress is stored only when positive, so a video that never started saves none and
        // restores to 0.
        if(videoView.getCurrentPosition()>0) {
            outState.putInt("STATE_PROGRESS", videoView.getCurrentPosition());
        }
        outState.putBoolean("STATE_IS_PLAYING", wasPlaying);
    }

}
