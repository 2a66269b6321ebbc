package unnamed;

import android.content.Context;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;

import de.welralia.lookup.App;

import java.util.concurrent.TimeUnit;

/**
 * Background work on the WorkManager (App.getWorkManager()). Times in seconds.
 */
public final class WorkScheduler {

    private WorkScheduler() {
    }

    public static void enqueueOneTime(Context context, Class<? extends ListenableWorker> worker) {
        App.getWorkManager().enqueue(new OneTimeWorkRequest.Builder(worker).build());
    }

    /** Runs the worker every interval, in the last flex of each interval (WorkManager: at least 15 and 5 min). */
    public static void enqueuePeriodic(Context context, Class<? extends ListenableWorker> worker, String uniqueName,
                                       long interval, long flex, ExistingPeriodicWorkPolicy policy,
                                       Constraints constraints) {
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(worker, interval, TimeUnit.SECONDS,
                flex, TimeUnit.SECONDS).setConstraints(constraints).build();
        App.getWorkManager().enqueueUniquePeriodicWork(uniqueName, policy, request);
    }

    public static void cancel(Context context, String uniqueName) {
        App.getWorkManager().cancelUniqueWork(uniqueName);
    }
}
