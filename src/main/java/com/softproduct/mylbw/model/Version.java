package com.softproduct.mylbw.model;

import org.json.JSONObject;

/**
 * One version (edition) of a document, with this installation's right to it and its local state.
 * Server fields come from the library sync ({@link #fromJson}); the local state (desk, download, last page,
 * cover file) is set by the store.
 */
public class Version {
    private long versionId;
    private long documentId;
    private String edition;
    private String editionShort;
    private String titleshort;
    private String subtitle;
    private String isbn;
    private String authors;
    private String publisherName;
    private String description;
    /**
     * An int code from the server; 0 when the key is missing.
     */
    private int documentType;
    private long size;
    private long trialSize;
    private int pageCount;
    private int trialPageCount;
    private boolean shop;
    private boolean printShop;
    private boolean owner;
    private boolean trialReading;
    private boolean onDesk;
    /**
     * downloading and downloaded are independent flags; nothing here keeps them from both being
     * true.
     */
    private boolean downloading;
    private boolean downloaded;
    /**
     * Set by the store and not checked against pageCount or trialPageCount.
     */
    private int pagesDownloaded;
    /**
     * Defaults to 1, not 0. fromJson never sets it, so this default holds until the store sets the
     * stored value.
     */
    private int lastSeenPage = 1;
    private String coverPath;

    public Version() {
    }

    public long getVersionId() {
        return versionId;
    }

    public void setVersionId(long versionId) {
        this.versionId = versionId;
    }

    public long getDocumentId() {
        return documentId;
    }

    public void setDocumentId(long documentId) {
        this.documentId = documentId;
    }

    public String getEdition() {
        return edition;
    }

    public void setEdition(String edition) {
        this.edition = edition;
    }

    public String getEditionShort() {
        return editionShort;
    }

    public void setEditionShort(String editionShort) {
        this.editionShort = editionShort;
    }

    public String getTitleshort() {
        return titleshort;
    }

    public void setTitleshort(String titleshort) {
        this.titleshort = titleshort;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getIsbn() {
        return isbn;
    }

    public void setIsbn(String isbn) {
        this.isbn = isbn;
    }

    public String getAuthors() {
        return authors;
    }

    public void setAuthors(String authors) {
        this.authors = authors;
    }

    public String getPublisherName() {
        return publisherName;
    }

    public void setPublisherName(String publisherName) {
        this.publisherName = publisherName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getDocumentType() {
        return documentType;
    }

    public void setDocumentType(int documentType) {
        this.documentType = documentType;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getTrialSize() {
        return trialSize;
    }

    public void setTrialSize(long trialSize) {
        this.trialSize = trialSize;
    }

    public int getPageCount() {
        return pageCount;
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }

    public int getTrialPageCount() {
        return trialPageCount;
    }

    public void setTrialPageCount(int trialPageCount) {
        this.trialPageCount = trialPageCount;
    }

    public boolean isShop() {
        return shop;
    }

    public void setShop(boolean shop) {
        this.shop = shop;
    }

    public boolean isPrintShop() {
        return printShop;
    }

    public void setPrintShop(boolean printShop) {
        this.printShop = printShop;
    }

    public boolean isOwner() {
        return owner;
    }

    public void setOwner(boolean owner) {
        this.owner = owner;
    }

    public boolean isTrialReading() {
        return trialReading;
    }

    public void setTrialReading(boolean trialReading) {
        this.trialReading = trialReading;
    }

    public boolean isOnDesk() {
        return onDesk;
    }

    public void setOnDesk(boolean onDesk) {
        this.onDesk = onDesk;
    }

    public boolean isDownloading() {
        return downloading;
    }

    public void setDownloading(boolean downloading) {
        this.downloading = downloading;
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }

    public int getPagesDownloaded() {
        return pagesDownloaded;
    }

    public void setPagesDownloaded(int pagesDownloaded) {
        this.pagesDownloaded = pagesDownloaded;
    }

    public int getLastSeenPage() {
        return lastSeenPage;
    }

    public void setLastSeenPage(int lastSeenPage) {
        this.lastSeenPage = lastSeenPage;
    }

    public String getCoverPath() {
        return coverPath;
    }

    public void setCoverPath(String coverPath) {
        this.coverPath = coverPath;
    }

    /** The size of what this installation may download: the whole version for an owner, else the trial pages. */
    public long getActualSize() {
        // Picks one of the two fields and never adds them. For example, with owner false, size
        // 5000000 and trialSize 400000 it gives 400000. A missing "trialSize" gives 0.
        return owner ? size : trialSize;
    }

    /** Fills the server fields from a VersionJson object of the library sync. */
    public static Version fromJson(JSONObject json) {
        // Only server fields are read. onDesk, downloading, downloaded, pagesDownloaded,
        // lastSeenPage and coverPath keep their defaults, so the caller must merge them with the
        // stored state.
        Version version = new Version();
        // optLong gives 0 for a missing key, so 0 is not a valid id here.
        version.setVersionId(json.optLong("versionId"));
        version.setDocumentId(json.optLong("documentId"));
        version.setEdition(str(json, "edition"));
        version.setEditionShort(str(json, "editionShort"));
        version.setTitleshort(str(json, "titleshort"));
        version.setSubtitle(str(json, "subtitle"));
        version.setIsbn(str(json, "isbn"));
        version.setAuthors(str(json, "authors"));
        version.setPublisherName(str(json, "publisherName"));
        version.setDescription(str(json, "description"));
        version.setDocumentType(json.optInt("documentType"));
        version.setSize(json.optLong("size"));
        version.setTrialSize(json.optLong("trialSize"));
        version.setPageCount(json.optInt("pageCount"));
        version.setTrialPageCount(json.optInt("trialPageCount"));
        version.setShop(json.optBoolean("shop"));
        version.setPrintShop(json.optBoolean("printShop"));
        // This decides whether getActualSize returns size or trialSize; a missing key gives false,
        // and so the trial size.
        version.setOwner(json.optBoolean("owner"));
        version.setTrialReading(json.optBoolean("trialReading"));
        return version;
    }

    /** A JSON null or a missing key gives null (optString would give "null" or ""). */
    private static String str(JSONObject json, String name) {
        return json.isNull(name) ? null : json.optString(name);
    }
}
