package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import de.welralia.lookup.App;

import org.json.JSONObject;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Concurrent reading (App.getReadingManager()): the reading slot that a version read through a
 * PAK with a limited number of concurrent readers needs. The server hands out the slots, for a
 * lease, and refuses one when all are taken ("no.concurrent.slot"). The reader screen takes the
 * slot when it opens a version and gives it back when it pauses.
 */
public class ReadingManager {

    /** Told on the main thread. */
    public interface ReadingListener {
        /** The version may be read; {@code slotEnd} is the end of the slot's lease (null: no slot needed). */
        void onReadingStarted(long versionId, Long slotEnd);

        /** The server refused the slot (e.g. "no.concurrent.slot"). */
        void onReadingRefused(long versionId, ApiException e);

        /** The reading was paused or terminated: the slot is given back. */
        void onReadingEnded(long versionId);
    }

    /**
     * A single thread, so the take and give-back calls reach the server in the order they were
     * made.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile long versionId = -1;
    private volatile ReadingListener listener;

    /** Takes the reading slot of the version (when it needs one). */
    public void startReading(final long versionId, final ReadingListener listener) {
        // This is set before the server answers, so a pause while waiting still gives the slot
        // back.
        this.versionId = versionId;
        this.listener = listener;
        executor.execute(() -> {
            try {
                JSONObject slot = App.getApiClient().takeReadingSlot(versionId);
                // A missing or null expires gives a null slotEnd.
                final Long slotEnd = slot.isNull("expires") ? null : slot.optLong("expires");
                mainHandler.post(() -> listener.onReadingStarted(versionId, slotEnd));
            } catch (ApiException e) {
                // This is cleared only if no later startReading has replaced the version.
                if (this.versionId == versionId) {
                    this.versionId = -1;
                }
                mainHandler.post(() -> listener.onReadingRefused(versionId, e));
            }
        });
    }

    /** Gives the slot back while the reader is away; startReading takes it again. */
    public void releaseReading() {
        // versionId is kept, so a later pause or terminate still gives the slot back and tells the
        // listener.
        final long current = versionId;
        if (current >= 0) {
            executor.execute(() -> release(current, false));
        }
    }

    /** Pauses the reading: the slot is given back and the reader closes. */
    public void pauseReading() {
        end(false);
    }

    /** Ends the reading session: the slot is given back and the reader closes. */
    public void terminateReading() {
        end(true);
    }

    private void end(final boolean terminate) {
        final long current = versionId;
        final ReadingListener endedListener = listener;
        // This is cleared before anything runs, so a second call is a no-op.
        versionId = -1;
        if (current < 0) {
            return;
        }
        executor.execute(() -> {
            release(current, terminate);
            // onReadingEnded is sent even when the give-back failed; the failure is only logged.
            if (endedListener != null) {
                mainHandler.post(() -> endedListener.onReadingEnded(current));
            }
        });
    }

    private static void release(long versionId, boolean terminate) {
        try {
            if (terminate) {
                App.getApiClient().terminateReadingSlot(versionId);
            } else {
                App.getApiClient().releaseReadingSlot(versionId);
            }
        } catch (ApiException e) {
            Log.w("ReadingManager", "slot of " + versionId + " not given back: " + e.getMessage());
        }
    }
}
