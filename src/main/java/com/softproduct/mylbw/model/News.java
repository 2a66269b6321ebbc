package com.softproduct.mylbw.model;

import java.io.File;

/**
 * A news item of the feed; its unpacked HTML package lies in {@link #getDataDir()}.
 */
public class News {
    private long id;
    private String title;
    /**
     * Null on a new object until the package directory is set.
     */
    private File dataDir;
    private boolean viewed;
    /**
     * Boxed, so it can be null, unlike id. Unboxing a null value throws NullPointerException, so
     * callers must check it first.
     */
    private Long filterVersion;
    private String filterCategory;

    public News() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public File getDataDir() {
        return dataDir;
    }

    public void setDataDir(File dataDir) {
        this.dataDir = dataDir;
    }

    public boolean isViewed() {
        return viewed;
    }

    public void setViewed(boolean viewed) {
        this.viewed = viewed;
    }

    public Long getFilterVersion() {
        return filterVersion;
    }

    public void setFilterVersion(Long filterVersion) {
        this.filterVersion = filterVersion;
    }

    public String getFilterCategory() {
        return filterCategory;
    }

    public void setFilterCategory(String filterCategory) {
        this.filterCategory = filterCategory;
    }
}
