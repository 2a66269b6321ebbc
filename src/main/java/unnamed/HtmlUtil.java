package unnamed;

import android.text.Html;
import android.text.Spanned;

/**
 * Turns HTML text (string resources with links) into styled text.
 */
public final class HtmlUtil {

    private HtmlUtil() {
    }

    public static Spanned fromHtml(String source, int flags) {
        return Html.fromHtml(source, flags);
    }
}
