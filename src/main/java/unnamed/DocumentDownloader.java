package unnamed;

import android.app.Activity;

import androidx.fragment.app.FragmentManager;

import com.softproduct.mylbw.model.SearchQuery;

import de.welralia.lookup.ui.activity.ReaderActivity;
import de.welralia.lookup.ui.fragment.search.SearchFragment;

/**
 * The library screen's search context: no version is open, so it searches the downloaded
 * documents or the library and opens a chosen result in the reader.
 */
public class DocumentDownloader extends DownloadContextProvider {

    private final AppComponent searchService;
    private final Activity activity;
    /**
     * LIBRARY until the first search call; then the target of the last one, even if its query was
     * empty.
     */
    private SearchQuery.Target searchTarget = SearchQuery.Target.LIBRARY;

    public DocumentDownloader(AppComponent searchService, Activity activity) {
        this.searchService = searchService;
        this.activity = activity;
    }

    @Override
    public void startSearch(FragmentManager fragmentManager, boolean animate, String queryString) {
        // Any current search is closed before the search screen shows.
        close();
        SearchFragment.show(fragmentManager, false, queryString);
    }

    @Override
    public void selectResult(SearchResult result, boolean runNavigationListener) {
        // A null result is ignored.
        if (result != null) {
            ReaderActivity.startWithSearchResult(result, activity);
        }
    }

    @Override
    public SearchQuery.Target getSearchTarget() {
        return searchTarget;
    }

    @Override
    public AppComponent getSearchService() {
        return searchService;
    }

    @Override
    public VersionActivity getVersionHost() {
        // No version is open in this context.
        return null;
    }

    @Override
    public void search(String queryString, SearchQuery.SearchType searchType, SearchQuery.Target target) {
        searchTarget = target;
        // A null or empty query only records the target; no search runs.
        if (queryString != null && !queryString.isEmpty()) {
            SearchQuery query = new SearchQuery();
            query.setQueryString(queryString);
            query.setSearchType(searchType);
            query.setTarget(target);
            executeSearch(query);
        }
    }
}
