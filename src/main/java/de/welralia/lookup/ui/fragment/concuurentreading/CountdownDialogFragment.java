/*
 * Shows how long remains until a given end time and lets the user end or pause the current reading
 * session. A nested LiveData, created once in onCreate from the end time in the arguments,
 * recomputes the seconds left from the system clock once a second while the view observes it, and
 * each value is formatted into the text view. When it reaches zero the fragment opens
 * TerminatingDialogFragment and dismisses itself, while a cancel or the pause button pauses the
 * session.
 */
package de.welralia.lookup.ui.fragment.concuurentreading;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.LiveData;

import de.welralia.lookup.App;
import de.welralia.lookup.R;

public class CountdownDialogFragment extends DialogFragment {

    private static final String ARG_COUNTDOWN_END_TIME = "ARG_COUNTDOWN_END_TIME";
    private static final String ARG_COUNTDOWN_TEXT = "ARG_COUNTDOWN_TEXT";
    private static final String TAG = "CountdownDialogFragment";

    private CountdownTimer countdown;
    private TextView timeText;

    /**
     * endTime is in epoch milliseconds, as it is compared with System.currentTimeMillis(), and
     * textResId is a format string for minutes and seconds.
     */
    public static void showCountdown(long endTime, int textResId, FragmentManager fragmentManager) {

        Bundle args = new Bundle();
        args.putLong(ARG_COUNTDOWN_END_TIME, endTime);
        args.putInt(ARG_COUNTDOWN_TEXT, textResId);

        CountdownDialogFragment fragment = new CountdownDialogFragment();
        fragment.setArguments(args);
        fragment.show(fragmentManager, TAG);
    }

    private void terminateSession() {
        App.getReadingManager().terminateReading();
    }

    private void pauseSession() {
        App.getReadingManager().pauseReading();
    }

    /**
     * Example: 125 seconds gives 2 minutes and 5 seconds; textResId must be a format string taking
     * both values.
     */
    private void updateTimeText(int textResId, long remainingSeconds) {

        long minutes = remainingSeconds / 60;
        long seconds = remainingSeconds % 60;

        String infoText = getString(textResId, minutes, seconds);
        timeText.setText(infoText);
    }

    private void onCountdownTick(int textResId, Long timeLeft) {

        updateTimeText(textResId, timeLeft);

        // Zero also arrives when the end time had already passed before the dialog was shown.
        if (timeLeft <= 0) {

            showTerminatedDialog();
        }
    }

    private void showTerminatedDialog() {

        // Shown through the activity's fragment manager so the message stays after this dialog
        // dismisses itself.
        TerminatingDialogFragment.showTerminatingMessage(
            getString(R.string.dialog_title_info),
            getString(R.string.concurrent_reading_terminated_message),
            requireActivity().getSupportFragmentManager());

        dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(STYLE_NO_TITLE, R.style.CountdownDialogTheme);

        long endTime = requireArguments().getLong(ARG_COUNTDOWN_END_TIME);

        // Created with the fragment rather than the view, so the same timer is observed again
        // after the view is recreated.
        countdown = new CountdownTimer(endTime);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.dialog_countdown, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        timeText = view.findViewById(R.id.countdownTextView);
        view.findViewById(R.id.terminationButton).setOnClickListener(this::onTerminateClick);
        view.findViewById(R.id.rejectReadingButton).setOnClickListener(this::onPauseClick);

        int timeTextResourceId = requireArguments().getInt(ARG_COUNTDOWN_TEXT);

        // The timer ticks only while this observer is active, that is while the view lifecycle is
        // at least started.
        countdown.observe(getViewLifecycleOwner(), timeLeft -> onCountdownTick(timeTextResourceId, timeLeft));
    }

    private void onTerminateClick(View view) {
        terminateSession();
    }

    private void onPauseClick(View view) {

        // Unlike the terminate button, pausing is followed by dismiss().
        pauseSession();

        dismiss();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        // A back press or an outside touch pauses the session just like the pause button.
        pauseSession();
    }

    /**
     * Emits the seconds left until the end time, updated once a second while observed.
     */
    private static class CountdownTimer extends LiveData<Long> {

        private final long endTimeMillis;
        /**
         * setValue has to run on the main thread, so ticks are posted to the main looper.
         */
        private final Handler handler = new Handler(Looper.getMainLooper());

        private final Runnable tickRunnable = new Runnable() {
            @Override
            public void run() {

                if (updateRemainingSeconds() > 0) {

                    // Each tick reads the clock again, so any delay in the handler does not add up
                    // in the shown time.
                    handler.postDelayed(this, 1000);
                }
            }
        };

        private long updateRemainingSeconds() {

            long remaining = remainingSeconds();

            setValue(remaining);

            return remaining;
        }

        private long remainingSeconds() {
            // Integer division truncates: with 2,500 ms left this gives 2; an end time already
            // passed gives 0.
            return Math.max(0, (endTimeMillis - System.currentTimeMillis()) / 1000);
        }

        public CountdownTimer(long endTimeMillis) {

            this.endTimeMillis = endTimeMillis;

            // An initial value lets an observer see the remaining time at once, before the first
            // tick.
            setValue(remainingSeconds());
        }

        @Override
        protected void onActive() {
            handler.post(tickRunnable);
        }

        @Override
        protected void onInactive() {
            // Drops the pending tick, so nothing runs once no observer is active.
            handler.removeCallbacks(tickRunnable);
        }
    }
}
