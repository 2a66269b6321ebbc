package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows images (document and version covers) from local files ("file://" URIs or plain paths)
 * and content URIs in image views. Files are decoded with BitmapFactory on a background thread
 * and kept in a small memory cache; the result is set on the main thread, unless the view was
 * given another image meanwhile. While paused (scrolling) loads wait until resume().
 */
public class ImageLoader {

    private static ImageLoader instance;

    /**
     * A single background thread decodes one image at a time, in request order. The thread is a
     * daemon, so it never keeps the process alive.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "ImageLoader");
        thread.setDaemon(true);
        return thread;
    });
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The cache is bounded by bytes, not entries: 16 * 1024 * 1024 is 16 MiB. A 1000x1000
     * ARGB_8888 bitmap takes 4,000,000 bytes, so about four of them fit.
     */
    private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(16 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };
    /**
     * Loads held while paused. Like paused, this is touched from display() and resume() without a
     * lock.
     */
    private final List<Runnable> waiting = new ArrayList<>();
    /** The image each view is to show (main thread only). */
    private final Map<ImageView, String> requested = new WeakHashMap<>();
    private boolean paused;

    /**
     * Synchronized so that two first callers cannot create two loaders.
     */
    public static synchronized ImageLoader getInstance() {
        if (instance == null) {
            instance = new ImageLoader();
        }
        return instance;
    }

    /** Shows the image of uri in view; a null uri clears the view. */
    public static void load(String uri, ImageView view) {
        getInstance().display(uri, view, null);
    }

    /** Decodes the image of uri into the cache ahead of its display. */
    public static void preload(String uri) {
        if (uri != null) {
            getInstance().executor.execute(() -> {
                try {
                    getInstance().decode(uri, null);
                } catch (IOException e) {
                    // not cached; display() tries again
                }
            });
        }
    }

    /** Loads wait from now on until resume(). */
    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
        // Copies and clears the queue before running it, so it starts empty again. Tasks go to the
        // executor in the order they waited.
        List<Runnable> tasks = new ArrayList<>(waiting);
        waiting.clear();
        for (Runnable task : tasks) {
            task.run();
        }
    }

    void display(String uri, ImageView view, ImageLoadCallback callback) {
        // Recorded first, so a decode still running for this view's earlier uri is reported as
        // cancelled in deliver().
        requested.put(view, uri);
        if (callback != null) {
            callback.onLoadStarted(uri, view);
        }
        if (uri == null) {
            view.setImageDrawable(null);
            if (callback != null) {
                callback.onLoadFailed(null, view, new ImageLoadFailure("no image", null));
            }
            return;
        }
        Bitmap cached = cache.get(uri);
        if (cached != null) {
            view.setImageBitmap(cached);
            if (callback != null) {
                callback.onLoadComplete(uri, view, cached);
            }
            return;
        }
        // Clears the view so a reused view does not show its previous picture while this one
        // loads.
        view.setImageDrawable(null);
        // The application context, because the task can outlive the view's activity.
        final Context context = view.getContext().getApplicationContext();
        // The task only hands the decode to the executor. While paused it sits in waiting, and no
        // decode starts.
        Runnable task = () -> executor.execute(() -> {
            Bitmap bitmap = null;
            Exception error = null;
            try {
                bitmap = decode(uri, context);
            } catch (IOException | RuntimeException e) {
                error = e;
            }
            final Bitmap result = bitmap;
            final Exception failure = error;
            // Back on the main thread, where the view and the requested map may be touched.
            mainHandler.post(() -> deliver(uri, view, result, failure, callback));
        });
        if (paused) {
            waiting.add(task);
        } else {
            task.run();
        }
    }

    private void deliver(String uri, ImageView view, Bitmap bitmap, Exception error, ImageLoadCallback callback) {
        // The view's latest request wins. If it now wants another uri or null, this result is
        // dropped, not shown.
        if (!uri.equals(requested.get(view))) {
            if (callback != null) {
                callback.onLoadCancelled(uri, view);
            }
            return;
        }
        if (bitmap != null) {
            view.setImageBitmap(bitmap);
            if (callback != null) {
                callback.onLoadComplete(uri, view, bitmap);
            }
        } else if (callback != null) {
            callback.onLoadFailed(uri, view, new ImageLoadFailure(
                    error != null ? "decoding failed" : "not an image", error));
        }
    }

    private Bitmap decode(String uri, Context context) throws IOException {
        // Checked again because a preload or an earlier request for the same uri may have filled
        // the cache while this one waited.
        Bitmap cached = cache.get(uri);
        if (cached != null) {
            return cached;
        }
        Uri parsed = Uri.parse(uri);
        Bitmap bitmap;
        // Content URIs are read through the resolver, which needs a context.
        if ("content".equals(parsed.getScheme()) && context != null) {
            try (InputStream in = context.getContentResolver().openInputStream(parsed)) {
                bitmap = BitmapFactory.decodeStream(in);
            }
        } else {
            String path = "file".equals(parsed.getScheme()) ? parsed.getPath() : uri;
            bitmap = BitmapFactory.decodeFile(path);
        }
        // Failures are not cached, so a later request tries again.
        if (bitmap != null) {
            cache.put(uri, bitmap);
        }
        return bitmap;
    }
}
