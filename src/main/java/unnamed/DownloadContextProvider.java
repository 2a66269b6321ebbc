package unnamed;

import androidx.fragment.app.FragmentManager;

import com.softproduct.mylbw.model.SearchQuery;
import com.softproduct.mylbw.model.Version;

import java.util.Collections;
import java.util.List;

/**
 * The search context of a screen (PDFFragment.SearchContextHost.getSearchContext()): opens the
 * search dialog, runs queries on the search service and hands out the current task's results.
 */
public abstract class DownloadContextProvider {

    /**
     * The version open on the screen and its page (0-based).
     */
    public static class OpenDocument {
        private final Version version;
        private final int pageIndex;

        public OpenDocument(Version version, int pageIndex) {
            this.version = version;
            this.pageIndex = pageIndex;
        }

        public Version getVersion() {
            return version;
        }

        public int getPageIndex() {
            return pageIndex;
        }
    }

    public abstract void startSearch(FragmentManager fragmentManager, boolean animate, String queryString);

    public abstract void selectResult(SearchResult result, boolean runNavigationListener);

    public abstract SearchQuery.Target getSearchTarget();

    public abstract AppComponent getSearchService();

    /** The screen showing a version, or null. */
    public abstract VersionActivity getVersionHost();

    public abstract void search(String queryString, SearchQuery.SearchType searchType, SearchQuery.Target target);

    /**
     * Does nothing here; subclasses with something to release override it.
     */
    public void close() {
    }

    public void executeSearch(SearchQuery query) {
        getSearchService().execute(query);
    }

    public void resetSearch() {
        getSearchService().reset();
    }

    /**
     * Null when the search service has no current task.
     */
    public SearchQuery getQuery() {
        SearchTask task = getSearchService().getCurrentTask();
        return task != null ? task.getQuery() : null;
    }

    /** The current task's results, or null when there is no task. */
    public List<SearchResult> getSearchResults() {
        SearchTask task = getSearchService().getCurrentTask();
        return task != null ? task.getResults() : null;
    }

    /**
     * Never null, unlike getSearchResults: with no task it gives Collections.emptyList(), which is
     * immutable, so callers must not add to it.
     */
    public List<SearchResult> getResults() {
        List<SearchResult> results = getSearchResults();
        return results != null ? results : Collections.emptyList();
    }

    /**
     * Null when no screen shows a version or that screen's version is null. Otherwise it pairs the
     * version with the host's current page.
     */
    public OpenDocument getOpenDocument() {
        VersionActivity host = getVersionHost();
        if (host == null || host.getVersion() == null) {
            return null;
        }
        return new OpenDocument(host.getVersion(), host.getCurrentPageIndex());
    }
}
