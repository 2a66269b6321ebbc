package de.welralia.lookup.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.radaee.pdf.Page;
import com.softproduct.mylbw.model.Annotation;
import com.softproduct.mylbw.model.AnnotationPlace;
import com.softproduct.mylbw.model.PageData;
import com.softproduct.mylbw.model.Version;
import com.softproduct.mylbw.model.docinfo.LinkInfo;
import com.softproduct.mylbw.model.docinfo.Word;

import de.welralia.lookup.App;
import de.welralia.lookup.ui.activity.ImageOverviewActivity;
import de.welralia.lookup.ui.activity.VideoViewerActivity;
import de.welralia.lookup.ui.view.BookmarkView;
import de.welralia.lookup.ui.view.NavigationBar;
import de.welralia.lookup.ui.view.PdfView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.AnnotationEntry;
import unnamed.AnnotationLayer;
import unnamed.AnnotationObserver;
import unnamed.AnnotationPanelController;
import unnamed.AnnotationRepository;
import unnamed.ApiException;
import unnamed.DefaultPlaybackController;
import unnamed.DownloadContextProvider;
import unnamed.DownloadEvent;
import unnamed.Observable;
import unnamed.SearchNavigationController;
import unnamed.SearchResult;

/**
 * One page of the reader: the page file of the version drawn by the renderer, its words, links and
 * label from the page data the server sends (kept next to the page file), the annotations and
 * drawings over it, the bookmark tab and the bar of drawn items. A page that is not downloaded yet
 * shows a progress until the download brings it. Versions that are not owned take no annotations and
 * no bookmarks.
 */
public class PDFFragment extends Fragment {

    /** A screen whose search dialog searches: the reader's search or the library's. */
    public interface SearchContextHost {
        DownloadContextProvider getSearchContext();
    }

    /** A screen that hands out a search context (the library and the reader). */
    public interface Listener extends SearchContextHost {
        DownloadContextProvider getDownloadContext();

        @Override
        default DownloadContextProvider getSearchContext() {
            // For a Listener the search context is the download context unless overridden.
            return getDownloadContext();
        }
    }

    /** The activity that shows the pages. */
    public interface Host extends Listener {
        void registerFragment(PDFFragment fragment);

        void unregisterFragment(PDFFragment fragment);

        /** The page in view, or null. */
        PDFFragment getCurrentFragment();

        SearchNavigationController getSearchController();

        @Override
        default DownloadContextProvider getDownloadContext() {
            // So for a Host both the search and the download context are the search controller.
            return getSearchController();
        }
    }

    /** What the page tells its activity. */
    public interface Callback {
        /** pageData: null while the page data is not loaded. */
        void onPageShown(PDFFragment fragment, PageData pageData);

        void onPageHidden(PDFFragment fragment);

        /** The page in view has its page data now. */
        void onPageDataChanged(PageData pageData);

        /** A link that the page does not handle itself: a page link, a web link, a media not on the device. */
        void onLinkClicked(LinkInfo link);
    }

    private static final String ARG_VERSION_ID = "ARG_VERSION_ID";
    private static final String ARG_PAGE_INDEX = "ARG_PAGE_INDEX";
    private static final String ACTION_DESELECT_ANNOTATION = "ACTION_DESELECT_ANNOTATION";
    private static final String ACTION_INVALIDATE_PAGE = "ACTION_INVALIDATE_PAGE";

    /** Page files and page data are read one page at a time. */
    private static final ExecutorService loader = Executors.newSingleThreadExecutor();

    /**
     * Load results come back to the main thread through this handler, where the views may be
     * touched.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private long versionId;
    private int pageIndex;
    private Host host;
    private Callback callback;

    private PdfView pdfView;
    private AnnotationLayer drawingLayer;
    private FrameLayout overlay;
    private BookmarkView bookmarkView;
    private NavigationBar navigationBar;
    private View progressView;
    private AnnotationPanelController annotationController;

    private PageData pageData;
    /** Bumped when the view goes, so a late load result is dropped. */
    private int generation;
    /**
     * Keeps the download observer from being added, and the download from being started, a second
     * time while the file is still missing.
     */
    private boolean observingDownload;

