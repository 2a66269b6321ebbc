package unnamed;

/**
 * What an open request aims at: a version (of a product/document) and optionally a page
 * (1-based). A key without a page is unrestricted: it asks for the version as a whole.
 */
public final class ItemKey {

    /**
     * Marks an id that is not set. forVersion() keys have no product id.
     */
    private static final long NONE = -1;

    private final long productId;
    private final long versionId;
    private final int page;

    private ItemKey(long productId, long versionId, int page) {
        this.productId = productId;
        this.versionId = versionId;
        this.page = page;
    }

    public static ItemKey forVersion(long versionId) {
        // Page 0 names no page, so the key is unrestricted.
        return new ItemKey(NONE, versionId, 0);
    }

    public static ItemKey of(long productId, long versionId) {
        return new ItemKey(productId, versionId, 0);
    }

    public long getProductId() {
        return productId;
    }

    public boolean hasVersionId() {
        return versionId != NONE;
    }

    public long getVersionId() {
        return versionId;
    }

    /** True when no page is named. */
    public boolean isUnrestricted() {
        // Any page below 1 counts as no page.
        return page <= 0;
    }

    /** The 1-based page, 0 when none is named. */
    public int getPage() {
        return page;
    }
}
