package com.softproduct.mylbw.model;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A document (title) of the library; its versions are {@link Version}s.
 * Server fields come from the library sync ({@link #fromJson}); the cover file path is set by the store.
 */
public class Document {
    private long documentId;
    private String title;
    private String titleshort;
    private String authors;
    private String isbn;
    private String description;
    private String sign;
    private String series;
    /**
     * An int code from the server; 0 when the key is missing.
     */
    private int documentType;
    private boolean singleCover;
    private boolean archive;
    private boolean shop;
    private DocumentFormat format;
    /**
     * After fromJson this is never null (possibly empty); on a new Document() it is null.
     */
    private String[] languageCodes;
    private int versionCount;
    /**
     * Never set by fromJson, so a freshly read document has no cover path.
     */
    private String coverPath;

    public Document() {
    }

    public long getDocumentId() {
        return documentId;
    }

    public void setDocumentId(long documentId) {
        this.documentId = documentId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitleshort() {
        return titleshort;
    }

    public void setTitleshort(String titleshort) {
        this.titleshort = titleshort;
    }

    public String getAuthors() {
        return authors;
    }

    public void setAuthors(String authors) {
        this.authors = authors;
    }

    public String getIsbn() {
        return isbn;
    }

    public void setIsbn(String isbn) {
        this.isbn = isbn;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public String getSeries() {
        return series;
    }

    public void setSeries(String series) {
        this.series = series;
    }

    public int getDocumentType() {
        return documentType;
    }

    public void setDocumentType(int documentType) {
        this.documentType = documentType;
    }

    public boolean isSingleCover() {
        return singleCover;
    }

    public void setSingleCover(boolean singleCover) {
        this.singleCover = singleCover;
    }

    public boolean isArchive() {
        return archive;
    }

    public void setArchive(boolean archive) {
        this.archive = archive;
    }

    public boolean isShop() {
        return shop;
    }

    public void setShop(boolean shop) {
        this.shop = shop;
    }

    public DocumentFormat getFormat() {
        return format;
    }

    public void setFormat(DocumentFormat format) {
        this.format = format;
    }

    /**
     * Returns the array itself, not a copy, so changing its entries changes this document.
     */
    public String[] getLanguageCodes() {
        return languageCodes;
    }

    public void setLanguageCodes(String[] languageCodes) {
        this.languageCodes = languageCodes;
    }

    public int getVersionCount() {
        return versionCount;
    }

    public void setVersionCount(int versionCount) {
        this.versionCount = versionCount;
    }

    public String getCoverPath() {
        return coverPath;
    }

    public void setCoverPath(String coverPath) {
        this.coverPath = coverPath;
    }

    /** Fills the server fields from a DocumentJson object of the library sync. */
    public static Document fromJson(JSONObject json) {
        Document document = new Document();
        // optLong gives 0 for a missing or unparsable key, so 0 is not a valid id here.
        document.setDocumentId(json.optLong("documentId"));
        document.setTitle(str(json, "title"));
        document.setTitleshort(str(json, "titleshort"));
        document.setAuthors(str(json, "authors"));
        document.setIsbn(str(json, "isbn"));
        document.setDescription(str(json, "description"));
        document.setSign(str(json, "sign"));
        document.setSeries(str(json, "series"));
        document.setDocumentType(json.optInt("documentType"));
        document.setSingleCover(json.optBoolean("singleCover"));
        document.setArchive(json.optBoolean("archive"));
        document.setShop(json.optBoolean("shop"));
        // valueOf needs the exact constant name: "PDF" works, but "pdf" or an unknown format
        // throws IllegalArgumentException and stops the whole parse.
        String format = str(json, "format");
        document.setFormat(format == null ? null : DocumentFormat.valueOf(format));
        JSONArray codes = json.optJSONArray("languageCodes");
        // A missing or null "languageCodes" gives a length-0 array rather than null.
        String[] languageCodes = new String[codes == null ? 0 : codes.length()];
        for (int i = 0; i < languageCodes.length; i++) {
            languageCodes[i] = codes.optString(i);
        }
        document.setLanguageCodes(languageCodes);
        // This is the server's count, not the number of Version objects loaded.
        document.setVersionCount(json.optInt("versionCount"));
        return document;
    }

    /** A JSON null or a missing key gives null (optString would give "null" or ""). */
    private static String str(JSONObject json, String name) {
        return json.isNull(name) ? null : json.optString(name);
    }

    /**
     * fromJson maps the server string with valueOf, so these names must equal the server's values
     * exactly.
     */
    public enum DocumentFormat {
        EPUB,
        PDF
    }
}
