package unnamed;

import com.softproduct.mylbw.model.VersionInfo;
import com.softproduct.mylbw.model.docinfo.JsonTOCElement;

/**
 * Makes a version's info safe to read: the table of contents and every element's children are
 * arrays, never null.
 */
public final class VersionInfoHelper {

    private VersionInfoHelper() {
    }

    /** A null info stays null. */
    public static void prepare(VersionInfo info) {
        if (info == null) {
            return;
        }
        if (info.getTocElements() == null) {
            info.setTocElements(new JsonTOCElement[0]);
        }
        prepare(info.getTocElements());
    }

    private static void prepare(JsonTOCElement[] elements) {
        for (JsonTOCElement element : elements) {
            if (element.getChildren() == null) {
                element.setChildren(new JsonTOCElement[0]);
            }
            prepare(element.getChildren());
        }
    }
}
