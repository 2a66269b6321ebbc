package unnamed;

import android.app.Activity;
import android.net.Uri;

import de.welralia.lookup.R;

public class LinkHelper {

    public static void showMedialibWarning(String href, final Activity activity) {
        if (isMedialibUrl(href)) {
            new AlertBuilder(activity)
                    .setTitle(R.string.title_warn_medialib_document)
                    .setMessage(R.string.warn_medialib_document)
                    .setPositiveButton(R.string.text_button_ok, R.drawable.ic_dialog_ok, null)
                    .create()
                    .show();
        }
    }

    public static boolean isMedialibUrl(String href) {
        // Links without a host, such as relative paths, parse to a null host and count as not
        // matching.
        String host = Uri.parse(href).getHost();
        return host != null && host.equals("www.medialib.lp");
    }
}
