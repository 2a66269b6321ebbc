package de.welralia.lookup.ui.fragment.pageshare;

import android.graphics.Bitmap;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.radaee.pdf.Page;

import de.welralia.lookup.App;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.ApiException;

/**
 * The share offer of one page: the link and text from the server (ApiClient.getPageShare) and a
 * preview image of the page, rendered from its downloaded file into the cache. Without the page
 * file there is no preview. A server error ends in a state that carries it.
 */
public class PageShareViewModel extends ViewModel {

    /**
     * Preview width in pixels; the height follows the page's ratio. A 595 × 842 page gives 600 ×
     * 849.
     */
    private static final int PREVIEW_WIDTH = 600;

    /** What the server gives for the page. */
    public static class PageInfo {
        public String shareText;
        public String url;
    }

    public static class PageShareState {
        public final ApiException error;
        public final boolean contentVisible;
        /** A file path, or null without a preview. */
        public final String previewUrl;
        private final boolean loaded;

        PageShareState(ApiException error, boolean contentVisible, String previewUrl, boolean loaded) {
            this.error = error;
            this.contentVisible = contentVisible;
            this.previewUrl = previewUrl;
            this.loaded = loaded;
        }

        /** False while loading. */
        public boolean isLoaded() {
            return loaded;
        }
    }

    private final long versionId;
    private final int pageIndex;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final MutableLiveData<PageShareState> state = new MutableLiveData<>();
    /**
     * Filled on the worker thread before the loaded state is posted, so read it once isLoaded is
     * true.
     */
    private final PageInfo pageInfo = new PageInfo();

    /** pageIndex: the document page, 0-based. */
    public PageShareViewModel(long versionId, int pageIndex) {
        this.versionId = versionId;
        this.pageIndex = pageIndex;
        reload();
    }

    public PageInfo getPageInfo() {
        return pageInfo;
    }

    public LiveData<PageShareState> getState() {
        return state;
    }

    /**
     * Each call queues another load. On the single thread, loads run in the order called.
     */
    public void reload() {
        // Loading state first, so the content stays hidden while the call runs.
        state.setValue(new PageShareState(null, false, null, false));
        executor.execute(() -> {
            try {
                JSONObject answer = App.getApiClient().getPageShare(versionId, pageIndex);
                // isNull is also true for a missing key, so a missing or null value becomes "".
                String text = answer.isNull("text") ? "" : answer.optString("text");
                String url = answer.isNull("url") ? "" : answer.optString("url");
                pageInfo.url = url;
                // Text T and link U give "T\nU". Empty text gives U alone.
                pageInfo.shareText = text.isEmpty() ? url : text + "\n" + url;
                // The preview is rendered on the same thread before posting. A null preview still
                // shows the content.
                state.postValue(new PageShareState(null, true, renderPreview(), true));
            } catch (ApiException e) {
                // An error keeps the content hidden but counts as loaded.
                state.postValue(new PageShareState(e, false, null, true));
            }
        });
    }

    private String renderPreview() {
        File pageFile = App.getTaskStore().getPageFile(versionId, pageIndex);
        // Until the page is downloaded there is no preview.
        if (!pageFile.exists()) {
            return null;
        }
        File dir = new File(App.getContext().getCacheDir(), "page_share");
        // One file per version and page, for example 42_3.png. Rendering again overwrites it.
        File preview = new File(dir, versionId + "_" + pageIndex + ".png");
        try {
            Page page = Page.open(pageFile);
            int height = Math.round(PREVIEW_WIDTH * page.getHeight() / page.getWidth());
            Bitmap bitmap = page.render(PREVIEW_WIDTH, height);
            dir.mkdirs();
            try (OutputStream out = new FileOutputStream(preview)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            bitmap.recycle();
            return preview.getPath();
        } catch (IOException e) {
            // A failed write only means no preview, not an error state.
            return null;
        }
    }

    @Override
    protected void onCleared() {
        // shutdownNow interrupts a running load and drops any queued reloads.
        executor.shutdownNow();
    }
}
