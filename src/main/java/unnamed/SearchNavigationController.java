/*
 * Drives step-by-step navigation through search results inside a version view, using an ActionMode
 * bar with previous, next and search buttons and a "position of total" label. selectResult loads
 * the results for the selected result's version, finds its index, notifies the
 * SearchNavigationListener and starts the action mode; updateNavigation then enables the buttons
 * and refreshes the label. navigationShown, actionMode and the result list are shared by the
 * button handlers and the ActionMode callbacks. saveState and restoreState carry this state across
 * activity recreation. Starting a new search closes navigation first and then shows the search
 * fragment.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.softproduct.mylbw.model.SearchQuery;

import de.welralia.lookup.App;
import de.welralia.lookup.R;
import de.welralia.lookup.ui.activity.base.BaseActivity;
import de.welralia.lookup.ui.fragment.search.SearchFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class SearchNavigationController extends DownloadContextProvider implements ActionMode.Callback {

    private BaseActivity activity;

    private ActionMode actionMode;
    private List<SearchResult> searchResults;
    /**
     * currentResultIndex is -1 while nothing is selected; currentHintIndex is reset to 0 on every
     * selection.
     */
    private int currentResultIndex = -1, currentHintIndex;
    /**
     * The version whose results are currently held in searchResults; a different version in
     * selectResult triggers a reload.
     */
    private long currentVersionId;

    private TextView resultsNumberView;
    private View previousView, nextView, searchView;
    /**
     * Kept so the label can be filled when the action mode views are recreated, and so it survives
     * saveState and restoreState.
     */
    private String resultsNumberString;

    private boolean navigationShown = false;

    private SearchNavigationListener navigationListener;
    private SearchQuery.Target searchTarget = SearchQuery.Target.VERSION;

    private View.OnClickListener searchClickListener = this::onSearchClicked;
    private View.OnClickListener nextClickListener = this::onNextClicked;
    private View.OnClickListener previousClickListener = this::onPreviousClicked;

    public SearchNavigationController(BaseActivity activity) {
        searchResults = new ArrayList<>();
        this.activity = activity;
    }

    private void onPreviousClicked(View view) {
        selectResult(previousResult(), true);
    }

    /**
     * navigationShown is assigned before finish() so that the onDestroyActionMode callback sees
     * false and does not call onNavigationFinished or re-enter this method. A new mode starts only
     * when none is active.
     */
    private void setActionModeActive(boolean active) {
        navigationShown = active;
        if (active && actionMode == null) {
            actionMode = activity.startActionMode(this);
        } else if (!active && actionMode != null) {
            actionMode.finish();
        }
        // The listener is notified on every call, even when the shown state does not change.
        if (navigationListener != null) navigationListener.onResultsChanged(navigationShown);
    }

    private void setSearchTarget(SearchQuery.Target target) {
        this.searchTarget = target;
    }

    private void updateResultsNumber() {
        Resources r = activity.getResources();
        // Example: index 2 with 5 results passes 3 and 5 to the format, since the label is
        // 1-based.
        String s = r.getString(R.string.search_result_position, currentResultIndex + 1, searchResults.size());
        resultsNumberString = s;
        if (resultsNumberView != null) resultsNumberView.setText(s);
    }

    /**
     * Clears first so results from a previous version never mix in. A null source leaves the list
     * empty, and getCurrentResult then returns null.
     */
    private void loadResultsForVersion(long versionId) {
        searchResults.clear();
        List<SearchResult> results = getSearchResults();
        if (results == null) {
            return;
        }
        for (SearchResult result : results) {
            if (result.getVersionId() == versionId) {
                searchResults.add(result);
            }
        }
    }

    private void bindViews(View view) {
        resultsNumberView = view.findViewById(R.id.action_mode_bar_results_number_text);
        previousView = view.findViewById(R.id.action_mode_bar_goto_previous);
        nextView = view.findViewById(R.id.action_mode_bar_goto_next);
        searchView = view.findViewById(R.id.action_mode_bar_goto_search);
    }

    private SearchResult nextResult() {
        // At the last index, or with an empty list where size - 1 is -1, this returns null and
        // selectResult ignores the click.
        return ((currentResultIndex < searchResults.size() - 1) ? searchResults.get(currentResultIndex + 1) : null);
    }

    private SearchResult previousResult() {
        return (currentResultIndex > 0 ? searchResults.get(currentResultIndex - 1) : null);
    }

    private boolean hasNextResult() {
        int size = searchResults.size();
        // Example: index -1 with 3 results gives true, because -1 < 2.
        return (currentResultIndex < size - 1);
    }

    // Going back is possible to an earlier result, or to an earlier hint inside the current result
    private boolean hasPreviousResult() {
        // With no result selected (index -1) there is nothing to go back to.
        boolean emptyHintList = currentResultIndex < 0 || searchResults.get(currentResultIndex).getHints().isEmpty();
        // Example: index 1 with no hints gives true; index 0 with hints and hint index 0 gives
        // false.
        return emptyHintList ? currentResultIndex > 0 : currentHintIndex > 0 || currentResultIndex > 0;
    }

    /**
     * Requires bindViews to have run on the inflated action view, because every view referenced
     * here comes from it.
     */
    private void bindActionModeViews() {
        resultsNumberView.setText(resultsNumberString);
        previousView.setOnClickListener(previousClickListener);
        nextView.setOnClickListener(nextClickListener);
        searchView.setOnClickListener(searchClickListener);
    }

    private void onSearchClicked(View view) {
        // A null query opens the search fragment without prefilled text.
        startSearch(activity.getSupportFragmentManager(), true, null);
    }

    private void onNextClicked(View view) {
        selectResult(nextResult(), true);
    }


    public void restoreState(Bundle savedInstanceState) {
        navigationShown = savedInstanceState.getBoolean("STATE_SHOW_NAVIGATION", false);
        resultsNumberString = savedInstanceState.getString("STATE_RESULTS_NUMBER_STRING");
        currentResultIndex = savedInstanceState.getInt("STATE_CURRENT_SEARCH_RESULT_INDEX", -1);
        // If the key is absent, the current field value is kept.
        currentHintIndex = savedInstanceState.getInt("STATE_CURRENT_SEARCH_HINT_INDEX", currentHintIndex);
        currentVersionId = savedInstanceState.getLong("STATE_CURRENT_VERSION_ID");
        ArrayList parcelableArrayList = savedInstanceState.getParcelableArrayList("STATE_CURRENT_SEARCH_RESULTS");
        // A missing list becomes an empty list, so getCurrentResult returns null until a selection
        // reloads results.
        searchResults = parcelableArrayList != null ? ParcelUtils.fromParcelables(parcelableArrayList) : Collections.emptyList();

        // The action mode is restarted before the target is restored, so the listener sees the
        // saved shown state.
        setActionModeActive(navigationShown);
        setSearchTarget((SearchQuery.Target) savedInstanceState.getSerializable("STATE_INITIAL_TARGET"));
    }

    public void saveState(Bundle outState) {
        outState.putBoolean("STATE_SHOW_NAVIGATION", isNavigationShown());
        outState.putString("STATE_RESULTS_NUMBER_STRING", resultsNumberString);
        outState.putInt("STATE_CURRENT_SEARCH_RESULT_INDEX", currentResultIndex);
        outState.putInt("STATE_CURRENT_SEARCH_HINT_INDEX", currentHintIndex);
        outState.putLong("STATE_CURRENT_VERSION_ID", currentVersionId);
        outState.putParcelableArrayList("STATE_CURRENT_SEARCH_RESULTS", (ArrayList) ParcelUtils.toParcelables(searchResults));
        outState.putSerializable("STATE_INITIAL_TARGET", getSearchTarget());
    }

    public void setListener(SearchNavigationListener navigationListener) {
        this.navigationListener = navigationListener;
    }

    /**
     * Returns early when navigation is hidden, because the button views exist only after
     * onCreateActionMode has bound them.
     */
    public void updateNavigation() {
        if (!isNavigationShown()) {
            return;
        }
        boolean hasNext = hasNextResult(), hasPrevious = hasPreviousResult();
        nextView.setEnabled(hasNext);
        previousView.setEnabled(hasPrevious);
        // Disabled buttons are dimmed to 30% opacity.
        nextView.setAlpha(hasNext ? 1.0f : 0.3f);
        previousView.setAlpha(hasPrevious ? 1.0f : 0.3f);
        updateResultsNumber();
    }

    @Override
    public void startSearch(FragmentManager fragmentManager, boolean animate, String queryString) {
        // close() ends the action mode and clears the selection before the fragment appears.
        close();
        SearchFragment.show(fragmentManager, true, queryString);
    }

    @Override
    public void selectResult(SearchResult result, boolean runNavigationListener) {
        if (result == null) {
            return;
        }
        // Reloads when the version changes or when the list is empty, for example after
        // onDestroyActionMode cleared it.
        if (currentVersionId != result.getVersionId() || searchResults.isEmpty()) {
            currentVersionId = result.getVersionId();
            currentResultIndex = -1;
            loadResultsForVersion(currentVersionId);
        }
        // Matches by id. If no loaded result has this id, the index stays at its previous value,
        // or at -1 after a reload.
        for (int i = 0; i < searchResults.size(); i++) {
            SearchResult res = searchResults.get(i);
            if (result.getId() == res.getId()) {
                currentResultIndex = i;
                break;
            }
        }
        currentHintIndex = 0;
        // Without a listener, only the index changes and no action mode starts.
        if (navigationListener != null) {
            navigationListener.onResultSelected(result);
            setActionModeActive(true);
            updateNavigation();
        }
    }

    @Override
    public SearchQuery.Target getSearchTarget() {
        return searchTarget;
    }

    @Override
    public AppComponent getSearchService() {
        return App.getSearchService();
    }

    @Override
    public VersionActivity getVersionHost() {
        // The cast requires the activity given to the constructor to be a VersionActivity.
        return (VersionActivity) this.activity;
    }

    @Override
    public void close() {
        super.close();

        // setActionModeActive(false) clears navigationShown before finish(), so
        // onDestroyActionMode skips onNavigationFinished.
        setActionModeActive(false);
        currentResultIndex = -1;
    }

    @Override
    public void search(String queryString, SearchQuery.SearchType searchType, SearchQuery.Target target) {
        setSearchTarget(target);

        // An empty or null query still updates the target but runs no search.
        if (!TextUtils.isEmpty(queryString)) {
            SearchQuery query = new SearchQuery();
            query.setQueryString(queryString);
            query.setSearchType(searchType);
            query.setTarget(target);
            if (target == SearchQuery.Target.VERSION) {
                VersionActivity versionHost = getVersionHost();
                Objects.requireNonNull(versionHost);
                // Version searches are limited to the id of the version currently shown by the
                // host.
                query.setVersionIds(new Long[]{versionHost.getVersion().getVersionId()});
            }
            executeSearch(query);
        }
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // The custom view handles its own buttons, so no menu items are handled here.
        return false;
    }

    @SuppressLint("InflateParams")
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        final View actionView = activity.getLayoutInflater().inflate(R.layout.action_mode_search, null);
        // The listener keeps running until the view has a non-zero measured width, then removes
        // itself. It pads the layout's end by the screen width minus the action view width; for
        // example, a 1080 px screen and a 900 px view give 180 px of end padding.
        actionView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                int actionWidth = actionView.getMeasuredWidth();
                if (actionWidth != 0) {
                    actionView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }

                int actionMarginEnd = KeyboardUtils.getScreenWidth(activity) - actionWidth;
                final View layout = actionView.findViewById(R.id.actionbar_layout);
                if (layout != null) {
                    layout.setPadding(0, 0, actionMarginEnd, 0);
                }
            }
        });

        mode.setCustomView(actionView);
        bindViews(actionView);
        bindActionModeViews();
        updateNavigation();

        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // When the mode is dismissed from outside, for example by back, navigationShown is still
        // true, so the listener is told and state is reset. When close() ended the mode,
        // navigationShown is already false.
        if (isNavigationShown()) {
            if (navigationListener != null) navigationListener.onNavigationFinished();
            setActionModeActive(false);
        }
        actionMode = null;
        // Clearing forces the next selectResult to reload results for its version.
        searchResults.clear();
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returning false tells the ActionMode that nothing was updated.
        return false;
    }

    public SearchResult getCurrentResult() {
        // Returns null when there are no results or the index is out of range, for example -1
        // after close().
        if (searchResults == null || searchResults.isEmpty() || searchResults.size() - 1 < 0 || currentResultIndex < 0 || currentResultIndex > searchResults.size() - 1) {
            return null;
        }
        return searchResults.get(currentResultIndex);
    }

    public boolean isNavigationShown() {
        return navigationShown;
    }

    public interface SearchNavigationListener {

        void onResultsChanged(boolean shown);

        void onNavigationFinished();

        void onResultSelected(SearchResult result);
    }

}