    public static PDFFragment newInstance(long versionId, int pageIndex) {
        Bundle args = new Bundle();
        args.putLong(ARG_VERSION_ID, versionId);
        args.putInt(ARG_PAGE_INDEX, pageIndex);
        PDFFragment fragment = new PDFFragment();
        fragment.setArguments(args);
        return fragment;
    }

    // ---------- Lifecycle

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Host and callback are optional; every use checks them for null.
        host = context instanceof Host ? (Host) context : null;
        callback = context instanceof Callback ? (Callback) context : null;
    }

    @Override
    public void onDetach() {
        host = null;
        callback = null;
        super.onDetach();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        versionId = requireArguments().getLong(ARG_VERSION_ID);
        pageIndex = requireArguments().getInt(ARG_PAGE_INDEX);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        Context context = inflater.getContext();
        FrameLayout root = new FrameLayout(context);
        pdfView = new PdfView(context);
        root.addView(pdfView, matchParent());
        drawingLayer = new AnnotationLayer(context, pdfView);
        root.addView(drawingLayer, matchParent());

        overlay = new FrameLayout(context);
        root.addView(overlay, matchParent());
        bookmarkView = new BookmarkView(context, null);
        FrameLayout.LayoutParams bookmarkParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END);
        bookmarkParams.rightMargin = dp(context, 24);
        overlay.addView(bookmarkView, bookmarkParams);
        bookmarkView.setState(BookmarkView.State.CLOSED, false);
        navigationBar = new NavigationBar(context);
        overlay.addView(navigationBar, new FrameLayout.LayoutParams(dp(context, 4),
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.END));

        progressView = new ProgressBar(context);
        root.addView(progressView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        annotationController = new AnnotationPanelController(this);
        if (requireActivity() instanceof AnnotationPanelController.CloseListener) {
            annotationController.setCloseListener((AnnotationPanelController.CloseListener) requireActivity());
        }
        annotationController.restoreState(savedInstanceState);
        pdfView.setAnnotationController(annotationController);
        pdfView.setOnTextSelectionListener(selectionListener);
        pdfView.setOnAnnotationListener(annotationController);
        bookmarkView.setBookmarkViewListener(bookmarkListener);
        navigationBar.setItems(annotationController.getSortedItems());
        AnnotationPanelController.getObserverHub().addListener(observerListener);
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_DESELECT_ANNOTATION);
        filter.addAction(ACTION_INVALIDATE_PAGE);
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(pageReceiver, filter);
        if (host != null) {
            host.registerFragment(this);
        }
        // Last, so the controller and listeners exist before onPageLoaded or a download event
        // needs them.
        loadPage();
    }

    @Override
    public void onResume() {
        super.onResume();
        annotationController.onResume();
        if (callback != null) {
            // pageData may still be null here; onPageDataChanged reports it once loaded.
            callback.onPageShown(this, pageData);
        }
    }

    @Override
    public void onPause() {
        // Another page may already be the shown one; only the shown page reports that it hides.
        if (callback != null && host != null && host.getCurrentFragment() == this) {
            callback.onPageHidden(this);
        }
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if (annotationController != null) {
            annotationController.saveState(outState);
        }
    }

    @Override
    public void onDestroyView() {
        // First, so a load result already posted is dropped when it runs.
        generation++;
        if (host != null) {
            host.unregisterFragment(this);
        }
        // Without this the download observer could call loadPage after the view is gone.
        stopObservingDownload();
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(pageReceiver);
        AnnotationPanelController.getObserverHub().removeListener(observerListener);
        annotationController.release();
        super.onDestroyView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (annotationController != null) {
            // A result can arrive before the view and its controller exist.
            annotationController.handleActivityResult(requestCode, resultCode, data);
        }
    }

    // ---------- What the reader calls

    /** The page is the one in view now. */
    public void onShown() {
        updateSearchHits();
        // Annotations are loaded only over a drawn page; before that onPageLoaded loads them.
        if (pdfView.hasPage()) {
            annotationController.loadAnnotations();
        }
    }

    /** Room at the bottom of the page for the bars over it. */
    public void setBottomInset(int inset) {
        if (pdfView != null) {
            pdfView.setPadding(0, 0, 0, inset);
            // The overlay gets the same inset, so the bookmark tab and the bar stay above the
            // bars.
            overlay.setPadding(0, 0, 0, inset);
        }
    }

    /** Draws the page again and reloads its annotations. */
    public void refresh() {
        if (pdfView != null) {
            pdfView.refresh();
            if (pdfView.hasPage()) {
                annotationController.loadAnnotations();
            }
        }
    }

    /** The bookmark tab and the bar of drawn items; hidden while drawing. */
    public View getOverlayView() {
        return overlay;
    }

    /** True while the page is zoomed. */
    public LiveData<Boolean> getZoomState() {
        return pdfView.getZoomState();
    }

    public void setWindowFocused(boolean focused) {
        if (!focused && pdfView != null) {
            // A gesture started before focus went is cancelled rather than left half done.
            pdfView.cancelTouch();
        }
    }

    public boolean isZooming() {
        return pdfView != null && pdfView.isZoomed();
    }

    // ---------- What the annotation panel and the drawing tool call

    /**
     * The page's view and annotation input (text selection, taps on links and annotations), which the
     * reader turns off while the drawing tools are open. Null before the page has a view.
     */
    public PdfView getPdfView() {
        return pdfView;
    }

    public AnnotationPanelController getPanelController() {
        return annotationController;
    }

    public AnnotationLayer getDrawingLayer() {
        return drawingLayer;
    }

    public BookmarkView getBookmarkView() {
        return bookmarkView;
    }

    public NavigationBar getNavigationBar() {
        return navigationBar;
    }

    public long getVersionId() {
        return versionId;
    }

    /** The document page, 0-based. */
    public int getCurrentPage() {
        return pageIndex;
    }

    /** The page's label, words and links; empty until loaded. */
    public PageData getPageInfo() {
        // Until loaded, callers get empty word and link lists instead of null.
        if (pageData != null) {
            return pageData;
        }
        PageData empty = new PageData();
        empty.setWords(new ArrayList<>());
        empty.setLinks(new ArrayList<>());
        return empty;
    }

    /** Room at the top while an action mode shows its bar over the page. */
    public void setActionBarOffset(int offset) {
        // Call only while the view exists; pdfView is null before onCreateView.
        pdfView.setTopOffset(offset);
    }

    /** Brings the page's look in line with the panel's selection. */
    public void updateState() {
        pdfView.resetAnnotations();
    }

    // ---------- Loading

    private void loadPage() {
        final File file = App.getTaskStore().getPageFile(versionId, pageIndex);
        if (!file.exists()) {
            progressView.setVisibility(View.VISIBLE);
            // Until the file comes, the observer is added and the download started only once.
            if (!observingDownload) {
                observingDownload = true;
                App.getTaskStore().addDownloadObserver(downloadObserver);
                App.getDocumentStore().startDownload(versionId);
            }
            return;
        }
        // The file is here, so no further download events are needed.
        stopObservingDownload();
        final int loadGeneration = generation;
        loader.execute(() -> {
            // Runs on the loader thread; readPageData may call the server.
            JSONObject json = readPageData(file);
            PageData data = parsePageData(json);
            Page page;
            try {
                // Size from the page data; 0 when it is absent, as with the empty object after a
                // failed read.
                page = Page.open(file, (float) json.optDouble("width", 0), (float) json.optDouble("height", 0));
            } catch (IOException e) {
                // An unreadable file leaves page null; onPageLoaded still hides the progress and
                // sets the data.
                page = null;
            }
            final Page openedPage = page;
            mainHandler.post(() -> {
                // Dropped if the view was destroyed since the load began.
                if (loadGeneration == generation && pdfView != null) {
                    onPageLoaded(openedPage, data);
                }
            });
        });
    }

    private void onPageLoaded(Page page, PageData data) {
        pageData = data;
        progressView.setVisibility(View.GONE);
        pdfView.setPage(pageIndex, page, data);
        if (page != null) {
            navigationBar.setPageHeight(page.getHeight());
        }
        annotationController.loadAnnotations();
        updateSearchHits();
        // Only the resumed page reports, matching the callback's "page in view".
        if (isResumed() && callback != null) {
            callback.onPageDataChanged(data);
        }
    }

    private void stopObservingDownload() {
        if (observingDownload) {
            observingDownload = false;
            App.getTaskStore().removeDownloadObserver(downloadObserver);
        }
    }

    /**
     * The page data kept beside the page file, else from the server (then kept). Without either the
     * page has no words and no links.
     */
    private JSONObject readPageData(File pageFile) {
        // Beside the page file, named by index: page_3.json for pageIndex 3.
        File kept = new File(pageFile.getParentFile(), "page_" + pageIndex + ".json");
        try {
            if (kept.exists()) {
                return new JSONObject(new String(Files.readAllBytes(kept.toPath()), StandardCharsets.UTF_8));
            }
            JSONObject json = App.getApiClient().getPageData(versionId, pageIndex);
            // Kept so the next open needs no server call. If writing fails, the fetched data is
            // dropped too and the empty object is returned.
            Files.write(kept.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
            return json;
        } catch (IOException | JSONException | ApiException e) {
            // Any failure gives no words, no links, size 0 and the label from the document store.
            return new JSONObject();
        }
    }

    private PageData parsePageData(JSONObject json) {
        PageData data = new PageData();
        // A JSON null and a missing label both fall back to the document store's label.
        String label = json.isNull("label") ? null : json.optString("label", null);
        data.setLabel(label != null ? label : App.getDocumentStore().getPageLabel(versionId, pageIndex));
        List<Word> words = new ArrayList<>();
        JSONArray wordArray = json.optJSONArray("words");
        for (int i = 0; wordArray != null && i < wordArray.length(); i++) {
            JSONObject item = wordArray.optJSONObject(i);
            JSONArray box = item.optJSONArray("box");
            Word word = new Word();
            word.setText(item.optString("text"));
            // Only a box of exactly four numbers (left, top, right, bottom) sets coordinates;
            // other lengths leave them unset.
            if (box != null && box.length() == 4) {
                word.setLeft((float) box.optDouble(0));
                word.setTop((float) box.optDouble(1));
                word.setRight((float) box.optDouble(2));
                word.setBottom((float) box.optDouble(3));
            }
            words.add(word);
        }
        data.setWords(words);
        List<LinkInfo> links = new ArrayList<>();
        JSONArray linkArray = json.optJSONArray("links");
        for (int i = 0; linkArray != null && i < linkArray.length(); i++) {
            JSONObject item = linkArray.optJSONObject(i);
            JSONArray box = item.optJSONArray("box");
            LinkInfo link = new LinkInfo();
            // Without isNull, optString would turn a JSON null into the text "null".
            link.setUrl(item.isNull("url") ? null : item.optString("url"));
            // A missing dst gives 0.
            link.setDst(item.optInt("dst"));
            if (box != null && box.length() == 4) {
                link.setLeft((float) box.optDouble(0));
                link.setTop((float) box.optDouble(1));
                link.setRight((float) box.optDouble(2));
                link.setBottom((float) box.optDouble(3));
            }
            links.add(link);
        }
        data.setLinks(links);
        return data;
    }

    // ---------- Page content

    private boolean isOwner() {
        Version version = App.getDocumentStore().getVersion(versionId);
        // An unknown version counts as not owned.
        return version != null && version.isOwner();
    }

    private void sendBroadcast(String action) {
        LocalBroadcastManager.getInstance(requireContext()).sendBroadcast(new Intent(action));
    }

    /** The hit words of the search result in view, when it is on this page. */
    private void updateSearchHits() {
        SearchNavigationController search = host != null ? host.getSearchController() : null;
        SearchResult result = search != null ? search.getCurrentResult() : null;
        // The result's page is 1-based, pageIndex 0-based: page 5 matches pageIndex 4.
        boolean onThisPage = result != null && result.getVersionId() == versionId
                && result.getPage() - 1 == pageIndex;
        // Null clears the hits of an earlier result.
        pdfView.setSearchHits(onThisPage ? result.getHints() : null);
    }

    private void onLinkClicked(LinkInfo link) {
        if (LinkInfo.isMediaUrl(link)) {
            File media = App.getTaskStore().getMediaFile(LinkInfo.requireMediaId(link));
            // A media file missing from the device, or of an unknown kind, goes to the callback
            // like any other link.
            if (media.exists() && showMedia(media)) {
                return;
            }
        }
        if (callback != null) {
            callback.onLinkClicked(link);
        }
    }

    /** An image or a video opens in its viewer, a sound plays. False for a file of another kind. */
    private boolean showMedia(File file) {
        String kind = mediaKind(file);
        if ("image".equals(kind)) {
            startActivity(new Intent(requireContext(), ImageOverviewActivity.class)
                    .putExtra("EXTRA_IMAGE_URI", Uri.fromFile(file).toString()));
            return true;
        }
        if ("video".equals(kind)) {
            startActivity(new Intent(requireContext(), VideoViewerActivity.class)
                    .putExtra("EXTRA_VIDEO_URI", Uri.fromFile(file).toString()));
            return true;
        }
        if ("audio".equals(kind)) {
            new DefaultPlaybackController(App.getDocumentStore()).play(file);
            return true;
        }
        return false;
    }

    /** "image", "video", "audio" by the file's first bytes, or null. */
    private static String mediaKind(File file) {
        // Twelve bytes reach the checks at offset 8 of four characters.
        byte[] head = new byte[12];
        int length;
        try (InputStream in = new FileInputStream(file)) {
            length = in.read(head);
        } catch (IOException e) {
            return null;
        }
        // An empty file reads -1; fewer than 4 bytes can match no check.
        if (length < 4) {
            return null;
        }
        // ISO_8859_1 maps each byte to one char, so string offsets equal byte offsets and no byte
        // fails to decode.
        String ascii = new String(head, 0, length, StandardCharsets.ISO_8859_1);
        int b0 = head[0] & 0xFF;
        int b1 = head[1] & 0xFF;
        if (ascii.startsWith("\u0089PNG") || (b0 == 0xFF && b1 == 0xD8) || ascii.startsWith("GIF8")
                || (ascii.startsWith("RIFF") && ascii.startsWith("WEBP", 8))) {
            return "image";
        }
        if (ascii.startsWith("ftyp", 4)) {
            // Within this kind, M4A at offset 8 marks audio; every other value counts as video.
            return ascii.startsWith("M4A", 8) ? "audio" : "video";
        }
        if ((ascii.startsWith("RIFF") && ascii.startsWith("AVI", 8)) || (b0 == 0x1A && b1 == 0x45)) {
            return "video";
        }
        if (ascii.startsWith("ID3") || (b0 == 0xFF && (b1 & 0xE0) == 0xE0) || ascii.startsWith("OggS")
                || ascii.startsWith("fLaC") || (ascii.startsWith("RIFF") && ascii.startsWith("WAVE", 8))) {
            return "audio";
        }
        return null;
    }

    private AnnotationEntry findBookmark() {
        String uuid = annotationController.getBookmarkUuid();
        for (AnnotationEntry entry : annotationController.getAnnotations()) {
            // A null uuid means no bookmark is set, and the search returns null.
            if (uuid != null && uuid.equals(entry.getUuid())) {
                return entry;
            }
        }
        return null;
    }

    private static FrameLayout.LayoutParams matchParent() {
        return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    private static int dp(Context context, int value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                context.getResources().getDisplayMetrics()));
    }

    // ---------- Listeners

    /** The panel gets the page's touches; a trial takes no annotations, and links are followed. */
    private final PdfView.OnTextSelectionListener selectionListener = new PdfView.OnTextSelectionListener() {
        @Override
        public void onWordsSelected(List<Word> words) {
            if (!isOwner()) {
                // Non-owners get no annotation: the selection is cleared and the broadcast sent
                // instead.
                pdfView.clearTextSelection();
                sendBroadcast("ACTION_ANNOTATIONS_UNSUPPORTED");
                return;
            }
            annotationController.onWordsSelected(words);
        }

        @Override
        public void onWordClicked(Word word) {
            annotationController.onWordClicked(word);
        }

        @Override
        public void onLinkClicked(LinkInfo link) {
            annotationController.onLinkClicked(link);
            // The panel sees the link first, then the page follows it.
            PDFFragment.this.onLinkClicked(link);
        }

        @Override
        public void onEmptySpaceClicked() {
            annotationController.onEmptySpaceClicked();
        }
    };

    /**
     * Opening the tab sets a bookmark on the page, closing it removes the bookmark, the action on
     * the open tab shows the bookmark's notes in the panel.
     */
    private final BookmarkView.BookmarkViewListener bookmarkListener = new BookmarkView.BookmarkViewListener() {
        @Override
        public boolean canOpen() {
            if (!isOwner()) {
                sendBroadcast("ACTION_BOOKMARKS_UNSUPPORTED");
                // False keeps the tab closed.
                return false;
            }
            AnnotationEntry bookmark = new AnnotationEntry();
            Annotation annotation = bookmark.getAnnotation();
            annotation.setType(Annotation.AnnotationType.AnnotTypeBookmark);
            annotation.setUpdateTime(new Date());
            AnnotationPlace place = bookmark.getPlace();
            place.setVersionId(versionId);
            place.setStartPage(pageIndex);
            place.setEndPage(pageIndex);
            // Saved, then added to the controller's list and its uuid recorded, so findBookmark
            // finds it when closing or acting.
            AnnotationRepository.insert(bookmark);
            annotationController.getAnnotations().add(bookmark);
            annotationController.setBookmarkUuid(bookmark.getUuid());
            return true;
        }

        @Override
        public boolean canClose() {
            AnnotationEntry bookmark = findBookmark();
            if (bookmark != null) {
                AnnotationRepository.delete(bookmark);
                annotationController.getAnnotations().remove(bookmark);
            }
            // Cleared even when no entry was found, so tab and controller agree the bookmark is
            // gone.
            annotationController.setBookmarkUuid(null);
            bookmarkView.setActivated(false);
            return true;
        }

        @Override
        public boolean onAction() {
            AnnotationEntry bookmark = findBookmark();
            if (bookmark == null) {
                return false;
            }
            annotationController.onAnnotationClicked(bookmark);
            return true;
        }
    };

    /** A change made on another page to an annotation that reaches this page. */
    private final AnnotationObserver.ObserverListener observerListener = new AnnotationObserver.ObserverListener() {
        @Override
        public void onAnnotationChanged(AnnotationEntry annotation, int currentPage) {
            AnnotationPlace place = annotation.getPlace();
            // Changes from this page itself are skipped. A range of 2 to 4 covers pageIndex 3.
            // Only a drawn page reloads.
            if (currentPage != pageIndex && place.getStartPage() <= pageIndex && place.getEndPage() >= pageIndex
                    && pdfView != null && pdfView.hasPage()) {
                annotationController.loadAnnotations();
            }
        }
    };

    private final BroadcastReceiver pageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_DESELECT_ANNOTATION.equals(intent.getAction())) {
                annotationController.clearSelections();
            } else if (ACTION_INVALIDATE_PAGE.equals(intent.getAction())) {
                updateSearchHits();
            }
        }
    };

    /** Loads the page once its file has come. */
    private final Observable<DownloadEvent> downloadObserver = new Observable<DownloadEvent>() {
        @Override
        public void onSyncStateChanged(DownloadEvent event) {
            // Any event of this version is checked; loadPage then removes the observer itself.
            if (event.getVersionId() == versionId && pdfView != null
                    && App.getTaskStore().getPageFile(versionId, pageIndex).exists()) {
                loadPage();
            }
        }
    };
}
