/*
 * Shows the user's library as a grid or list, with a search field and category selection as
 * filters, a reading panel of opened versions, and action callbacks for each document. Each
 * document action looks up all versions of the document through the sync manager, picks a version
 * by download state, ownership or highest id, and then tells the document store to start, resume,
 * cancel or delete a download. Sync, pak, read-rights and annotation-group listeners are
 * registered in onResume and removed in onPause, and their callbacks refresh the adapter, the
 * login row and the pak counter. Incoming intents go to an IntentHandler, which hands them to the
 * IntentRouter on the UI thread; the handler is dispatched on state restore and in onStop.
 */
package de.welralia.lookup.ui.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.softproduct.mylbw.api.impl.dto.ReaderLoginDTO;
import com.softproduct.mylbw.model.Document;
import com.softproduct.mylbw.model.Pak;
import com.softproduct.mylbw.model.Version;

import de.welralia.lookup.App;
import de.welralia.lookup.R;
import de.welralia.lookup.service.FcmRegistrationService;
import de.welralia.lookup.ui.activity.base.BaseActivity;
import de.welralia.lookup.ui.fragment.LibrarySortFragment;
import de.welralia.lookup.ui.fragment.NewsFragment;
import de.welralia.lookup.ui.fragment.PDFFragment;
import de.welralia.lookup.ui.fragment.SubscribeToAnnotationGroupDialog;
import de.welralia.lookup.ui.fragment.UserSettingsFragment;
import de.welralia.lookup.ui.fragment.libraryversions.LibraryVersionsFragment;
import de.welralia.lookup.ui.fragment.printshop.PrintShopDialog;
import de.welralia.lookup.ui.fragment.purchase.PurchaseVersionFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import unnamed.AccessRightsObserver;
import unnamed.AlertBuilder;
import unnamed.AccessLevel;
import unnamed.AnalyticsTracker;
import unnamed.AnnotationGroupListener;
import unnamed.AnnotationSync;
import unnamed.ApiException;
import unnamed.AuthManager;
import unnamed.CategoryMenuController;
import unnamed.DefaultValues;
import unnamed.DialogHelper;
import unnamed.DocumentDownloader;
import unnamed.DocumentItem;
import unnamed.DownloadContextProvider;
import unnamed.DownloadEvent;
import unnamed.EndlessScrollListener;
import unnamed.ErrorMessageHelper;
import unnamed.ImageLoader;
import unnamed.IntentCallback;
import unnamed.IntentHandler;
import unnamed.IntentRouter;
import unnamed.KeyboardUtils;
import unnamed.LibraryAdapter;
import unnamed.NewsFeedManager;
import unnamed.Preferences;
import unnamed.ReadRightsListener;
import unnamed.ReadingItemDecoration;
import unnamed.ReadingPanel;
import unnamed.SyncCallback;

/**
 * Also takes the choices made in the versions dialog through onVersionSelected and
 * onPrintShopVersionSelected, so a version picked there opens the purchase or print shop dialog
 * from this activity.
 */
public class LibraryActivity extends BaseActivity implements LibraryVersionsFragment.VersionActionListener, PDFFragment.Listener {

    private static final String TAG = "LibraryActivity";

    private RecyclerView recyclerView;
    /**
     * Created in setupRecyclerView. It holds the selected document and the filter text, so
     * listeners that touch it must not run before onCreate has built it.
     */
    private LibraryAdapter adapter;

    /**
     * Pak row in the action bar, plus the counter text inside it; updateLibraryStatus shows, hides
     * or fills them according to DefaultValues.defaultOpenState.
     */
    private View pakInfoView;
    private TextView pakCountText;

    private EditText searchField;
    private View sortView;
    private View newsButton;
    private View developerSettingsView;
    private View userSettingsView;
    private View accountView;
    private View accountHintView;
    private View syncButton;
    private RadioButton gridModeButton;
    private RadioButton listModeButton;

    private SwipeRefreshLayout refreshLayout;

    private ReadingPanel readingPanel;
    /**
     * Category selection; each change refilters the adapter through selectionListener. Its state
     * is saved and restored together with the adapter's and the reading panel's.
     */
    private CategoryMenuController selectionTracker;

    private IntentRouter intentRouter;
    /**
     * Replaced by onNewIntent with a handler bound to the new intent. startLibrarySync passes the
     * current handler to requestUpdate, and onStop dispatches it.
     */
    private IntentHandler intentHandler;

    /**
     * Built in onCreate. getDownloadContext returns it, so that method gives null before onCreate;
     * the news button uses it to start a search.
     */
    private DocumentDownloader documentDownloader;

