package unnamed;

import com.softproduct.mylbw.model.Version;

/**
 * A screen that shows one version and knows which of its pages the reader may open.
 */
public interface VersionProvider {

    Version getVersion();

    /** page: the document page, 0-based. Owners may open every page, trial readers the trial pages. */
    boolean isPageAvailable(int page);
}
