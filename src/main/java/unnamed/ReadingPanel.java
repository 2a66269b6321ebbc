/*
 * Runs a sliding bottom panel that lists the on-desk versions in a horizontal list and keeps its
 * header in step with how far the panel is open. The constructor wires the views, adapter, scroll
 * listener, clear button and slide listener, then loads the versions and draws the collapsed
 * header. After registerUpdates, store sync callbacks move to the UI thread to reload the list,
 * and a finished sync also collapses the panel. A version picked in the adapter goes to the
 * optional VersionListener, then the panel collapses. hasVersion and the button state read the
 * list that reloadVersions stored last.
 */
package unnamed;

import android.app.Activity;
import android.graphics.drawable.ClipDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.softproduct.mylbw.model.Version;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelSlideListener;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import de.welralia.lookup.App;
import de.welralia.lookup.R;

import java.util.List;

public class ReadingPanel implements PanelSlideListener,
        VersionAdapter.VersionAdapterListener {

    public interface VersionListener {
        void onVersionSelected(Version version);
    }

    private Activity activity;
    private SlidingUpPanelLayout panelLayout;
    private PanelState panelState;
    private RecyclerView recyclerView;
    private VersionAdapter adapter;
    private VersionListener listener;
    private View headerView;
    private View footerView;
    private View actionButton;
    private List<Version> versions;

    /**
     * Each callback posts its work with runOnUiThread because adapter and view updates must run on
     * the UI thread. Only a completed sync collapses the panel as well as reloading it.
     */
    private AccessRightsObserver.AccessRightsState updateListener = new SyncCallback() {

        @Override
        public void onVersionUpdated(long versionId) {
            activity.runOnUiThread(() ->
                    reloadVersions()
            );
        }

        @Override
        public void onVersionRemoved(long versionId) {
            activity.runOnUiThread(() ->
                    ReadingPanel.this.reloadVersions()
            );
        }

        @Override
        public void onSyncCompleted() {
            activity.runOnUiThread(() ->
                    reloadAndCollapse()
            );
        }

        private void reloadAndCollapse() {
            reloadVersions();
            collapsePanel();
        }

    };

    /**
     * The clear button opens a confirmation dialog first, so the store is only wiped from the
     * dialog's positive button.
     */
    private View.OnClickListener clearClickListener = (view) ->
            showConfirmDialog(view);

    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int state) {
            // Any drag or fling resets the expanded version id to -1, and the full refresh redraws
            // every visible item so no card stays expanded while scrolling.
            if (state == RecyclerView.SCROLL_STATE_DRAGGING || state == RecyclerView.SCROLL_STATE_SETTLING) {
                adapter.setExpandedVersionId(-1);
                adapter.notifyDataSetChanged();
            }
        }

    };

    public ReadingPanel(Activity activity) {
        this.activity = activity;
        // The views must be looked up before onPanelSlide and reloadVersions run below, because both use
        // them.
        headerView = activity.findViewById(R.id.bottom_header);
        footerView = activity.findViewById(R.id.bottom_footer);
        panelLayout = activity.findViewById(R.id.sliding_layout);
        adapter = new VersionAdapter(this);
        recyclerView = activity.findViewById(R.id.panel_content);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(scrollListener);
        actionButton = activity.findViewById(R.id.remove_action_button);
        actionButton.setOnClickListener(clearClickListener);
        panelLayout.addPanelSlideListener(this);
        // The list is loaded first so the action button label and enabled state are right before
        // the panel is shown.
        reloadVersions();
        // Offset 0 draws the collapsed header: translation 0 and clip level 10000.
        onPanelSlide(panelLayout, 0.f);
    }

    /**
     * The view argument is ignored; it is there only so the method matches the dialog button
     * callback.
     */
    private static void clearAll(View view) {
        App.getDocumentStore().clearAll();
    }

    private void showConfirmDialog(View view) {
        AlertBuilder builder = new AlertBuilder(activity);
        builder.setTitle(R.string.dialog_title_warning);
        builder.setMessage(R.string.msg_clear_data);
        // Only the positive button clears data; the negative button passes no handler.
        builder.setPositiveButton(R.string.btn_continue, R.drawable.ic_trash, ReadingPanel::clearAll);
        builder.setNegativeButton(R.string.btn_cancel, R.drawable.ic_close, null);
        builder.create().show();
    }

    @Override
    public void onVersionSelected(Version version) {
        if (listener != null) {
            listener.onVersionSelected(version);
        }
        collapsePanel();
    }

    @Override
    public void onPanelSlide(View panel, float slideOffset) {
        // The header moves by half the peek height times the offset, e.g. a 100 px peek at offset
        // 0.5 gives (int)(100 × 0.25) = 25 px.
        int translation = (int) (activity.getResources().getDimensionPixelSize(R.dimen.reading_panel_peek_height) * (slideOffset / 2f));
        headerView.setTranslationY(translation);
        // The header background must be a ClipDrawable, or this cast throws ClassCastException.
        ClipDrawable drawable = (ClipDrawable) headerView.getBackground();
        // The level runs from 10000 when collapsed (offset 0) down to 5000 when fully open (offset
        // 1), so the background clips to half as the panel opens.
        drawable.setLevel((int) ((1f - slideOffset) * 5000) + 5000);
        panelState = panelLayout.getPanelState();
    }

    @Override
    public void onPanelStateChanged(View panel, PanelState previousState, PanelState newState) {
        // Only leaving the collapsed state is handled: the expanded item is reset so the panel
        // opens with no card expanded.
        switch (previousState) {
            case COLLAPSED:
                adapter.setExpandedVersionId(-1);
                adapter.notifyDataSetChanged();
                break;
        }
        panelState = panelLayout.getPanelState();
    }

    @Override
    public void onCollapseRequested() {
        collapsePanel();
    }

    public void registerUpdates() {
        App.getDocumentStore().addSyncCallback(updateListener);
    }

    public void collapsePanel() {
        panelLayout.setPanelState(PanelState.COLLAPSED);
    }

    /**
     * Linear scan over the list stored by the last reloadVersions call; the constructor fills that
     * list, so it is set before any caller can reach this.
     */
    public boolean hasVersion(long versionId) {
        for (Version version : versions) {
            if (version.getVersionId() == versionId) {
                return true;
            }
        }
        return false;
    }

    /**
     * A non-null bundle is required. This restores only the expanded header visuals through onPanelSlide and
     * does not set the panel state.
     */
    public void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState.getBoolean("STATE_SLIDING_UP_PANEL_EXPANDED")) {
            onPanelSlide(panelLayout, 1.f);
        }
    }

    public void saveState(Bundle outState) {
        // Only whether the panel is expanded is saved, under the key restoreState reads.
        outState.putBoolean("STATE_SLIDING_UP_PANEL_EXPANDED", panelLayout.getPanelState() == PanelState.EXPANDED);
    }

    public void setPanelLongClickable(boolean enabled) {
        recyclerView.setLongClickable(enabled);
    }

    public void setPanelVisible(boolean visible) {
        // Showing the panel puts it in the collapsed state, not the expanded one; hiding uses
        // HIDDEN.
        panelLayout.setPanelState(visible ? PanelState.COLLAPSED : PanelState.HIDDEN);
    }

    public void setVersionListener(VersionListener versionListener) {
        listener = versionListener;
    }

    public void scrollToVersion(long versionId) {
        // The position comes from the adapter's current list, and the version is then marked as
        // current and every item is redrawn so the mark is shown.
        int scrollPos = adapter.getVersionPosition(versionId);
        recyclerView.scrollToPosition(scrollPos);
        adapter.setCurrentVersionId(versionId);
        adapter.notifyDataSetChanged();
    }

    public void setCheckable(boolean checkable) {
        adapter.setCheckable(checkable);
    }

    public void unregisterUpdates() {
        App.getDocumentStore().removeSyncCallback(updateListener);
    }

    /**
     * Replaces the stored list from the store, so hasVersion and the adapter read the same data.
     */
    public void reloadVersions() {
        versions = App.getDocumentStore().getOnDeskVersions();
        adapter.setVersions(versions);
        adapter.notifyDataSetChanged();
        // The count is written into the label only when the action button is a TextView.
        if (actionButton instanceof TextView) {
            ((TextView) actionButton).setText(activity.getString(R.string.btn_download_count, adapter.getVersionCount()));
        }
        // With no versions the button is dimmed to 0.3 alpha and disabled, so there is nothing to
        // clear.
        if (adapter.getVersionCount() > 0) {
            actionButton.setAlpha(1.f);
            actionButton.setEnabled(true);
        } else {
            actionButton.setAlpha(0.3f);
            actionButton.setEnabled(false);
        }
    }

}
