package de.welralia.lookup.ui.activity;

import android.app.ActionBar;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.ActionMode;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.radaee.pdf.Global;
import com.softproduct.mylbw.model.Document;
import com.softproduct.mylbw.model.PageData;
import com.softproduct.mylbw.model.Version;
import com.softproduct.mylbw.model.VersionInfo;
import com.softproduct.mylbw.model.docinfo.JsonTOCElement;
import com.softproduct.mylbw.model.docinfo.LinkInfo;

import de.welralia.lookup.App;
import de.welralia.lookup.R;
import de.welralia.lookup.ui.activity.administration.AdministrationActivity;
import de.welralia.lookup.ui.activity.administration.AdministrationBaseActivity;
import de.welralia.lookup.ui.activity.administration.AdministrationSimpleActivity;
import de.welralia.lookup.ui.fragment.ContentsFragment;
import de.welralia.lookup.ui.fragment.PDFFragment;
import de.welralia.lookup.ui.fragment.pageshare.PageShareDialog;
import de.welralia.lookup.ui.fragment.purchase.PurchaseVersionFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import unnamed.AlertBuilder;
import unnamed.AnnotationPanelController;
import unnamed.DefaultPlaybackController;
import unnamed.DefaultsProvider;
import unnamed.DrawingTool;
import unnamed.KeyboardUtils;
import unnamed.LinkHelper;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.lifecycle.Observer;
import unnamed.PagePositionTracker;
import unnamed.ParcelUtils;
import unnamed.PlaybackController;
import unnamed.ReaderPageAdapter;
import unnamed.ReadingPanel;
import unnamed.SearchNavigationController;
import unnamed.SearchResult;
import unnamed.SelectionStore;
import unnamed.VersionActivity;
import unnamed.VersionInfoHelper;

