package de.welralia.lookup.ui.activity;

import android.os.Handler;
import android.os.Looper;

import com.softproduct.mylbw.model.Version;

import de.welralia.lookup.App;
import de.welralia.lookup.R;
import de.welralia.lookup.ui.activity.base.BaseActivity;
import de.welralia.lookup.ui.fragment.concuurentreading.CountdownDialogFragment;

import unnamed.ApiException;
import unnamed.ErrorMessageHelper;
import unnamed.ReadingManager;

/**
 * A screen that reads a version under the concurrent-reading licence: it takes the version's
 * reading slot when the version is selected, gives it back on pause when the subclass says so and
 * takes it again on resume. A refused slot closes the screen after the server's message; before
 * the slot's lease ends the countdown shows, and a paused or terminated reading closes it.
 */
public abstract class ConcurrentReadingActivity extends BaseActivity implements ReadingManager.ReadingListener {

    /** The countdown shows this long before the slot's lease ends. */
    private static final long COUNTDOWN_MILLIS = 5 * 60 * 1000L;

    /**
     * Posts to the main looper, so showCountdown always runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Version readingVersion;
    private boolean released;
    private long slotEnd;

    private final Runnable countdownStarter = this::showCountdown;

    /** True: the slot is given back while the screen is paused. */
    protected boolean shouldReleaseOnPause() {
        return false;
    }

    /** The version now shown: its slot is taken. */
    protected void selectVersion(Version version) {
        readingVersion = version;
        released = false;
        // Drops any countdown that was scheduled for the previous slot.
        handler.removeCallbacks(countdownStarter);
        App.getReadingManager().startReading(version.getVersionId(), this);
    }

    @Override
    public void onReadingStarted(long versionId, Long slotEnd) {
        // Ignores late callbacks for another version, and slots without a lease end, for which no
        // countdown is scheduled.
        if (readingVersion == null || readingVersion.getVersionId() != versionId || slotEnd == null) {
            return;
        }
        this.slotEnd = slotEnd;
        handler.removeCallbacks(countdownStarter);
        // slotEnd is in epoch milliseconds. A lease ending in 12 minutes shows the countdown after
        // 7 minutes. A lease ending in 3 minutes shows it at once, because the delay is clamped to
        // 0.
        handler.postDelayed(countdownStarter, Math.max(0, slotEnd - COUNTDOWN_MILLIS - System.currentTimeMillis()));
    }

    private void showCountdown() {
        // A fragment transaction after the state is saved would throw. In that case the countdown
        // is skipped, not rescheduled.
        if (!isFinishing() && !getSupportFragmentManager().isStateSaved()) {
            CountdownDialogFragment.showCountdown(slotEnd, R.string.concurrent_reading_countdown,
                    getSupportFragmentManager());
        }
    }

    @Override
    public void onReadingRefused(long versionId, ApiException e) {
        if (isFinishing() || readingVersion == null || readingVersion.getVersionId() != versionId) {
            return;
        }
        // Dismissing the message, by any means, closes the screen.
        ErrorMessageHelper.showExceptionMessage(this, e, -1)
                .setPositiveButton(R.string.ok, R.drawable.ic_ok, null)
                .setOnDismissListener(dialog -> finish())
                .create()
                .show();
    }

    @Override
    public void onReadingEnded(long versionId) {
        // The version id is not checked: any ended reading closes this screen.
        handler.removeCallbacks(countdownStarter);
        if (!isFinishing()) {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Takes the slot again only when onPause gave it back.
        if (readingVersion != null && released) {
            selectVersion(readingVersion);
        }
    }

    @Override
    protected void onPause() {
        // released makes sure the slot is given back only once per pause, and it triggers the
        // retake in onResume.
        if (readingVersion != null && shouldReleaseOnPause() && !released) {
            released = true;
            handler.removeCallbacks(countdownStarter);
            App.getReadingManager().releaseReading();
        }
        super.onPause();
    }
}
