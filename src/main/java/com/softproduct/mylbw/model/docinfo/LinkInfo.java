package com.softproduct.mylbw.model.docinfo;

/**
 * A link on a page, with its box in page coordinates. A null url is a link within the document to
 * page {@link #getDst()}; a url "media:&lt;id&gt;" is a media link; any other url is external.
 */
public class LinkInfo {
    private String url;
    /**
     * Used only when url is null, i.e. for a link within the document.
     */
    private int dst;
    private float left;
    private float top;
    private float right;
    private float bottom;

    public LinkInfo() {
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getDst() {
        return dst;
    }

    public void setDst(int dst) {
        this.dst = dst;
    }

    public float getLeft() {
        return left;
    }

    public void setLeft(float left) {
        this.left = left;
    }

    public float getTop() {
        return top;
    }

    public void setTop(float top) {
        this.top = top;
    }

    public float getRight() {
        return right;
    }

    public void setRight(float right) {
        this.right = right;
    }

    public float getBottom() {
        return bottom;
    }

    public void setBottom(float bottom) {
        this.bottom = bottom;
    }

    private static final String MEDIA_PREFIX = "media:";

    /**
     * The link itself must not be null. The prefix match is case-sensitive, so "MEDIA:5" is not a
     * media link.
     */
    public static boolean isMediaUrl(LinkInfo link) {
        return link.getUrl() != null && link.getUrl().startsWith(MEDIA_PREFIX);
    }

    /** The media id of a media link; throws IllegalArgumentException for any other link. */
    public static long requireMediaId(LinkInfo link) {
        // Checked before parsing, so a null or external url throws IllegalArgumentException rather
        // than failing in substring.
        if (!isMediaUrl(link)) {
            throw new IllegalArgumentException("Not a media link: " + link.getUrl());
        }
        // For example, "media:42" gives 42. "media:" or "media:abc" makes parseLong throw
        // NumberFormatException.
        return Long.parseLong(link.getUrl().substring(MEDIA_PREFIX.length()));
    }
}
