package unnamed;

import android.app.Activity;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import de.welralia.lookup.R;

import java.util.ArrayList;

/**
 * The reader's way back: a history of the places left by a jump (version and 1-based page) and a
 * back button over the page that returns to the last of them.
 */
public class PagePositionTracker {

    public interface Listener {
        /** page: 1-based. */
        void onPositionSelected(long versionId, int page);
    }

    private static final String STATE_VERSIONS = "STATE_POSITION_VERSIONS";
    private static final String STATE_PAGES = "STATE_POSITION_PAGES";

    private final Activity activity;
    private final ArrayList<long[]> positions = new ArrayList<>();
    private TextView backButton;
    private Listener listener;
    private boolean available = true;
    private boolean started;

    public PagePositionTracker(Activity activity) {
        this.activity = activity;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** False hides the back button (e.g. while drawing). */
    public void setAvailable(boolean available) {
        this.available = available;
        updateButton();
    }

    /** page: 1-based. */
    public void pushPosition(long versionId, int page) {
        positions.add(new long[]{versionId, page});
        updateButton();
    }

    public void start() {
        started = true;
        updateButton();
    }

    public void stop() {
        started = false;
        updateButton();
    }

    public void saveState(Bundle outState) {
        long[] versions = new long[positions.size()];
        int[] pages = new int[positions.size()];
        for (int i = 0; i < positions.size(); i++) {
            versions[i] = positions.get(i)[0];
            pages[i] = (int) positions.get(i)[1];
        }
        outState.putLongArray(STATE_VERSIONS, versions);
        outState.putIntArray(STATE_PAGES, pages);
    }

    public void restoreState(Bundle savedInstanceState) {
        long[] versions = savedInstanceState.getLongArray(STATE_VERSIONS);
        int[] pages = savedInstanceState.getIntArray(STATE_PAGES);
        positions.clear();
        if (versions != null && pages != null) {
            for (int i = 0; i < versions.length && i < pages.length; i++) {
                positions.add(new long[]{versions[i], pages[i]});
            }
        }
        updateButton();
    }

    private void onBackClicked(View view) {
        if (positions.isEmpty()) {
            return;
        }
        long[] position = positions.remove(positions.size() - 1);
        updateButton();
        if (listener != null) {
            listener.onPositionSelected(position[0], (int) position[1]);
        }
    }

    private void updateButton() {
        boolean visible = started && available && !positions.isEmpty();
        if (backButton == null) {
            if (!visible) {
                return;
            }
            createButton();
        }
        if (visible) {
            long[] last = positions.get(positions.size() - 1);
            backButton.setText(activity.getString(R.string.label_back) + " " + last[1]);
        }
        backButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /** Over the pages: beside the pager when the screen has one, else over the whole content. */
    private void createButton() {
        View pager = activity.findViewById(R.id.pager);
        ViewGroup parent = pager != null && pager.getParent() instanceof FrameLayout
                ? (ViewGroup) pager.getParent() : activity.findViewById(android.R.id.content);
        int padding = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                activity.getResources().getDisplayMetrics()));
        backButton = new TextView(activity);
        backButton.setPadding(padding, padding, padding, padding);
        backButton.setBackgroundColor(0xCCFFFFFF);
        backButton.setOnClickListener(this::onBackClicked);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.START);
        params.setMargins(padding, padding, padding, padding);
        parent.addView(backButton, params);
    }
}
