package unnamed;

import android.graphics.Bitmap;
import android.view.View;

/**
 * Progress of one image load (ImageHelper.displayImage); called on the main thread.
 */
public interface ImageLoadCallback {

    /**
     * This is called first for every request, even a null url, which then gets onLoadFailed.
     */
    void onLoadStarted(String url, View view);

    void onLoadComplete(String url, View view, Bitmap bitmap);

    /**
     * The url is null when no image was asked for.
     */
    void onLoadFailed(String url, View view, ImageLoadFailure cause);

    /** The view was given another image before this one was ready. */
    void onLoadCancelled(String url, View view);
}