    /**
     * Action callbacks for the tiles. Most handlers fetch the document's versions from the sync
     * manager and choose among them. After acting, they clear the selected document so the action
     * overlay closes.
     */
    private final LibraryAdapter.LibraryItemListener libraryItemListener = new LibraryAdapter.LibraryItemListener() {
        @Override
        public void onDeleteClicked(DocumentItem documentItem) {
            List<Version> versions = App.getSyncManager().getVersions(documentItem);

            // Deleting is allowed only when no version of the document is downloading. If any
            // version is downloading, the click does nothing at all: no dialog, and the selection
            // is not cleared.
            boolean isDownloading = false;
            for (Version version : versions) {
                if (version.isDownloading()) {
                    isDownloading = true;
                    break;
                }
            }
            if (!isDownloading) {
                final AlertBuilder builder = new AlertBuilder(LibraryActivity.this);
                builder.setTitle(R.string.dialog_title_delete);

                builder.setMessage(R.string.delete_document_message);
                builder.setPositiveButton(R.string.delete_confirm, R.drawable.ic_dialog_ok, v -> deleteVersions(versions, v));
                builder.setNegativeButton(R.string.text_button_cancel, R.drawable.ic_dialog_cancel, null);

                builder.create().show();
                // The selection is cleared as soon as the dialog appears, before the user answers
                // it, so cancelling also closes the overlay.
                clearSelection();
            }
        }

        // Only versions marked downloaded are touched. For each one the local files are deleted
        // and any download job is cancelled, and then refreshVersion has the sync manager reload
        // the version so the tile shows the new state.
        private void deleteVersions(List<Version> versions, View view) {
            for (Version version : versions) {
                if (version.isDownloaded()) {
                    App.getDocumentStore().deleteVersion(version.getVersionId());
                    App.getDocumentStore().cancelDownload(version.getVersionId());
                    App.getSyncManager().refreshVersion(version.getVersionId());
                }
            }
        }

        @Override
        public void onDocumentClicked(DocumentItem documentItem) {
            // clicked on the document without any action
            Version version = App.getSyncManager().getDownloadedVersion(documentItem, true);

            if (version == null) {
                DocumentInfoActivity.launch(documentItem, LibraryActivity.this);
            } else {
                App.getDocumentStore().markOpened(version.getVersionId());
                readingPanel.reloadVersions();

                ReaderActivity.startWithVersion(version.getVersionId(), LibraryActivity.this);
            }
        }

        @Override
        public void onReadingListClicked(DocumentItem documentItem) {
            List<Version> versions = App.getSyncManager().getVersions(documentItem);
            // Picks the highest id among the downloaded versions. For example, with downloaded ids
            // 12 and 15 and a not-downloaded 20, the result is 15.
            long versionId = -1;
            for (Version version : versions) {
                if (version.isDownloaded() && version.getVersionId() > versionId) {
                    versionId = version.getVersionId();
                }
            }
            // Toggles: a version the reading panel already contains is taken off the desk, otherwise it is
            // marked opened.
            if (readingPanel.hasVersion(versionId)) {
                App.getDocumentStore().removeFromDesk(versionId);
            } else {
                App.getDocumentStore().markOpened(versionId);
            }
            clearSelection();
        }

        @Override
        public void onPrintShopClicked(DocumentItem documentItem) {
            // The selection is cleared first, so the overlay closes even when the document has no
            // print shop version.
            clearSelection();
            List<Version> versions = App.getSyncManager().getVersions(documentItem);
            List<Version> printShopVersions = new ArrayList<Version>();
            for (Version version : versions) {
                if (version.isPrintShop()) {
                    printShopVersions.add(version);
                }
            }
            // Two or more print shop versions open a list to choose from, exactly one opens the
            // print shop dialog for it directly, and none does nothing.
            if (printShopVersions.size() > 1) {
                LibraryVersionsFragment fragment = LibraryVersionsFragment.newPrintShopInstance(documentItem);
                showDialog(fragment);
            } else if (printShopVersions.size() == 1) {
                PrintShopDialog.show(printShopVersions.get(0).getVersionId(), getSupportFragmentManager());
            }
        }

        @Override
        public void onResumeDownloadClicked(DocumentItem documentItem) {
            // resume suspended download
            List<Version> versions = App.getSyncManager().getVersions(documentItem);
            List<Version> suspendedVersions = new ArrayList<Version>();
            for (Version version : versions) {
                // A suspended download is a version flagged downloading whose job in the task
                // store is NOT_RUNNING.
                if (version.isDownloading() && App.getTaskStore().getDownloadJob(version.getVersionId()).getState() == DownloadEvent.DownloadState.NOT_RUNNING) {
                    // Each match is inserted at the front, so versions are resumed in reverse list
                    // order. For example, A then B in getVersions are resumed as B, then A.
                    suspendedVersions.add(0, version);
                }
            }
            // The selection is cleared only when at least one download was resumed.
            if (suspendedVersions.size() > 0) {
                for (Version version : suspendedVersions) {
                    App.getDocumentStore().resumeDownload(version.getVersionId());
                    App.getSyncManager().refreshVersion(version.getVersionId());
                }
                clearSelection();
            }
        }

        @Override
        public void onLoadTrialClicked(DocumentItem documentItem) {
            // load trial
            List<Version> versions = App.getSyncManager().getVersions(documentItem);
            long versionId = -1;
            for (Version version : versions) {
                // A trial candidate is a version that is not owned, allows trial reading and is
                // not yet downloaded. The highest such id is downloaded; if none qualifies,
                // versionId stays -1 and nothing happens.
                if (!version.isOwner() && version.isTrialReading() && !version.isDownloaded()) {
                    if (version.getVersionId() > versionId) {
                        versionId = version.getVersionId();
                    }
                }
            }
            if (versionId >= 0) {
                App.getDocumentStore().startDownload(versionId);
                App.getSyncManager().refreshVersion(versionId);
                clearSelection();
            }
        }

        @Override
        public void onVersionsClicked(DocumentItem documentItem) {
            // shows versions
            clearSelection();
            LibraryVersionsFragment fragment = LibraryVersionsFragment.newInstance(documentItem);
            showDialog(fragment);
        }

        @Override
        public void onPurchaseClicked(DocumentItem documentItem) {
            // can be purchased
            long itemId = documentItem.getItemId();
            clearSelection();
            // The purchase dialog is built from the document's item id here, while
            // onVersionSelected builds it from a version id.
            PurchaseVersionFragment fragment = PurchaseVersionFragment.newInstance(itemId);
            showDialog(fragment);
        }

        @Override
        public void onInfoClicked(DocumentItem documentItem) {
            // show details
            DocumentInfoActivity.launch(documentItem, LibraryActivity.this);
        }

        @Override
        public void onDownloadingClicked(DocumentItem documentItem) {
            List<Version> versions = App.getSyncManager().getVersions(documentItem);
            List<Version> queuedVersions = new ArrayList<Version>();
            long versionId = -1;
            // Downloading versions whose job is NOT_RUNNING are collected as queued. A job
            // IN_PROGRESS sets versionId and stops the loop. Any other downloading state also sets
            // versionId, but the loop goes on, so a later version can still replace it.
            for (Version version : versions) {
                if (version.isDownloading() && App.getTaskStore().getDownloadJob(version.getVersionId()).getState() == DownloadEvent.DownloadState.NOT_RUNNING) {
                    queuedVersions.add(version);
                } else if (version.isDownloading() && App.getTaskStore().getDownloadJob(version.getVersionId()).getState() == DownloadEvent.DownloadState.IN_PROGRESS) {
                    versionId = version.getVersionId();
                    break;
                } else {
                    if (version.isDownloading()) {
                        versionId = version.getVersionId();
                    }
                }
            }
            // With a chosen version, startDownload runs on a new thread and the selection is
            // cleared. With none, every queued version is cancelled instead, and the selection
            // stays. For example, [A queued, B in progress] starts B and leaves A alone, while [A
            // queued] alone cancels A.
            if (versionId != -1) {
                startDownloadAsync(versionId);
                clearSelection();
            } else if (queuedVersions.size() > 0) {
                for (Version version : queuedVersions) {
                    App.getDocumentStore().cancelDownload(version.getVersionId());
                }
            }
        }

        @Override
        public void onDownloadClicked(DocumentItem documentItem) {
            // add purchased document to the download queue
            List<Version> versions = App.getSyncManager().getVersions(documentItem);
            long versionId = -1;
            for (Version version : versions) {
                // Downloads the highest-id version the user owns that is not yet downloaded. If
                // every owned version is already downloaded, the click does nothing.
                if (version.isOwner() && !version.isDownloaded() && version.getVersionId() > versionId) {
                    versionId = version.getVersionId();
                }
            }
            if (versionId >= 0) {
                App.getDocumentStore().startDownload(versionId);
                App.getSyncManager().refreshVersion(versionId);
                clearSelection();
            }
        }

        @Override
        public void onShowActionsClicked(DocumentItem documentItem) {
            // show actions
            DocumentItem selectedDocument = adapter.getSelectedDocument();

            boolean oneIsCompleted = false;
            boolean oneIsDownloading = false;

            for (Version version : App.getSyncManager().getVersions(documentItem)) {
                oneIsCompleted |= version.isDownloaded();
                oneIsDownloading |= version.isDownloading();
            }
            if (selectedDocument != null && selectedDocument.equals(documentItem)) {
                clearSelection();
            } else if (oneIsCompleted && !oneIsDownloading) {
                clearSelection();
                // The old selection is cleared and rebound first, then the new one is set and
                // rebound, so only one tile shows the overlay.
                adapter.setSelectedDocument(documentItem);
                updateDocument(documentItem);
            }
        }
    };

