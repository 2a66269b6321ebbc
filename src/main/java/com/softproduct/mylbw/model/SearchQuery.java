package com.softproduct.mylbw.model;

/**
 * A search: the query text, how it is matched and where it looks.
 */
public class SearchQuery {
    private String queryString;
    /**
     * Neither searchType nor target has a default; both are null until set.
     */
    private SearchType searchType;
    private Target target;
    /**
     * Boxed Longs, so single entries can be null, and the array itself is null on a new object.
     */
    private Long[] versionIds;

    public SearchQuery() {
    }

    public String getQueryString() {
        return queryString;
    }

    public void setQueryString(String queryString) {
        this.queryString = queryString;
    }

    public SearchType getSearchType() {
        return searchType;
    }

    public void setSearchType(SearchType searchType) {
        this.searchType = searchType;
    }

    public Target getTarget() {
        return target;
    }

    public void setTarget(Target target) {
        this.target = target;
    }

    public Long[] getVersionIds() {
        return versionIds;
    }

    public void setVersionIds(Long[] versionIds) {
        this.versionIds = versionIds;
    }

    public enum SearchType {
        EXPRESSION,
        SUBSTRING
    }

    public enum Target {
        VERSION,
        DESKTOP,
        LIBRARY
    }
}
