package unnamed;

import com.softproduct.mylbw.model.Version;

/**
 * A screen showing one version (the reader): its version and the page in view (0-based).
 */
public interface VersionActivity {

    Version getVersion();

    int getCurrentPageIndex();
}
