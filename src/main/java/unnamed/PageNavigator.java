package unnamed;

/**
 * A screen that can move to a page of the version it shows.
 */
public interface PageNavigator {

    /** page: the document page, 0-based. */
    void goToPage(int page);
}
