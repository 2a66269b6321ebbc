package unnamed;

import com.softproduct.mylbw.model.SearchQuery;

import java.util.Collections;
import java.util.List;

/**
 * One run of a search query on the search service: its state and the results found so far.
 */
public class SearchTask {

    public enum TaskState {
        CREATED, RUN, SUCCESS, ERROR
    }

    private final SearchQuery query;
    /**
     * volatile, so a value set on another thread is seen without a lock. The three fields are not
     * updated together, so state and results may be read out of step.
     */
    private volatile TaskState state = TaskState.CREATED;
    private volatile List<SearchResult> results = Collections.emptyList();
    private volatile ApiException error;

    SearchTask(SearchQuery query) {
        this.query = query;
    }

    public SearchQuery getQuery() {
        return query;
    }

    public TaskState getState() {
        return state;
    }

    /** The results so far (all of them once SUCCESS); an unchangeable list. */
    public List<SearchResult> getResults() {
        return results;
    }

    /** Why the task ended in ERROR, or null. */
    public ApiException getError() {
        return error;
    }

    void setState(TaskState state) {
        this.state = state;
    }

    void setResults(List<SearchResult> results) {
        // This wraps the list without copying it. Later changes to the passed list still show
        // through this view.
        this.results = Collections.unmodifiableList(results);
    }

    void setError(ApiException error) {
        this.error = error;
    }
}