    /**
     * Not attached to the RecyclerView directly. It is passed to the EndlessScrollListener in
     * setupRecyclerView, which receives the scroll events.
     */
    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            // Any movement drops the selected document; the fall-through after the settling case
            // only reaches the break.
            switch (newState) {
                case RecyclerView.SCROLL_STATE_DRAGGING:
                case RecyclerView.SCROLL_STATE_SETTLING:
                    clearSelection();
                case RecyclerView.SCROLL_STATE_IDLE:
                default:
                    break;
            }
        }
    };

    /**
     * If the login store reports a sync running, startSync is called on it. Otherwise rights are
     * refreshed, unless the annotation sync is in ANNOTATIONS_SYNCING; in that case nothing
     * happens.
     */
    private void syncAnnotations() {
        if (App.getLoginStore().isSyncRunning()) {
            App.getLoginStore().startSync();
        } else if (App.getTaskStore().getAnnotationSync().getState() != AnnotationSync.SyncState.ANNOTATIONS_SYNCING) {
            App.getLoginStore().refreshRights();
        }
    }

    /**
     * All dialogs share one tag. Any fragment already under that tag is removed in the same
     * transaction, so showing a new dialog replaces the previous one. The back stack entry lets
     * Back dismiss it.
     */
    private void showDialog(DialogFragment dialogFragment) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment prev = fm.findFragmentByTag("DIALOG_FRAGMENT_TAG");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        dialogFragment.show(ft, "DIALOG_FRAGMENT_TAG");
    }

    /**
     * A lost read right is requested again, but not while annotations are syncing. Both a received
     * answer and a failed request lead to checkLoginState, so the library sync can still start
     * after a failure.
     */
    private final ReadRightsListener readRightsListener = new ReadRightsListener() {
        @Override
        public void onReadRightsChanged(boolean hasReadRights) {
            if (!hasReadRights && (App.getTaskStore().getAnnotationSync().getState() != AnnotationSync.SyncState.ANNOTATIONS_SYNCING)) {
                App.getLoginStore().refreshRights();
            }
        }

        @Override
        public void onReadRightsReceived(boolean hasReadRights) {
            checkLoginState();
        }

        @Override
        public void onReadRightsRequestFailed(ApiException exception) {
            Log.e(TAG, "rabrs read rights request failed", exception);
            checkLoginState();
        }
    };

    /**
     * The notifier's callbacks post their UI work with runOnUiThread. isSubscriptionDialogShown
     * answers straight from the fragment manager, without posting.
     */
    private final AnnotationGroupListener annotationGroupListener = new AnnotationGroupListener() {
        @Override
        public void onGroupMessage(String message) {
            runOnUiThread(() -> showGroupMessage(message));
        }

        @Override
        public void onSubscriptionRequested(String senderName, String senderCode, String subject) {
            runOnUiThread(() -> showSubscribeDialog(senderName, senderCode, subject));
        }

        @Override
        public boolean isSubscriptionDialogShown() {
            return SubscribeToAnnotationGroupDialog.isShowing(getSupportFragmentManager());
        }

        @Override
        public void onSubscriptionFailed(String message) {
            runOnUiThread(() -> showGroupError(message));
        }

        private void showGroupError(String errorMessage) {
            String msg = getString(R.string.annotation_group_error_message, errorMessage);
            DialogHelper.showTextDialog(LibraryActivity.this, msg);
        }

        private void showSubscribeDialog(String senderName, String senderCode, String subject) {
            SubscribeToAnnotationGroupDialog.showDialog(senderName, senderCode, subject, getSupportFragmentManager());
        }

        private void showGroupMessage(String message) {
            // show does not wait for the user, so syncAnnotations runs right after the dialog
            // appears, not after it is closed.
            ErrorMessageHelper.createMessage(LibraryActivity.this, message, -1)
                    .setNeutralButton(R.string.text_button_ok, R.drawable.ic_dialog_ok, null)
                    .create()
                    .show();
            syncAnnotations();
        }
    };

    /**
     * Turns auto sync on and hides the pull spinner at once. It then starts a forced library sync,
     * an annotation sync, a remote refresh and a news sync.
     */
    private final SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            App.getUserStore().setAutoSync(true);
            refreshLayout.setRefreshing(false);
            App.getSyncManager().sync(true, null);
            syncAnnotations();
            refreshRemoteData();
            App.getSessionManager().getNewsFeedManager().startSync();
        }
    };

    private final View.OnClickListener developerSettingsClickListener = v -> openDeveloperSettings(v);

    private final View.OnClickListener userSettingsClickListener = v -> openUserSettings(v);

    private final View.OnClickListener accountClickListener = v -> openAccounts(v);

    private final TextView.OnEditorActionListener searchEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Search applies the raw text, while the text watcher applies trimmed text. Returning
            // false leaves the default handling of the key to the field.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                String text = searchField.getText().toString();
                adapter.setFilterText(text);
                KeyboardUtils.hideKeyboard(LibraryActivity.this, v);
            }
            return false;
        }
    };

    private final TextWatcher searchTextWatcher = new KeyboardUtils.TextWatcherAdapter() {
        @Override
        public void afterTextChanged(Editable s) {
            // Filters on every edit with trimmed text; for example, "  tax " filters as "tax".
            String text = s.toString().trim();
            adapter.setFilterText(text);
        }
    };


    private final CategoryMenuController.SelectionListener selectionListener = new CategoryMenuController.SelectionListener() {
        @Override
        public void onSelectionChanged(List<Long> selectedIds) {
            adapter.refilter();
        }
    };

    /**
     * The sort fragment keeps sortDismissListener. When the activity is recreated, onCreate hands
     * the new instance's listener to an existing sort fragment through updateListener.
     */
    private final View.OnClickListener sortClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            final LibrarySortFragment fragment = LibrarySortFragment.newInstance(sortDismissListener);
            fragment.show(getSupportFragmentManager(), LibrarySortFragment.TAG);
        }
    };

    /**
     * Attached to syncButton in setupRecyclerView. News needs an active pak; without one, an info
     * dialog explains that an activation code is needed.
     */
    private final View.OnClickListener newsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (!App.getSessionManager().hasActivePak()) {
                new AlertBuilder(LibraryActivity.this)
                        .setTitle(R.string.dialog_title_info)
                        .setMessage(R.string.news_needs_activation_code)
                        .setPositiveButton(R.string.text_button_ok, R.drawable.ic_dialog_ok, null)
                        .create()
                        .show();
            } else {
                NewsFragment.newInstance(null, newsFragmentListener).show(getSupportFragmentManager(), NewsFragment.TAG);
            }
        }
    };

    /**
     * Closing the sort dialog reloads the sync manager's data, so the new order is applied.
     */
    private final LibrarySortFragment.LibrarySortDismissListener sortDismissListener = () -> reloadLibrary();

    /**
     * After news has been viewed, the pak counter is recomputed.
     */
    private final NewsFragment.OnNewsViewedListener newsFragmentListener = () -> updateLibraryStatus();

    private final ReadingPanel.VersionListener versionListener = (v) -> openVersion(v);

    private final View.OnClickListener viewModeClickListener = v -> onViewModeClicked(v);

    /**
     * A sync request from the document store runs the login check. That check then either starts a
     * login or calls checkLoginState.
     */
    private final AccessRightsObserver.AccessRightsState syncEventListener = new SyncCallback() {
        @Override
        public void onSyncRequested() {
            processPendingAction();
        }
    };

    /**
     * May be called off the UI thread, so the counter update is posted with runOnUiThread. The
     * forceSuspend flag is not acted on, and the listener returns false.
     */
    private final NewsFeedManager.NewsSyncListener pakListener = (pakList, forceSuspend) -> onPakListChanged(pakList, forceSuspend);

    @Override
    public DownloadContextProvider getDownloadContext() {
        return documentDownloader;
    }

    @SuppressLint("InflateParams")
    protected void initViews() {
        // Relies on setupActionBar having installed R.layout.actionbar_library as the custom view.
        // The grid and list buttons may be missing from that layout, which setupRecyclerView
        // checks for.
        View customView = getSafeActionBar().getCustomView();

        developerSettingsView = customView.findViewById(R.id.developerSettings);
        gridModeButton = customView.findViewById(R.id.gridModeButton);
        listModeButton = customView.findViewById(R.id.listModeButton);

        userSettingsView = customView.findViewById(R.id.userSettings);
        accountView = customView.findViewById(R.id.account);
        accountHintView = customView.findViewById(R.id.accountHint);
        pakInfoView = customView.findViewById(R.id.pakListTitle);
        syncButton = customView.findViewById(R.id.pakListSync);
        pakCountText = customView.findViewById(R.id.pakCount);

        refreshLayout = findViewById(R.id.refreshLayout);
        recyclerView = findViewById(R.id.recyclerView);
        searchField = findViewById(R.id.searchField);
        sortView = findViewById(R.id.sort);
        newsButton = findViewById(R.id.newsButton);
    }

    protected void setupRecyclerView(Bundle savedInstanceState) {
        LibraryAdapter.ViewMode viewMode;
        // The mode depends on the app name: "Android Phone" starts in list mode, any other name in
        // grid mode.
        if (App.getAppName().equals("Android Phone")) {
            viewMode = LibraryAdapter.ViewMode.LIST;
        } else {
            viewMode = LibraryAdapter.ViewMode.GRID;
        }
        adapter = new LibraryAdapter(
                this,
                libraryItemListener,
                App.getSyncManager(),
                new SimpleDateFormat("dd.MM.yy", Locale.US),
                selectionTracker,
                savedInstanceState,
                viewMode,
                false);
        int screenWidth = KeyboardUtils.getScreenWidth(this);
        int itemWidth = getResources().getDimensionPixelSize(R.dimen.library_item_width);
        // Integer division gives the number of columns. For example, a 1080 px screen with 300 px
        // items gives 3.
        final int spanCount = screenWidth / itemWidth;
        GridLayoutManager manager = new GridLayoutManager(this, spanCount);
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Positions the adapter reports as full span take the whole row of spanCount
                // columns; all others take one column.
                return adapter.isFullSpan(position) ? spanCount : 1;
            }
        });
        recyclerView.addItemDecoration(new ReadingItemDecoration(recyclerView, adapter));
        SimpleItemAnimator animator = (SimpleItemAnimator) recyclerView.getItemAnimator();
        if (animator != null) {
            // Turning off change animations makes notifyDocument and notifyVersion rebind tiles in
            // place, without a crossfade.
            animator.setSupportsChangeAnimations(false);
        }
        recyclerView.setLayoutManager(manager);
        recyclerView.setAdapter(adapter);
        // Both EndlessScrollListener flags are true on devices with fewer than four processors.
        // scrollListener is passed along so selection clearing still happens on scroll.
        recyclerView.addOnScrollListener(new EndlessScrollListener(ImageLoader.getInstance(), Runtime.getRuntime().availableProcessors() < 4, Runtime.getRuntime().availableProcessors() < 4, scrollListener));

        refreshLayout.setOnRefreshListener(refreshListener);


        searchField.setOnEditorActionListener(searchEditorActionListener);
        searchField.addTextChangedListener(searchTextWatcher);

        developerSettingsView.setOnClickListener(developerSettingsClickListener);
        userSettingsView.setOnClickListener(userSettingsClickListener);
        accountView.setOnClickListener(accountClickListener);

        if (gridModeButton != null) {
            gridModeButton.setOnClickListener(viewModeClickListener);
        }
        if (listModeButton != null) {
            listModeButton.setOnClickListener(viewModeClickListener);
        }

        // The developer settings view has a click listener attached but is hidden, so it cannot be
        // reached from this screen.
        developerSettingsView.setVisibility(View.GONE);
        sortView.setOnClickListener(sortClickListener);
        syncButton.setOnClickListener(newsClickListener);

        // newsButton starts a document search through documentDownloader.
        newsButton.setOnClickListener(v -> onSyncClicked(v));
    }

    /**
     * With no login pending, the library sync starts at once. While a login is pending, a
     * signed-in user who is not a guest and has no stored LOGOUT credential gets a warning, and
     * the sync waits on the dialog buttons. A non-guest with an empty user name is turned into a
     * guest and syncs. A non-guest who has the credential returns without syncing, and a guest
     * syncs.
     */
    private void checkLoginState() {
        if (Preferences.isLoginPending()) {
            final String userName = App.getLoginStore().getUserName();

            AuthManager.Credential credential =
                    App.getAuthManager().findCredential(AuthManager.Credential.CredentialAction.LOGOUT,
                            AuthManager.Credential.CredentialSource.READER, userName);
            if (!Preferences.isGuestMode() && !TextUtils.isEmpty(userName) && credential == null) {
                new AlertBuilder(this)
                        .setTitle(R.string.dialog_title_warning)
                        .setMessage(getString(R.string.library_logout_pending_message, userName))
                        .setPositiveButton(R.string.continue_as_guest, R.drawable.ic_dialog_ok, v -> onLogoutConfirmed(v))
                        .setNegativeButton(R.string.button_cancel, R.drawable.ic_dialog_cancel, v -> onSignOutRequested(v))
                        .create()
                        .show();
                return;
            } else if (!Preferences.isGuestMode() && TextUtils.isEmpty(userName)) {
                Preferences.setGuestMode(true);
            } else {
                if (!Preferences.isGuestMode()) {
                    return;
                }
            }
        }
        startLibrarySync();
    }

    /**
     * "Continue as guest" switches to guest mode and starts the library sync that checkLoginState
     * held back.
     */
    private void onLogoutConfirmed(View v) {
        Preferences.setGuestMode(true);
        startLibrarySync();
    }

    /**
     * The dialog's cancel button logs the user out instead of syncing.
     */
    private static void onSignOutRequested(View v) {
        App.getAuthManager().logout();
    }

    private void onSyncClicked(View v) {
        documentDownloader.startSearch(getSupportFragmentManager(), false, null);
    }

    /**
     * Called from the session manager's pak listener. The list and the flag are not read; the
     * counter is refreshed on the UI thread.
     */
    private boolean onPakListChanged(List pakList, boolean mustKillApp) {
        runOnUiThread(() -> updateLibraryStatus());
        return false;
    }

    private void openDeveloperSettings(View v) {
        Intent intent = new Intent(LibraryActivity.this, DeveloperSettingsActivity.class);
        startActivity(intent);
    }

    private void openUserSettings(View v) {
        UserSettingsFragment fragment = new UserSettingsFragment();
        showDialog(fragment);
    }

    private void openAccounts(View v) {
        startActivity(new Intent(this, AccountsActivity.class));
    }

    private static void reloadLibrary() {
        App.getSyncManager().reloadData();
    }

    private void openVersion(Version version) {
        ReaderActivity.startWithVersion(version.getVersionId(), this);
    }

    /**
     * Only the two mode button ids change the view mode; any other id is ignored.
     */
    private void onViewModeClicked(View v) {
        switch (v.getId()) {
            case R.id.gridModeButton:
                adapter.setViewMode(LibraryAdapter.ViewMode.GRID);
                break;
            case R.id.listModeButton:
                adapter.setViewMode(LibraryAdapter.ViewMode.LIST);
                break;
        }
    }

    @Override
    protected void setupActionBar() {
        super.setupActionBar();
        // The custom view set here is the one initViews searches, so this must run before
        // initViews.
        getSafeActionBar().setCustomView(R.layout.actionbar_library);
    }

    /**
     * Rebinds the tile only when a document was actually selected; with no selection it does
     * nothing.
     */
    private void clearSelection() {
        final DocumentItem selected = adapter.getSelectedDocument();
        if (selected != null) {
            adapter.setSelectedDocument(null);
            updateDocument(selected);
        }
    }

    private void refreshRemoteData() {
        App.getDocumentStore().syncRemote();
    }

    private void processPendingAction() {
        // If the default restriction is not NONE and a user name is stored, a login is started and
        // checkLoginState is skipped. Otherwise the pending-login check runs, and it can start the
        // library sync.
        if (DefaultValues.defaultRestriction != AccessLevel.NONE && !TextUtils.isEmpty(App.getLoginStore().getUserName())) {
            App.getAuthManager().startLogin();
        } else {
            checkLoginState();
        }
    }

    private void startLibrarySync() {
        // Passes the current intentHandler, so the update request is tied to the intent that is
        // active at that moment.
        App.getSyncManager().requestUpdate(intentHandler);
        syncAnnotations();
    }

    private void updateVersion(Document document, Version version) {
        adapter.notifyVersion(document, version);
    }

    private void updateDocument(DocumentItem document) {
        adapter.notifyDocument(document);
    }

    private void updateLibraryStatus() {
        // Under PAK_REQUIRED_FOR_ACCESS the counter appears only with an active pak and a count
        // above 0; for example, 3 shows "3", while no pak hides it and sets its text to null. OPEN
        // and PAK_REQUIRED_FOR_READ read the count without checking for an active pak and show it
        // when it is above 0. RESTRICTED hides the pak row and disables the button.
        switch (DefaultValues.defaultOpenState) {
            case PAK_REQUIRED_FOR_ACCESS:
                final boolean ownPak = App.getSessionManager().hasActivePak();
                int count = 0;
                pakInfoView.setVisibility(View.VISIBLE);
                syncButton.setEnabled(true);
                boolean showMessage = false;
                if (ownPak) {
                    count = App.getSessionManager().getPakInfo().getCount();
                    showMessage = count > 0;
                    pakCountText.setText(String.valueOf(count));
                }
                pakCountText.setText(showMessage ? String.valueOf(count) : null);
                pakCountText.setVisibility(showMessage ? View.VISIBLE : View.GONE);
                break;
            case OPEN:
            case PAK_REQUIRED_FOR_READ:
                final int pakCount = App.getSessionManager().getPakInfo().getCount();
                pakInfoView.setVisibility(View.VISIBLE);
                syncButton.setEnabled(true);
                pakCountText.setVisibility(pakCount > 0 ? View.VISIBLE : View.GONE);
                pakCountText.setText(String.valueOf(pakCount));
                break;
            case RESTRICTED:
                pakInfoView.setVisibility(View.GONE);
                syncButton.setEnabled(false);
                break;
        }
    }

    /**
     * Reloads the reading panel, then the categories, then refilters, so the filter uses the
     * freshly loaded categories.
     */
    private void refreshAll() {
        readingPanel.reloadVersions();
        selectionTracker.loadCategories();
        adapter.refilter();
    }

    private void updateLoginUi() {
        if (!TextUtils.isEmpty(App.getLoginStore().getUserName())) {
            // The account view may not be a TextView in every layout, so its label changes only
            // when it is one; the hint shows only while a user name is stored.
            if (accountView instanceof TextView) {
                ((TextView) accountView).setText(R.string.library_account_signed_in);
            }
            accountHintView.setVisibility(View.VISIBLE);
        } else {
            if (accountView instanceof TextView) {
                ((TextView) accountView).setText(R.string.library_account_sign_in);
            }
            accountHintView.setVisibility(View.GONE);
        }
    }

    @Override
    protected boolean shouldShowSyncBanner() {
        return true;
    }

    @Override
    protected boolean shouldShowReaderBanner() {
        return true;
    }

    @Override
    public void onPakSynced(Pak pak, boolean success) {
        super.onPakSynced(pak, success);
        // Pak events from the base class can change the pak count, so the counter is recomputed
        // after each one.
        updateLibraryStatus();
    }

    @Override
    public void showPakErrors(List<Pak> pakList) {
        super.showPakErrors(pakList);
        updateLibraryStatus();
    }

    @Override
    public void onSyncUpdated() {
        super.onSyncUpdated();
        // Ends the pull-to-refresh spinner, then reloads the panel, categories and filter. FCM
        // registration is tried after each sync until the preference records it as done.
        refreshLayout.setRefreshing(false);
        refreshAll();
        if (!Preferences.isFcmRegistered()) {
            FcmRegistrationService.register(this);
        }
    }

    @Override
    public void onPakUpdated(Pak pak, boolean success) {
        super.onPakUpdated(pak, success);
        updateLibraryStatus();
    }

    @Override
    public void showLoginError(String login, String errorCode) {
        super.showLoginError(login, errorCode);
    }

    @Override
    public void onDocumentFailed(Document document, Version version, ApiException e) {
        super.onDocumentFailed(document, version, e);
        AlertBuilder builder = null;
        // Offline failures show the offline message. Online failures that are reader-login errors
        // get no dialog here; all other online failures show the online message.
        if (!App.isOnline()) {
            builder = ErrorMessageHelper.showExceptionMessage(this, e, R.string.download_failed_offline);
        } else {
            if (ErrorMessageHelper.isReaderLoginError(e)) {
                return;
            } else {
                builder = ErrorMessageHelper.showExceptionMessage(this, e, R.string.download_failed_online);
            }
        }
        builder.setNeutralButton(R.string.text_button_ok, R.drawable.ic_dialog_ok, null).create().show();
    }

    @Override
    public void onDocumentUpdated(Document document, Version version) {
        super.onDocumentUpdated(document, version);
        // Rebinds only the affected version's tile through the adapter.
        updateVersion(document, version);
    }

    @Override
    public void onPakError(Pak pak, String errorCode) {
        super.onPakError(pak, errorCode);
    }

    @Override
    public void onReaderLoggedIn() {
        // Every reader-login callback refreshes the account label and hint after the base class
        // has handled it.
        super.onReaderLoggedIn();
        updateLoginUi();
    }

    @Override
    public void onReaderLoginResult(boolean status) {
        super.onReaderLoginResult(status);
        updateLoginUi();
    }

    @Override
    public void onReaderLoggedOut() {
        super.onReaderLoggedOut();
        updateLoginUi();
    }

    @Override
    public void onReaderLoginDto(ApiException e, ReaderLoginDTO result) {
        super.onReaderLoginDto(e, result);
        updateLoginUi();
    }

    @Override
    public void onVersionSelected(long versionId) {
        // a purchase version case
        showDialog(PurchaseVersionFragment.newInstance(versionId));
    }

    @Override
    public void onPrintShopVersionSelected(long versionId) {
        // Uses PrintShopDialog's own helper rather than showDialog, so the dialog under the shared
        // tag is not removed here.
        PrintShopDialog.show(versionId, getSupportFragmentManager());
    }

    /**
     * Order matters: readingPanel and selectionTracker must exist before setupRecyclerView,
     * because the adapter is built with selectionTracker. initViews must run before
     * setupRecyclerView, which attaches listeners to those views. intentRouter must be set before
     * any handler can call deliver.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_library);

        readingPanel = new ReadingPanel(this);
        selectionTracker = new CategoryMenuController(this);
        selectionTracker.setSelectionListener(selectionListener);

        readingPanel.setCheckable(false);
        readingPanel.setVersionListener(versionListener);

        this.documentDownloader = new DocumentDownloader(App.getSearchService(), this);

        initViews();
        setupRecyclerView(savedInstanceState);

        // Runs after setupRecyclerView, so the restored selection and panel state apply to objects
        // that already exist. Fragments recreated by the fragment manager get this instance's
        // listeners, since the old listeners belonged to the previous instance.
        if (savedInstanceState != null) {
            selectionTracker.restoreState(savedInstanceState);
            readingPanel.restoreState(savedInstanceState);
            LibrarySortFragment.updateListener(sortDismissListener, getSupportFragmentManager());
            NewsFragment.attachListener(newsFragmentListener, getSupportFragmentManager());
        }

        // The router must exist before the handler, because delivering an intent uses
        // intentRouter.
        intentRouter = new IntentRouter(this);
        intentHandler = createIntentHandler(getIntent());

        // On a fresh start, pending notifications are cleared, a news id in the intent extras
        // opens that news item, and analytics are tracked. On restore, the handler is dispatched
        // instead.
        if (savedInstanceState == null) {
            App.getNotifier().clearPending();
            if (getIntent() != null) {
                if (NewsFragment.hasNewsIdArgument(getIntent().getExtras())) {
                    NewsFragment.newInstance(getIntent().getExtras(), newsFragmentListener)
                            .show(getSupportFragmentManager(), NewsFragment.TAG);
                }
            }
            AnalyticsTracker.getInstance().track();
        } else {
            intentHandler.dispatch();
        }
        if (Preferences.isFirstRun()) {
            // The client id is stored only on the first run, and only on a fresh create rather
            // than a restore.
            if (savedInstanceState == null) {
                App.getUserStore().setClientId(App.getClientId());
            }
        }

        App.getApiClient().getSession().start();

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A pending notification is cleared, and any open subscription dialog is dismissed before
        // the new intent is handled.
        if (App.getNotifier().hasPending()) {
            App.getNotifier().clearPending();
            SubscribeToAnnotationGroupDialog.dismissExisting(getSupportFragmentManager());
        }
        intentHandler = createIntentHandler(intent);

    }

    @Override
    public void onPause() {
        // Removes the listeners that onResume added, so events do not reach this activity while it
        // is in the background.
        readingPanel.unregisterUpdates();
        App.getDocumentStore().removeSyncCallback(syncEventListener);
        App.getSessionManager().removeListener(pakListener);
        App.getLoginStore().removeRightsListener(readRightsListener);
        App.getNotifier().removeListener(annotationGroupListener);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        readingPanel.registerUpdates();
        // A search task queued while the activity was away runs once here and is then cleared.
        if (App.getSearchService().getPendingTask() != null) {
            App.getSearchService().getPendingTask().run();
        }
        App.getSearchService().clearPendingTask();
        App.getDocumentStore().addSyncCallback(syncEventListener);
        App.getSessionManager().addListener(pakListener);
        refreshAll();
        updateLoginUi();
        updateLibraryStatus();

        // The login check runs after the UI has been refreshed. The read-rights and
        // annotation-group listeners are added only after the login checks and the remote refresh.
        processPendingAction();

        refreshRemoteData();
        if (App.getSessionManager().needsLogin(this)) {
            App.getSessionManager().login(this);
        }
        App.getLoginStore().addRightsListener(readRightsListener);
        App.getNotifier().addListener(annotationGroupListener);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Category, adapter and panel state are written before super, so they go into the same
        // bundle that onCreate receives on restore.
        selectionTracker.saveState(outState);
        adapter.saveState(outState);
        readingPanel.saveState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Dispatches the intent handler whenever the activity leaves the screen.
        intentHandler.dispatch();
    }

    private static void startDownloadById(long versionId) {
        App.getDocumentStore().startDownload(versionId);
    }

    private void startDownloadAsync(final long versionId) {
        // Each call starts a new thread, so startDownload runs off the UI thread.
        new Thread(() -> startDownloadById(versionId)).start();
    }

    private IntentHandler createIntentHandler(final Intent intent) {
        // The callback captures the intent it was created for. deliver routes that intent and then
        // dispatches whatever handler the field holds at that moment, which can be a newer one if
        // onNewIntent ran in between.
        return new IntentHandler(new IntentCallback() {
            @Override
            public void onIntentReady() {
                runOnUiThread(() -> deliver(intent));
            }

            private void deliver(Intent intent) {
                LibraryActivity.this.intentRouter.route(intent);
                LibraryActivity.this.intentHandler.dispatch();
            }
        });
    }

    @Override
    public void showDocumentError(ApiException e) {
        // After a document error, the account label and hint are refreshed, since the error can
        // change the login state.
        super.showDocumentError(e);
        updateLoginUi();
    }
}
