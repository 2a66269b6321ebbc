package de.welralia.lookup.ui.fragment.base;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

/**
 * Common base of the app's fragments.
 */
public abstract class BaseFragment extends Fragment {

    /**
     * Runs the task on the UI thread while the fragment is attached; a detached fragment drops it.
     */
    protected void runInUi(Runnable task) {
        FragmentActivity activity = getActivity();
        // Without an activity the task is dropped at once.
        if (activity != null) {
            activity.runOnUiThread(() -> {
                // This is checked again on the UI thread, because the fragment may detach between
                // posting and running.
                if (isAdded()) {
                    task.run();
                }
            });
        }
    }
}
