package unnamed;

import android.text.TextUtils;

import com.softproduct.mylbw.model.Document;
import com.softproduct.mylbw.model.Version;

/**
 * Cover addresses of documents and versions: the local cover file as a file:// URI.
 */
public final class ReadRightUtil {

    private ReadRightUtil() {
    }

    /** The version's cover, else the document's; null when neither is on the device. */
    public static String getCover(Document document, Version version) {
        if (version != null && !TextUtils.isEmpty(version.getCoverPath())) {
            return "file://" + version.getCoverPath();
        }
        return getCover(document);
    }

    /** The document's cover; null when it is not on the device. */
    public static String getCover(Document document) {
        if (document == null || TextUtils.isEmpty(document.getCoverPath())) {
            return null;
        }
        return "file://" + document.getCoverPath();
    }
}
