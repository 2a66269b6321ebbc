package unnamed;

import android.widget.ImageView;

/**
 * Shows one image in a view and reports the progress to a callback (see ImageLoader).
 */
public final class ImageHelper {

    private ImageHelper() {
    }

    public static void displayImage(String uri, ImageView view, ImageLoadCallback callback) {
        // This goes through the shared loader, so its cache and per-view tracking apply.
        ImageLoader.getInstance().display(uri, view, callback);
    }
}