public class ReaderActivity extends ConcurrentReadingActivity implements
        PDFFragment.Host, ContentsFragment.Host, VersionActivity, PDFFragment.Callback,
        AnnotationPanelController.PanelHost, AnnotationPanelController.CloseListener, PDFFragment.Listener {

    /**
     * Intent extras read in onCreate only when there is no saved state; EXTRA_PAGE_NUMBER holds a
     * 1-based document page and EXTRA_SEARCH_RESULT a ParcelUtils-wrapped result.
     */
    private static final String EXTRA_VERSION_ID = "EXTRA_VERSION_ID";
    private static final String EXTRA_PAGE_NUMBER = "EXTRA_PAGE_NUMBER";
    private static final String EXTRA_SEARCH_RESULT = "EXTRA_SEARCH_RESULT";
    private static final String TAG = "ReaderActivity";
    /**
     * Saved-state keys; the value under STATE_PAGE_NUMBER is the 1-based pager position, not the
     * document page, which matters for trial versions.
     */
    private static final String STATE_VERSION_ID = "STATE_VERSION_ID";
    private static final String STATE_PAGE_NUMBER = "STATE_PAGE_NUMBER";
    private static final String STATE_UI_STATE = "STATE_UI_STATE";
    private static final String STATE_RIGHT_DRAWER_OPENED = "STATE_RIGHT_DRAWER_OPENED";
    private static final String STATE_SEARCH_BACK_VERSION_ID = "STATE_SEARCH_BACK_VERSION_ID";
    private static final String STATE_SEARCH_BACK_POSITION_INDEX = "STATE_SEARCH_BACK_POSITION_INDEX";
    private static final String STATE_ADMINISTRATION_BACK_PAGE_INDEX = "STATE_ADMINISTRATION_BACK_PAGE_INDEX";
    private static final String STATE_NEED_TO_LOG_DATA = "STATE_NEED_TO_LOG_DATA";
    private static final String STATE_ORIENTATION = "STATE_ORIENTATION";
    /**
     * Shared by the full administration screen and the bookmark and annotation lists, so
     * onActivityResult treats results from all of them alike.
     */
    private static final int REQUEST_CODE_ADMINISTRATION = 123;
    private View contentRoot;
    private TextView titleView;
    private View libraryButton;
    private View searchButton;
    private View contentsButton;
    private View adminButton;
    private View purchaseButton;
    private View menuButton;
    private View toggleButton;
    private View annotateButton;
    private ImageView playButton;
    private ViewPager2 pager;
    private TextView pageCounter;
    private TextView pageLabel;
    private SeekBar pageSeekBar;
    private SlidingMenu slidingMenu;
    private View searchMenuItem;
    private View bookmarksMenuItem;
    private View annotationsMenuItem;
    private View shareButton;
    private ContentsFragment contentsFragment;
    private View controlsView;
    private View overlayView;
    private View annotationIcon;
    private View bookmarkIcon;

    private ReaderPageAdapter pageAdapter;
    private ReadingPanel readingPanel;
    private PagePositionTracker positionStore;
    private SearchNavigationController searchController;
    private PlaybackController playbackController;
    private PDFFragment currentFragment;
    /**
     * Filled and emptied by the fragments themselves through registerFragment and
     * unregisterFragment; insets and refreshes go to every entry.
     */
    private final List<PDFFragment> pdfFragments = new ArrayList<>();
    private List<Integer> trialPages = null;
    /**
     * Pages of an owned version with annotations or bookmarks, compared with the pager index in
     * onPageChanged to show the page icons.
     */
    private List<Integer> annotationPages = new ArrayList<>();
    private List<Integer> bookmarkedPages = new ArrayList<>();
    private Document document;
    private Version version;
    private VersionInfo versionInfo;
    private DrawingTool drawingTool;
    private boolean rightDrawerOpened = false;
    /**
     * When false, the next logDocumentOpened call skips analytics once and then sets the flag back
     * to true.
     */
    private boolean needToLogData = true;
    /**
     * Orientation at creation, saved so that a recreation in another orientation can be told apart
     * and not logged again.
     */
    private int orientation;
    private final UiState uiState = new UiState();

    /**
     * Where a search began, as version id and pager index, with -1 meaning nothing recorded;
     * pushed to the position tracker when search navigation ends somewhere else.
     */
    private long searchBackVersionId = -1L;
    private int searchBackPosition = -1;

    /**
     * Pager index shown when an administration screen was opened, or -1; pushed as a back position
     * if the page returned from it differs.
     */
    private int adminBackPage = -1;

    private void broadcastDeselectAnnotation() {
        // deselect annotation (if any) in current fragment
        Intent intent = new Intent("ACTION_DESELECT_ANNOTATION");
        // sendBroadcastSync runs the matching receivers before returning, so the deselection is
        // done before the caller's page-change work goes on.
        LocalBroadcastManager.getInstance(this).sendBroadcastSync(intent);
    }

    private ReaderPageAdapter getPageAdapter() {
        // Fails fast if called before setupListeners has attached the adapter.
        return Objects.requireNonNull((ReaderPageAdapter) pager.getAdapter());
    }

    /**
     * Every registered fragment gets the same inset: the action bar height when bars are shown, or
     * 0 when they are hidden.
     */
    private void setFragmentsBottomInset(int paddingBottom) {
        for (PDFFragment fragment : getPdfFragments()) {
            fragment.setBottomInset(paddingBottom);
        }
    }

    private void refreshFragments() {
        for (PDFFragment fragment : getPdfFragments()) {
            fragment.refresh();
        }
    }

    /**
     * Non-owners reading a trial get the demo template; otherwise the short edition is appended
     * when present, else the short title stands alone.
     */
    private void updateTitle() {
        String titleShort = document.getTitleshort();
        String editionShort = version.getEditionShort();
        String demo = getString(R.string.title_demo);
        if (!version.isOwner() && version.isTrialReading()) {
            titleView.setText(getString(R.string.document_title_demo_template, titleShort, demo));
        } else {
            if (!TextUtils.isEmpty(editionShort)) {
                titleView.setText(getString(R.string.document_title_with_extra, titleShort, editionShort));
            } else {
                titleView.setText(getString(R.string.document_title_template, titleShort));
            }
        }
    }

    /**
     * The result's page is read in onCreate as a 1-based document page, and the wrapped result is
     * selected there after the version has opened.
     */
    public static void startWithSearchResult(SearchResult searchResult, Context context) {
        Intent intent = new Intent(context, ReaderActivity.class);
        intent.putExtra(EXTRA_VERSION_ID, searchResult.getVersionId());
        intent.putExtra(EXTRA_PAGE_NUMBER, searchResult.getPage());
        intent.putExtra(EXTRA_SEARCH_RESULT, ParcelUtils.wrap(searchResult));
        context.startActivity(intent);
    }

    /**
     * pageNumber is a 1-based document page; onCreate maps it to a pager index, which differs for
     * trial versions.
     */
    public static void start(long versionId, int pageNumber, Context context) {
        Intent intent = new Intent(context, ReaderActivity.class);
        intent.putExtra(EXTRA_VERSION_ID, versionId);
        intent.putExtra(EXTRA_PAGE_NUMBER, pageNumber);
        context.startActivity(intent);
    }

    /**
     * Without a page extra, onCreate opens the version at its last seen page.
     */
    public static void startWithVersion(long versionId, Context context) {
        Intent intent = new Intent(context, ReaderActivity.class);
        intent.putExtra(EXTRA_VERSION_ID, versionId);
        context.startActivity(intent);
    }

    private void stopPlayback() {
        // Checking the state first means stop is only called while playing or paused.
        if (playbackController.getState().getValue() != PlaybackController.State.STOP) {
            playbackController.stop();
        }
    }

    /**
     * Only one log is skipped per cleared flag, since the flag is reset every call. Example:
     * onAdminClick sets it false, the onStart after returning skips logging and sets it true
     * again.
     */
    private void logDocumentOpened(final long versionId, final boolean isTrial) {
        if (needToLogData) {
            App.getAnalytics().logDocumentOpened(versionId, isTrial);
        }
        needToLogData = true;
    }

    /**
     * Asks the shown pages to redraw.
     */
    private void broadcastInvalidatePage() {
        Intent intent = new Intent("ACTION_INVALIDATE_PAGE");
        LocalBroadcastManager.getInstance(this).sendBroadcastSync(intent);
    }

    private void updatePageCounter() {
        // Shows the 1-based pager position against the adapter size, so item 4 of 12 items is
        // shown as position 5 of 12.
        int currentPageNumber = pager.getCurrentItem() + 1;
        int pageCount = getPageAdapter().getItemCount();
        String textRepresentation = getString(R.string.pager_position_template, currentPageNumber, pageCount);
        pageCounter.setText(textRepresentation);
    }

    private void updateControls() {
        // Flag 0 shows the bottom controls and reading panel unless drawing or search navigation
        // is active; flag 1 or flag 2 shows the action bar and moves fragment insets by its
        // height. While drawing, the current page overlay is hidden and the position tracker is
        // unavailable.
        final boolean controlsVisible = uiState.isFlagSet(0);
        final boolean topBarVisible = uiState.isFlagSet(1);
        final boolean actionModeActive = uiState.isFlagSet(2);
        final boolean barsVisible = topBarVisible || actionModeActive;
        controlsView.setVisibility(controlsVisible && !drawingTool.isDrawing() &&
                !searchController.isNavigationShown() ? View.VISIBLE : View.GONE);
        readingPanel.setPanelVisible(controlsVisible && !drawingTool.isDrawing() &&
                !searchController.isNavigationShown());
        final ActionBar actionBar = getSafeActionBar();
        if (barsVisible) {
            actionBar.show();
            int barsHeight = KeyboardUtils.getActionBarHeight(this);
            setFragmentsBottomInset(barsHeight);
        } else {
            actionBar.hide();
            setFragmentsBottomInset(0);
        }
        if (getCurrentFragment() != null) {
            getCurrentFragment().getOverlayView().setVisibility(drawingTool.isDrawing() ? View.GONE : View.VISIBLE);
        }
        positionStore.setAvailable(!drawingTool.isDrawing());
    }

    /**
     * Runs for every selected pager item; the store's last page is saved as pager index plus one,
     * which switchVersion later hands back to openVersion as a 1-based pager position.
     */
    private void onPageChanged(final int number) {
        pageSeekBar.setProgress(number);
        searchController.updateNavigation();
        App.getDocumentStore().setLastPage(version.getVersionId(), number + 1);
        broadcastDeselectAnnotation();
        int documentType = version.getDocumentType();
        // Page icons only apply to owned versions of document types 1 or 4; number is a pager
        // index, which for owners equals the document page index.
        if (version.isOwner() && (documentType == 1 || documentType == 4)) {
            boolean hasBookmark = bookmarkedPages.contains(number);
            boolean hasAnnotation = annotationPages.contains(number);
            if (hasBookmark) {
                bookmarkIcon.setVisibility(View.VISIBLE);
            } else {
                bookmarkIcon.setVisibility(View.GONE);
            }
            if (hasAnnotation) {
                annotationIcon.setVisibility(View.VISIBLE);
            } else {
                annotationIcon.setVisibility(View.GONE);
            }
        } else {
            bookmarkIcon.setVisibility(View.GONE);
            annotationIcon.setVisibility(View.GONE);
        }

        // Turning a page ends any drawing in progress.
        if (drawingTool.isDrawing()) {
            drawingTool.stopDrawing();
        }
    }

    private void showPurchaseDialog() {
        PurchaseVersionFragment.newInstance(version.getVersionId())
                .show(getSupportFragmentManager(), PurchaseVersionFragment.TAG);
    }

    /**
     * Maps a 0-based document page to a pager index: identity for owners, the store's trial index
     * for trial versions, -1 otherwise. A page outside the trial set gives a negative index and
     * posts ACTION_PAGE_UNSUPPORTED, which actionReceiver turns into a dialog.
     */
    private int resolvePageIndex(final Version version, final int pageIndex) {
        if (version.isOwner()) {
            return pageIndex;
        } else if (version.isTrialReading()) {
            final int idx = App.getDocumentStore().getTrialPageIndex(version.getVersionId(), pageIndex);
            if (idx < 0) {
                Intent intent = new Intent("ACTION_PAGE_UNSUPPORTED");
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            }
            return idx;
        } else {
            return -1;
        }
    }

    private void goToPage(final int pageIndex) {
        final boolean shown = pager.getCurrentItem() == pageIndex;
        pager.setCurrentItem(pageIndex, false);
        pageSeekBar.setProgress(pageIndex);
        // Selecting the item the pager already shows (item 0 of a freshly filled pager, or the
        // same index in another version) raises no onPageSelected, so the page-change work is run
        // by hand for it.
        if (shown) {
            onPageChanged(pageIndex);
        }
    }

    private void openSearch() {
        searchController.startSearch(getSupportFragmentManager(), true, null);
    }

    /**
     * Reopens at the last page stored for that version by onPageChanged.
     */
    private void switchVersion(final Version version) {
        openVersion(version, App.getDocumentStore().getLastPage(version.getVersionId()));
    }

    /**
     * pageNumber is a 1-based pager position. Document, version and page lists are loaded before
     * goToPage and updateTitle read them; a version that is neither owned nor in trial leaves the
     * adapter and seek bar range as they were.
     */
    private void openVersion(final Version newVersion, final int pageNumber) {
        document = App.getDocumentStore().getDocument(newVersion.getDocumentId());
        version = newVersion;
        versionInfo = App.getDocumentStore().getVersionInfo(version.getVersionId());
        VersionInfoHelper.prepare(versionInfo);
        // The contents button shows only when version info exists and has at least one table of
        // contents entry.
        boolean containsToC = versionInfo != null && versionInfo.getTocElements().length > 0;
        if (version.isOwner()) {
            trialPages = null;
            bookmarkedPages = App.getDocumentStore().getBookmarkedPages(version.getVersionId());
            annotationPages = App.getDocumentStore().getAnnotatedPages(version.getVersionId());
            pageAdapter.setPages(version.getVersionId(), version.getPageCount());
            // The seek bar range is 0 to page count minus 1, so its progress equals the pager
            // index; trial versions use the trial page count instead.
            pageSeekBar.setMax(newVersion.getPageCount() - 1);
            if (purchaseButton != null) {
                purchaseButton.setVisibility(View.GONE);
            }
        } else if (version.isTrialReading()) {
            trialPages = App.getDocumentStore().getTrialPages(newVersion.getVersionId());
            pageAdapter.setTrialPages(newVersion.getVersionId(), version.getTrialPageCount(), getTrialPages());
            pageSeekBar.setMax(newVersion.getTrialPageCount() - 1);
            if (purchaseButton != null) {
                purchaseButton.setVisibility(document.isShop() ? View.VISIBLE : View.GONE);
            }
        }
        goToPage(pageNumber - 1);
        updateTitle();
        contentsButton.setVisibility(containsToC ? View.VISIBLE : View.GONE);
        annotateButton.setVisibility(View.VISIBLE);
        toggleButton.setVisibility(View.VISIBLE);
        readingPanel.scrollToVersion(version.getVersionId());
        updatePageCounter();
        shareButton.setVisibility(View.VISIBLE);
        selectVersion(newVersion);
    }


    // ---------- Init

    private void setupSlidingMenu() {
        // The integer resource picks the menu mode; the right-hand menu layout is added only in
        // LEFT_RIGHT mode, so the secondary menu and its items may be absent.
        int mode = getResources().getInteger(R.integer.sliding_menu_mode);
        slidingMenu = new SlidingMenu(this);
        slidingMenu.setMode(mode);
        slidingMenu.setSlidingEnabled(true);
        // Touch on the content does not drag menus open, so they open through code such as
        // onMenuClick and onResume.
        slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
        slidingMenu.setBehindWidthRes(R.dimen.slidingmenu_behind_width);
        slidingMenu.attachToActivity(this, SlidingMenu.SLIDING_WINDOW);
        slidingMenu.setMenu(R.layout.layout_menu_left);
        if (mode == SlidingMenu.LEFT_RIGHT) {
            slidingMenu.setSecondaryMenu(R.layout.layout_menu_right);
        }
        // Opening any menu stops playback.
        slidingMenu.setOnOpenedListener(this::stopPlayback);
    }

    /**
     * Menu items are looked up in the sliding menu, so setupSlidingMenu must have run first; the
     * buttons come from the custom view set in setupActionBar.
     */
    private void findViews() {
        contentRoot = findViewById(android.R.id.content);
        // A contents fragment still held by the fragment manager after recreation is reused;
        // setupListeners creates one when none is found.
        contentsFragment = (ContentsFragment) getSupportFragmentManager().findFragmentByTag(ContentsFragment.class.getSimpleName());
        final View actionBarView = getSafeActionBar().getCustomView();
        titleView = actionBarView.findViewById(R.id.title);
        libraryButton = actionBarView.findViewById(R.id.library);
        searchButton = actionBarView.findViewById(R.id.search);
        contentsButton = actionBarView.findViewById(R.id.contents);
        adminButton = actionBarView.findViewById(R.id.administration);
        purchaseButton = actionBarView.findViewById(R.id.purchase);
        menuButton = actionBarView.findViewById(R.id.menu);
        toggleButton = actionBarView.findViewById(R.id.toggle);
        annotateButton = actionBarView.findViewById(R.id.annotate);
        playButton = actionBarView.findViewById(R.id.play);
        pager = findViewById(R.id.pager);
        searchMenuItem = slidingMenu.findViewById(R.id.menu_search);
        bookmarksMenuItem = slidingMenu.findViewById(R.id.menu_bookmarks);
        annotationsMenuItem = slidingMenu.findViewById(R.id.menu_annotations);
        pageLabel = findViewById(R.id.page_label);
        pageCounter = findViewById(R.id.progress);
        pageSeekBar = findViewById(R.id.page_seekbar);
        controlsView = findViewById(R.id.controls);
        overlayView = findViewById(R.id.overlay);
        annotationIcon = findViewById(R.id.icon_annotations);
        bookmarkIcon = findViewById(R.id.icon_bookmarks);
        shareButton = findViewById(R.id.share);
    }

    private IntentFilter createUnsupportedFilter() {
        // The three actions actionReceiver handles while the activity is resumed.
        IntentFilter actionsFilter = new IntentFilter();
        actionsFilter.addAction("ACTION_ANNOTATIONS_UNSUPPORTED");
        actionsFilter.addAction("ACTION_BOOKMARKS_UNSUPPORTED");
        actionsFilter.addAction("ACTION_PAGE_UNSUPPORTED");
        return actionsFilter;
    }

    private void openUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "Can't open the link: " + intent.getData());

            // Attempt to open the link using http:// prefix
            Intent httpIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + url));
            try {
                startActivity(httpIntent);
            } catch (ActivityNotFoundException e2) {
                Log.e(TAG, "Can't open the link: " + httpIntent.getData());
            }
        }
    }

    private void setupListeners() {
        // Creates the helper controllers and wires every listener; buttons and menu items that a
        // layout lacks are null and skipped.
        if (contentsFragment == null) {
            contentsFragment = new ContentsFragment();
        }
        pageAdapter = new ReaderPageAdapter(this);
        readingPanel = new ReadingPanel(this);
        readingPanel.collapsePanel();
        readingPanel.setVersionListener(versionChangeListener);
        positionStore = new PagePositionTracker(this);
        positionStore.setListener(positionListener);
        searchController = new SearchNavigationController(this);
        searchController.setListener(searchResultListener);
        playbackController = new DefaultPlaybackController(App.getDocumentStore());
        pager.setAdapter(pageAdapter);
        // Keeps one page on each side of the current item created.
        pager.setOffscreenPageLimit(1);
        pager.registerOnPageChangeCallback(pageChangeListener);
        pageSeekBar.setOnSeekBarChangeListener(pageSeekListener);

        libraryButton.setOnClickListener(libraryClickListener);
        contentsButton.setOnClickListener(contentsClickListener);
        if (purchaseButton != null) {
            purchaseButton.setOnClickListener(purchaseClickListener);
        }
        if (menuButton != null) {
            menuButton.setOnClickListener(menuClickListener);
        }
        if (searchButton != null) {
            searchButton.setOnClickListener(searchClickListener);
        }
        if (adminButton != null) {
            adminButton.setOnClickListener(adminClickListener);
        }
        if (searchMenuItem != null) {
            searchMenuItem.setOnClickListener(menuItemClickListener);
        }
        if (bookmarksMenuItem != null) {
            bookmarksMenuItem.setOnClickListener(menuItemClickListener);
        }
        if (annotationsMenuItem != null) {
            annotationsMenuItem.setOnClickListener(menuItemClickListener);
        }
        annotateButton.setOnClickListener(annotateClickListener);
        toggleButton.setOnClickListener(toggleClickListener);
        playButton.setOnClickListener(playClickListener);
        // The observer follows this activity's lifecycle.
        playbackController.getState().observe(this, playbackStateObserver);
        shareButton.setOnClickListener(shareClickListener);
    }


    // ---------- Click listeners

    private void onAnnotateClick(View v) {
        // Drawing needs a shown fragment with a PDF view; starting it also marks the lock toggle
        // selected and may show the setup hint.
        final PDFFragment fragment = getCurrentFragment();
        if (fragment == null || fragment.getPdfView() == null) {
            return;
        }
        drawingTool.setEnabled(true);
        toggleButton.setSelected(true);
        drawingTool.startDrawing(null);
        maybeShowSetupDialog();
    }

    private void onInputEnabledChanged(Boolean inputEnabled) {
        // While the observed zoom value is true, swiping the pager is off, so gestures stay with
        // the page.
        pager.setUserInputEnabled(!inputEnabled);
    }

    private void onAnnotationsToggled(boolean isOpen) {
        // The PDF view takes no input while the annotation panel is open, and updateControls then
        // hides the controls while drawing.
        final PDFFragment fragment = getCurrentFragment();
        if (fragment != null && fragment.getPdfView() != null) {
            fragment.getPdfView().setEnabled(!isOpen);
        }
        updateControls();
    }

    private void onPlayClick(View v) {
        // PLAY pauses and PAUSE resumes; STOP or a missing value does nothing, as the button is
        // hidden in those states.
        PlaybackController.State state = playbackController.getState().getValue();
        if (state == null) {
            return;
        }
        switch (state) {
            case PLAY:
                playbackController.pause();
                break;

            case PAUSE:
                playbackController.resume();
                break;

            case STOP:
                break;
        }
    }

    private void onPlaybackStateChanged(PlaybackController.State state) {
        // A missing or STOP state hides the button; activated tells playing from paused.
        if (state == null) {
            playButton.setVisibility(View.GONE);
            return;
        }
        switch (state) {
            case STOP:
                playButton.setVisibility(View.GONE);
                break;

            case PLAY:
                playButton.setActivated(true);
                playButton.setVisibility(View.VISIBLE);
                break;

            case PAUSE:
                playButton.setActivated(false);
                playButton.setVisibility(View.VISIBLE);
                break;
        }
        playButton.postInvalidate();
    }

    private void onLockToggle(View v) {
        // Flips the drawing tool's enabled state and mirrors it in the button's selected state.
        toggleButton.setSelected(!drawingTool.isEnabled());
        if (toggleButton.isSelected()) {
            drawingTool.setEnabled(true);
        } else {
            drawingTool.setEnabled(false);
        }
    }

    private void onAdminClick(View v) {
        // Skips the analytics log on the onStart after returning; the current pager index is kept
        // so onActivityResult can push it as a back position.
        needToLogData = false;
        AdministrationActivity.start(this,
                version, REQUEST_CODE_ADMINISTRATION, getCurrentPageIndex(), pager.getCurrentItem());
        refreshFragments();
        adminBackPage = pager.getCurrentItem();
    }

    private void onPurchaseClick(View v) {
        showPurchaseDialog();
    }

    private void onSearchClick(View v) {
        openSearch();
    }

    private void onContentsClick(View v) {
        final String tag = ContentsFragment.class.getSimpleName();
        // Shows the contents dialog only when none with the same tag is already added.
        if (getSupportFragmentManager().findFragmentByTag(tag) == null) {
            contentsFragment.show(getSupportFragmentManager(), tag);
        }
    }

    private void onLibraryClick(View v) {
        Intent intent = new Intent(this, LibraryActivity.class);
        // CLEAR_TOP returns to an existing library activity and finishes the activities above it.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    private void onMenuClick(View v) {
        // Toggles the right-hand menu.
        if (slidingMenu.isSecondaryMenuShowing()) {
            slidingMenu.showContent();
        } else {
            slidingMenu.showSecondaryMenu();
        }
    }

    private void onShareClick(View v) {
        PageShareDialog.show(version.getVersionId(), getCurrentPageIndex(), getSupportFragmentManager());
    }

    private static void onSettingToggled(CompoundButton compoundButton, boolean on) {
        // A checked box turns the hint off.
        SelectionStore.setSetupHintEnabled(!on);
    }

    @Override
    public void registerFragment(PDFFragment fragment) {
        pdfFragments.add(fragment);
    }

    // ---------- Alert stuff

    public void showSetupDialog(final DialogInterface.OnDismissListener onDismissListener) {
        new AlertBuilder(this)
                .setMessage(R.string.setup_message)
                .setCheckBoxText(R.string.setup_checkbox_text)
                .addButton(R.string.button_ok, R.drawable.ic_checkbox_marked,
                        null)
                .setOnCheckedChangeListener((b, c) -> onSettingToggled(b, c))
                .setOnDismissListener(onDismissListener)
                .create()
                .show();
    }

    public void maybeShowSetupDialog() {
        // Shown only to users without a user name whose hint setting is still on.
        if (isSetupNeeded()) {
            showSetupDialog(null);
        }
    }

    @Override
    protected void setupActionBar() {
        super.setupActionBar();
        getSafeActionBar().setCustomView(R.layout.actionbar_title_reader);
    }


    // ---------- Listeners

    @Override
    protected boolean shouldShowSyncBanner() {
        return true;
    }

    @Override
    public void onPageShown(PDFFragment fragment, PageData pageData) {
        // The shown fragment becomes current; the label is cleared when page data exists without a
        // label and left unchanged when page data is null.
        currentFragment = fragment;
        if (pageData != null && !TextUtils.isEmpty(pageData.getLabel())) {
            pageLabel.setText(getString(R.string.page_label_template, pageData.getLabel()));
            pageLabel.setVisibility(View.VISIBLE);
        } else if (pageData != null) {
            pageLabel.setText(null);
            pageLabel.setVisibility(View.GONE);
        }
        fragment.onShown();
        // Removing first keeps a single registration when the same fragment is shown again.
        fragment.getZoomState().removeObserver(inputEnabledObserver);
        fragment.getZoomState().observe(this, inputEnabledObserver);
    }

    public void updateSeekLabel() {
        // Preview while dragging: progress is a pager index, shown 1-based with the label of the
        // mapped document page. Example: progress 4 with max 9 shows position 5 of 10.
        int position = pageSeekBar.getProgress();
        int maxPosition = pageSeekBar.getMax();

        String textRepresentation = getString(R.string.pager_position_template, position + 1, maxPosition + 1);
        pageCounter.setText(textRepresentation);

        // show page label
        String label = App.getDocumentStore().getPageLabel(version.getVersionId(), toDocumentPageIndex(position));
        if (!TextUtils.isEmpty(label)) {
            pageLabel.setText(getString(R.string.page_label_template, label));
            pageLabel.setVisibility(View.VISIBLE);
        } else {
            pageLabel.setText(null);
            pageLabel.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPageDataChanged(PageData pageData) {
        if (pageData != null && !TextUtils.isEmpty(pageData.getLabel())) {
            pageLabel.setText(getString(R.string.page_label_template, pageData.getLabel()));
            pageLabel.setVisibility(View.VISIBLE);
        } else if (pageData != null) {
            pageLabel.setText(null);
            pageLabel.setVisibility(View.GONE);
        }
    }

    public void setUiFlags(final boolean flag, final int... states) {
        // Sets or clears every listed flag, e.g. setUiFlags(false, 0, 1) hides controls and top
        // bar, then applies visibility once.
        for (int flagState : states) {
            uiState.setFlag(flagState, flag);
        }
        updateControls();
    }


    // ---------- UI state

    @Override
    protected boolean shouldReleaseOnPause() {
        return true;
    }

    @Override
    public void onPageHidden(PDFFragment fragment) {
        // Detaches the zoom observer, so the pager no longer follows the hidden page's zoom.
        if (currentFragment != null) {
            currentFragment.getZoomState().removeObserver(inputEnabledObserver);
            currentFragment = null;
        }
    }

    @Override
    public int getCurrentPageIndex() {
        return toDocumentPageIndex(pager.getCurrentItem());
    }

    public List<PDFFragment> getPdfFragments() {
        return pdfFragments;
    }

    public PDFFragment getCurrentFragment() {
        return currentFragment;
    }

    @Override
    public void onClosed() {
        // A tap toggles controls and top bar together, but is ignored while a menu is open,
        // drawing is active or playback is playing.
        if (slidingMenu.isMenuShowing() || slidingMenu.isSecondaryMenuShowing()
                || drawingTool.isDrawing() || playbackController.getState().getValue() ==
                PlaybackController.State.PLAY) {
            return;
        }

        final boolean flag0 = uiState.isFlagSet(0);
        final boolean flag1 = uiState.isFlagSet(1);

        uiState.setFlag(0, !flag0);
        uiState.setFlag(1, !flag1);
        updateControls();
    }

    @Override
    public VersionInfo getVersionInfo() {
        return versionInfo;
    }

    public DrawingTool getDrawingTool() {
        return drawingTool;
    }

    public int toDocumentPageIndex(int pagerIndex) {
        // Inverse of resolvePageIndex: pager index to 0-based document page, looked up in
        // trialPages for trial versions.
        if (version.isOwner()) {
            return pagerIndex;
        } else if (version.isTrialReading()) {
            return getTrialPages().get(pagerIndex);
        } else {
            return -1;
        }
    }

    @Override
    public SearchNavigationController getSearchController() {
        return searchController;
    }

    @Override
    public SlidingMenu getSlidingMenu() {
        return slidingMenu;
    }

    public List<Integer> getTrialPages() {
        return trialPages;
    }

    @Override
    public View getPanelView() {
        return overlayView;
    }

    public UiState getUiState() {
        return uiState;
    }

    @Override
    public void unregisterFragment(PDFFragment fragment) {
        pdfFragments.remove(fragment);
    }

    public boolean isSetupNeeded() {
        return TextUtils.isEmpty(App.getReaderAccount().getUserName()) &&
                SelectionStore.isSetupHintEnabled();
    }

    @Override
    public Version getVersion() {
        return version;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The returned page is a 0-based document page mapped to a pager index; an unreachable
        // trial page stops here after posting the unsupported notice. If the page changed, the
        // page shown before administration is pushed as a 1-based back position.
        if (requestCode == REQUEST_CODE_ADMINISTRATION) {
            if (resultCode == RESULT_OK && data.getExtras() != null) {
                final int pageIndex = AdministrationBaseActivity.parseResult(data.getExtras()).getPageIndex();
                final int pagerIndex = resolvePageIndex(version, pageIndex);
                if (pagerIndex < 0) {
                    return;
                }
                goToPage(pagerIndex);
                if (pagerIndex != adminBackPage) {
                    positionStore.pushPosition(version.getVersionId(), adminBackPage + 1);
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open side menu before leaving the activity.
        if (slidingMenu.isMenuShowing() ||
                slidingMenu.isSecondaryMenuShowing()) {
            slidingMenu.showContent();
        } else {
            super.onBackPressed();
        }
    }


    // Activity

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reader);
        // initialize the PDF library
        Global.mCompany = "ExampleCompany";
        Global.mEmail = "info@company.example";
        Global.mKey = "YOUR_PDF_LICENSE_KEY";
        Global.Init(this);

        // Order matters: the menu exists before findViews looks up its items, views before
        // listeners, and listeners before openVersion, which uses the adapter, seek bar and
        // reading panel.
        setupSlidingMenu();
        findViews();
        setupListeners();
        orientation = getResources().getConfiguration().orientation;
        // Created before openVersion below, because goToPage -> onPageChanged calls
        // drawingTool.isDrawing().
        drawingTool = new DrawingTool(this, annotationCallback);
        final long versionId;
        // On recreation the version and 1-based pager position come from saved state, then UI
        // flags and helper states are restored; a changed orientation clears needToLogData so
        // onStart does not log again.
        if (savedInstanceState != null) {
            versionId = savedInstanceState.getLong(STATE_VERSION_ID, -1L);
            Version version = App.getDocumentStore().getVersion(versionId);
            int pageNumber = savedInstanceState.getInt(STATE_PAGE_NUMBER);
            openVersion(version, pageNumber);
            int uiStateFlags = savedInstanceState.getInt(STATE_UI_STATE, 0);
            uiState.setFlags(uiStateFlags);
            positionStore.restoreState(savedInstanceState);
            readingPanel.restoreState(savedInstanceState);
            searchController.restoreState(savedInstanceState);
            drawingTool.restoreState(savedInstanceState);
            playbackController.restoreState(savedInstanceState);
            rightDrawerOpened = savedInstanceState.getBoolean(STATE_RIGHT_DRAWER_OPENED, false);
            searchBackVersionId = savedInstanceState.getLong(STATE_SEARCH_BACK_VERSION_ID, -1L);
            searchBackPosition = savedInstanceState.getInt(STATE_SEARCH_BACK_POSITION_INDEX, -1);
            adminBackPage = savedInstanceState.getInt(STATE_ADMINISTRATION_BACK_PAGE_INDEX, -1);
            needToLogData = savedInstanceState.getBoolean(STATE_NEED_TO_LOG_DATA, true);
            int orientationState = savedInstanceState.getInt(STATE_ORIENTATION, orientation);
            if (orientation != orientationState) {
                needToLogData = false;
            }
            toggleButton.setSelected(drawingTool.isEnabled());
        } else {
            // On a fresh start the version id comes from the intent and only PDF documents are
            // opened.
            versionId = getIntent().getLongExtra(EXTRA_VERSION_ID, -1L);
            final Version currentVersion = App.getDocumentStore().getVersion(versionId);
            Document doc = App.getDocumentStore().getDocument(currentVersion.getDocumentId());
            final Document.DocumentFormat format = doc.getFormat();
            if (format == Document.DocumentFormat.PDF) {
                // The extra is a 1-based document page, mapped to the pager as a trial shows only its
                // trial pages. Without the extra, the version's last seen page is used.
                int pageNumber = getIntent().hasExtra(EXTRA_PAGE_NUMBER) ? Math.max(1, resolvePageIndex(currentVersion, getIntent().getIntExtra(EXTRA_PAGE_NUMBER, 1) - 1) + 1) : currentVersion.getLastSeenPage();
                // Example: extra 7 on an owned version resolves to index 6, so pageNumber is 7; a
                // trial page outside the trial set resolves to -1, and Math.max turns the result
                // into 1, the first trial page.
                openVersion(currentVersion, pageNumber);

                ParcelUtils searchResultParcel = getIntent().getParcelableExtra(EXTRA_SEARCH_RESULT);
                // A search result passed by startWithSearchResult is selected after the version is
                // open.
                if (searchResultParcel != null) {
                    SearchResult result = ParcelUtils.unwrap(searchResultParcel);
                    searchController.selectResult(result, false);
                }

                toggleButton.setSelected(DefaultsProvider.getInstance().isDrawingEnabled());
            } else {
                // Any other format aborts creation.
                throw new IllegalArgumentException("wrong document format: " + format);
            }
        }
        updateControls();
        // Watches layout changes to notice the soft keyboard appearing.
        contentRoot.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    @Override
    protected void onDestroy() {
        pager.unregisterOnPageChangeCallback(pageChangeListener);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // The receiver only listens between onResume and onPause, so notices posted while paused
        // are not shown.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(actionReceiver);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A right menu that was open when state was saved is reopened once.
        if (rightDrawerOpened) {
            slidingMenu.showSecondaryMenu();
            rightDrawerOpened = false;
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(actionReceiver,
                createUnsupportedFilter());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_ORIENTATION, orientation);
        outState.putBoolean(STATE_NEED_TO_LOG_DATA, needToLogData);
        outState.putLong(STATE_VERSION_ID, version.getVersionId());
        // Saved 1-based, matching what openVersion expects when restored in onCreate.
        outState.putInt(STATE_PAGE_NUMBER, pager.getCurrentItem() + 1);
        outState.putInt(STATE_UI_STATE, uiState.getFlags());
        outState.putBoolean(STATE_RIGHT_DRAWER_OPENED, slidingMenu.isSecondaryMenuShowing());
        outState.putLong(STATE_SEARCH_BACK_VERSION_ID, searchBackVersionId);
        outState.putInt(STATE_SEARCH_BACK_POSITION_INDEX, searchBackPosition);
        outState.putInt(STATE_ADMINISTRATION_BACK_PAGE_INDEX, adminBackPage);
        positionStore.saveState(outState);
        searchController.saveState(outState);
        readingPanel.saveState(outState);
        drawingTool.saveState(outState);
        playbackController.saveState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        readingPanel.registerUpdates();
        positionStore.start();
        updateControls();
        // Logged on every start unless needToLogData was cleared; trial means trial reading
        // without ownership.
        logDocumentOpened(version.getVersionId(), (version.isTrialReading() &&
                !version.isOwner()));
    }

    @Override
    protected void onStop() {
        readingPanel.unregisterUpdates();
        positionStore.stop();
        DefaultsProvider.getInstance().save(this);
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The current page learns about focus, and losing focus stops playback.
        PDFFragment fragment = getCurrentFragment();
        if (fragment != null) {
            fragment.setWindowFocused(hasFocus);
        }
        if (!hasFocus) {
            stopPlayback();
        }
    }

    @Override
    public void onLinkClicked(LinkInfo info) {
        // Internal links carry a 0-based document page; when the page changes, the old pager
        // position plus one is pushed as a back target.
        if (info.getUrl() == null) {
            int pagerIndex = resolvePageIndex(version, info.getDst());
            if (pagerIndex < 0) {
                return;
            }
            int currentIdx = pager.getCurrentItem();
            goToPage(pagerIndex);
            if (currentIdx != pagerIndex) {
                positionStore.pushPosition(version.getVersionId(), currentIdx + 1);
            }
            return;
        }
        // Media links request the media from the store and show a message dialog instead of
        // opening anything.
        if (LinkInfo.isMediaUrl(info)) {
            final long id = LinkInfo.requireMediaId(info);
            App.getDocumentStore().requestMedia(id);
            new AlertBuilder(this)
                    .setTitle(R.string.title_multimedia)
                    .setMessage(R.string.message_video_open_error)
                    .addButton(R.string.button_ok, R.drawable.ic_checkbox_marked,
                            null)
                    .create()
                    .show();
            return;
        } else {
            String url = info.getUrl();
            long versionId = version.getVersionId();
            // The analytics page is the 1-based document page.
            int page = getCurrentPageIndex() + 1;

            App.getAnalytics().logGoToUrl(versionId, page, url);

            if (LinkHelper.isMedialibUrl(url)) {
                LinkHelper.showMedialibWarning(url, this);
                return;
            }
            openUrl(url);
        }
    }

    @Override
    public void onTocElementSelected(JsonTOCElement element) {
        // Contents entries hold 1-based pages; a back position is pushed only when the page
        // actually changes.
        int pageIndex = element.getPageDst() - 1;
        int newPageIndex = resolvePageIndex(version, pageIndex);
        if (newPageIndex < 0) {
            return;
        }
        int oldPageIndex = pager.getCurrentItem();
        goToPage(newPageIndex);

        if (oldPageIndex != newPageIndex) {
            positionStore.pushPosition(version.getVersionId(), oldPageIndex+1);
        }
    }

    @Override
    public ActionMode startActionMode(ActionMode.Callback callback) {
        // Starting an action mode, such as text selection, stops playback.
        stopPlayback();
        return super.startActionMode(callback);
    }

    private final View.OnClickListener annotateClickListener =
            (v) -> onAnnotateClick(v);

    private final View.OnClickListener toggleClickListener =
            (v) -> onLockToggle(v);

    /**
     * Dragging only updates the labels; the pager jumps when the drag ends.
     */
    private final SeekBar.OnSeekBarChangeListener pageSeekListener =
            new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress,
                                              boolean fromUser) {
                    updateSeekLabel();
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    int position = seekBar.getProgress();
                    goToPage(position);
                    updatePageCounter();
                }
            };

    private final View.OnClickListener adminClickListener =
            (v) -> onAdminClick(v);

    private final View.OnClickListener purchaseClickListener =
            (v) -> onPurchaseClick(v);

    private final View.OnClickListener searchClickListener =
            (v) -> onSearchClick(v);

    private final View.OnClickListener contentsClickListener =
            (v) -> onContentsClick(v);

    private final View.OnClickListener libraryClickListener =
            (v) -> onLibraryClick(v);

    private final View.OnClickListener menuClickListener =
            (v) -> onMenuClick(v);

    /**
     * Both administration lists keep the current pager index as the back page and use the shared
     * request code, so onActivityResult handles their results.
     */
    private final View.OnClickListener menuItemClickListener = new View.OnClickListener() {

        private void saveBackPage() {
            adminBackPage = pager.getCurrentItem();
        }

        @Override
        public void onClick(View v) {
            slidingMenu.showContent();
            final int id = v.getId();
            final int mode;

            if (id == R.id.menu_search) {
                openSearch();
            } else if (id == R.id.menu_bookmarks) {
                saveBackPage();
                mode = AdministrationBaseActivity.MODE_BOOKMARKS;
                AdministrationSimpleActivity.start(ReaderActivity.this,
                        version.getVersionId(), mode, REQUEST_CODE_ADMINISTRATION);
                refreshFragments();
            } else if (id == R.id.menu_annotations) {
                saveBackPage();
                mode = AdministrationBaseActivity.MODE_ANNOTATIONS;
                AdministrationSimpleActivity.start(ReaderActivity.this,
                        version.getVersionId(), mode, REQUEST_CODE_ADMINISTRATION);
                refreshFragments();
            }
        }
    };

    private final View.OnClickListener shareClickListener =
            (v) -> onShareClick(v);

    private final ViewPager2.OnPageChangeCallback pageChangeListener = new ViewPager2.OnPageChangeCallback() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // While the pager scrolls, the current page's scroll is reset unless it is zooming.
            PDFFragment pdfFragment = getCurrentFragment();
            if (pdfFragment == null || pdfFragment.getPdfView() == null) {
                return;
            }
            if (!pdfFragment.isZooming()) {
                pdfFragment.getPdfView().resetScroll();
            }
        }

        @Override
        public void onPageSelected(int position) {
            // Selecting a page stops playback before the page-change work.
            stopPlayback();
            onPageChanged(position);
        }
    };

    private final Observer<Boolean> inputEnabledObserver = (b) -> onInputEnabledChanged(b);

    private final PagePositionTracker.Listener positionListener = new PagePositionTracker.Listener() {
        @Override
        public void onPositionSelected(long versionId, int page) {
            // page is a 1-based pager position as pushed; the same version just jumps, another
            // version is reopened, logged and its controls updated.
            if (version.getVersionId() == versionId) {
                goToPage(page - 1);
            } else {
                stopPlayback();
                pageSeekBar.setMax(0);
                final Version version = App.getDocumentStore().getVersion(versionId);
                searchController.close();
                openVersion(version, page);
                logDocumentOpened(version.getVersionId(), version.isTrialReading() &&
                        !version.isOwner());
                updateControls();
            }
        }
    };

    private final ReadingPanel.VersionListener versionChangeListener = new ReadingPanel.VersionListener() {
        @Override
        public void onVersionSelected(Version v) {
            // Picking the current version does nothing; otherwise the current position is pushed
            // so back returns to the old version, and the new one opens at its last stored page.
            if (v.getVersionId() != version.getVersionId()) {
                stopPlayback();
                int oldPageIndex = pager.getCurrentItem();
                positionStore.pushPosition(version.getVersionId(), oldPageIndex + 1);

                searchController.close();
                pageSeekBar.setMax(0);
                switchVersion(v);
                drawingTool.stopDrawing();
                logDocumentOpened(v.getVersionId(), (v.isTrialReading() && !v.isOwner()));
            }
        }
    };

    private final SearchNavigationController.SearchNavigationListener searchResultListener = new SearchNavigationController.SearchNavigationListener() {

        private void saveSearchBackState() {
            // Records the starting position only for the first selected result, before navigation
            // is shown.
            if (!searchController.isNavigationShown()) {
                searchBackVersionId = version.getVersionId();
                searchBackPosition = pager.getCurrentItem();
            }
        }

        @Override
        public void onResultsChanged(boolean autoselectFirst) {
            updateControls();
            broadcastInvalidatePage();
        }

        @Override
        public void onNavigationFinished() {
            // Example: a search started at pager index 3 of version A and ended elsewhere pushes A
            // with page 4; both fields are then reset.
            if (searchBackPosition != -1) {
                if ((version.getVersionId() != searchBackVersionId) ||
                        (pager.getCurrentItem() != searchBackPosition)) {
                    positionStore.pushPosition(searchBackVersionId, searchBackPosition + 1);
                }
                searchBackPosition = -1;
            }
            searchBackVersionId = -1L;
        }

        @Override
        public void onResultSelected(SearchResult result) {
            saveSearchBackState();
            // A result in another version opens it at the mapped pager index plus one, since
            // openVersion takes a 1-based position; an unreachable trial page leaves the reader
            // where it is.
            if (version.getVersionId() != result.getVersionId()) {
                Version otherVersion = App.getDocumentStore().getVersion(result.getVersionId());
                int pagerIndex = resolvePageIndex(otherVersion, result.getPage() - 1);
                if (pagerIndex >= 0) {
                    openVersion(otherVersion, pagerIndex + 1);
                }
                return;
            }
            int pagerIndex = resolvePageIndex(version, result.getPage() - 1);
            // Already on that page: only a redraw is requested so the new highlight appears.
            if (pager.getCurrentItem() == pagerIndex) {
                broadcastInvalidatePage();
                return;
            }
            if (pagerIndex >= 0) {
                goToPage(pagerIndex);
            }
        }
    };

    private final BroadcastReceiver actionReceiver = new BroadcastReceiver() {

        private void openPurchase(View v) {
            showPurchaseDialog();
        }

        @Override
        public void onReceive(Context c, Intent intent) {
            final String action = intent.getAction();
            if (action == null) {
                return;
            }
            // Purchase is offered for shop documents, or for type 3 documents that are not
            // archives and whose version is a shop version.
            final boolean shouldSuggestPurchase = (document.getDocumentType() == 3
                    && !document.isArchive() && version.isShop()) || document.isShop();
            AlertBuilder dialogBuilder = new AlertBuilder(ReaderActivity.this);
            dialogBuilder.setTitle(R.string.title_sorry);
            final int messageId;
            switch (action) {
                case "ACTION_ANNOTATIONS_UNSUPPORTED":
                    if (shouldSuggestPurchase) {
                        messageId = R.string.message_access_to_annotations_purchase;
                    } else {
                        messageId = R.string.message_access_to_annotations;
                    }
                    dialogBuilder.setMessage(messageId);
                    break;

                case "ACTION_BOOKMARKS_UNSUPPORTED":
                    if (shouldSuggestPurchase) {
                        messageId = R.string.message_access_to_bookmarks_purchase;
                    } else {
                        messageId = R.string.message_access_to_bookmarks;
                    }
                    dialogBuilder.setMessage(messageId);
                    break;

                case "ACTION_PAGE_UNSUPPORTED":
                    if (shouldSuggestPurchase) {
                        messageId = R.string.message_access_to_page_purchase;
                    } else {
                        messageId = R.string.message_access_to_page;
                    }
                    dialogBuilder.setMessage(messageId);
                    break;
            }
            // With a purchase offer a buy button opens the purchase dialog beside cancel;
            // otherwise only OK is shown.
            if (shouldSuggestPurchase) {
                dialogBuilder.setHighlightedPositiveButton(R.string.button_buy, R.drawable.ic_navigation_chevron_right,
                        R.drawable.button_background_accent, this::openPurchase);
                dialogBuilder.setNegativeButton(R.string.button_cancel, R.drawable.ic_checkbox_marked, null);
            } else {
                dialogBuilder.setPositiveButton(android.R.string.ok, R.drawable.ic_checkbox_marked, null);
            }
            dialogBuilder.create().show();
        }
    };

    private final DrawingTool.StateListener annotationCallback = (isOpen) -> onAnnotationsToggled(isOpen);

    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

        private boolean keyboardShown;

        @Override
        public void onGlobalLayout() {

            Rect visibleArea = new Rect();
            contentRoot.getWindowVisibleDisplayFrame(visibleArea);
            // Example: root height 2000 and visible bottom 1200 give a difference of 800, above
            // 300 (15 percent), so the keyboard counts as shown.
            int heightDiff = contentRoot.getRootView().getHeight() - visibleArea.bottom;
            boolean shown = heightDiff > contentRoot.getRootView().getHeight() *
                    0.15;
            // Broadcasts only on the change from hidden to shown; keyboardShown keeps the last
            // result.
            if (shown && !keyboardShown) {
                // notify that the keyboard has just been shown
                Intent intent = new Intent("ACTION_ON_GLOBAL_LAYOUT");
                LocalBroadcastManager.getInstance(ReaderActivity.this).sendBroadcast(intent);
            }
            keyboardShown = shown;
        }
    };

    private final View.OnClickListener playClickListener = (v) -> onPlayClick(v);

    private final Observer<PlaybackController.State> playbackStateObserver = (state) -> onPlaybackStateChanged(state);

    /**
     * Bit flags read by updateControls: bit 0 controls, bit 1 top bar, bit 2 action mode; a new
     * instance starts with flags 3.
     */
    public static class UiState {

        private int flags = 0;

        UiState() {
            setFlag(0, true);
            setFlag(1, true);
            setFlag(2, false);
        }

        public final boolean isFlagSet(final int state) {
            // True when the bit at that position is set, e.g. flags 5 give true for 0 and 2 and
            // false for 1.
            return ((1 << state) & flags) > 0;
        }

        int getFlags() {
            return flags;
        }

        /**
         * Replaces every bit at once, as done when restoring saved state.
         */
        void setFlags(final int flags) {
            this.flags = flags;
        }

        public final void setFlag(final int state, final boolean set) {
            // Example: flags 3 with setFlag(1, false) give ~2 & 3 = 1; then setFlag(2, true) gives
            // 4 | 1 = 5.
            final int bit = 1 << state;
            flags = set ? bit | flags : ~bit & flags;
        }
    }
}
