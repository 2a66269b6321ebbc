package unnamed;

import android.media.MediaRecorder;

import java.io.File;
import java.io.IOException;

/**
 * Records a voice note from the microphone into a file (AAC in MPEG-4), at most 60 s.
 */
public class AudioRecorder {

    public static final int MAX_DURATION_MS = 60 * 1000;

    private MediaRecorder recorder;

    public AudioRecorder() {
    }

    @SuppressWarnings("deprecation")
    public void start(File file) throws IOException {
        MediaRecorder mediaRecorder = new MediaRecorder();
        try {
            // MediaRecorder needs this order (source, format, encoder, then file) before
            // prepare(), or it throws IllegalStateException.
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mediaRecorder.setMaxDuration(MAX_DURATION_MS);
            mediaRecorder.setOutputFile(file.getAbsolutePath());
            mediaRecorder.prepare();
            mediaRecorder.start();
        } catch (IOException | RuntimeException e) {
            // Released on any failure so the microphone is freed. The recorder field is set only
            // once recording has started.
            mediaRecorder.release();
            throw e instanceof IOException ? (IOException) e : new IOException(e);
        }
        recorder = mediaRecorder;
    }

    /** Ends the recording; the file is complete after this. */
    public void stop() throws IOException {
        MediaRecorder mediaRecorder = recorder;
        // Cleared first, so a second stop() does nothing.
        recorder = null;
        if (mediaRecorder == null) {
            return;
        }
        try {
            mediaRecorder.stop();
        } catch (RuntimeException e) {
            // MediaRecorder.stop() throws a RuntimeException when no valid data was recorded, e.g.
            // when stopped right after start.
            throw new IOException("nothing recorded", e);
        } finally {
            mediaRecorder.release();
        }
    }
}
