package de.welralia.lookup.ui.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.softproduct.mylbw.model.Document;
import com.softproduct.mylbw.model.ReadRightNotification;
import com.softproduct.mylbw.model.Version;

import de.welralia.lookup.App;
import de.welralia.lookup.R;
import de.welralia.lookup.ui.activity.base.BaseActivity;
import de.welralia.lookup.ui.fragment.DocumentCategoriesFragment;
import de.welralia.lookup.ui.fragment.printshop.PrintShopDialog;
import de.welralia.lookup.ui.fragment.purchase.PurchaseVersionFragment;
import de.welralia.lookup.ui.view.ScheduleView;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import unnamed.PhotoVersionAdapter;
import unnamed.ReadingPanel;
import unnamed.DocumentRepository;
import unnamed.ImageLoader;
import unnamed.DocumentItem;
import unnamed.ApiException;
import unnamed.ReadRightUtil;
import unnamed.AlertBuilder;
import unnamed.DownloadEvent;
import unnamed.IntentStarter;
import unnamed.DocumentUtils;

public class DocumentInfoActivity extends BaseActivity implements ViewTreeObserver.OnScrollChangedListener {

	private TextView titleView;

	private View trialLabel;
	private View archiveLabel;
	private TextView deleteButton;

	private View cancelButton;
	private View progressContainer;
	private ProgressBar progressBar;
	private TextView progressText;
	private TextView printButton;
	private TextView deskButton;
	private TextView buyButton;
	private TextView categoriesButton;
	private TextView trialButton;
	private TextView sizeButton;
	private View downloadButton;

	private int getReadLabelResId() {
        int resId = 0;

        Version version = findDownloadedVersion();

        // Callers must ensure a downloaded version exists. updateReadButton only calls this when
        // one does, because findDownloadedVersion returns null otherwise. Owned versions of an
        // unlisted document type leave the id at 0.
        if (version.isOwner()) {
            switch (version.getDocumentType()) {
                case 1:
                    resId = R.string.document_read_sport;
                    break;

                case 2:
                case 4:
                case 5:
                case 6:
                    resId = R.string.document_read;
                    break;

                case 3:
                    resId = R.string.document_read_issue;
                    break;
            }
        } else {
            resId = R.string.document_read_trial;
        }

        return resId;
    }

	private void loadDocument(DocumentItem item) {
		this.document = App.getSyncManager().getDocument(item);
        this.versions = App.getSyncManager().getVersions(item);
        Collections.sort(this.versions, new VersionIdComparator());
	}

    private ImageView coverImage;

	@SuppressLint("DefaultLocale")
	protected void setupViews() {
        if (titleView != null) {
            titleView.setText(document.getTitleshort());
        }

        // Posted so the height is computed after layout. Before the first layout pass getWidth()
        // returns 0, which would collapse the cover to zero height.
        coverImage.post(new Runnable() {
            @Override
            public void run() {
                updateCoverHeight();
            }
        });
        coverImage.setOnClickListener(coverListener);
        loadCover();

        Version version = findBestVersion();
        if (version != null) {
            bindDetails(version);
            updateDescription(version);
            updateAccessHint();
        }

        setupSchedule();

		deleteButton.setOnClickListener(deleteListener);
        shareButton.setOnClickListener(shareListener);
		printButton.setOnClickListener(printListener);
		deskButton.setOnClickListener(deskListener);
        trialButton.setOnClickListener(trialListener);
        sizeButton.setOnClickListener(ownedDownloadListener);
        downloadButton.setOnClickListener(downloadListener);
        buyButton.setOnClickListener(buyListener);
		categoriesButton.setOnClickListener(categoriesListener);
        cancelButton.setOnClickListener(cancelListener);
		backButton.setOnClickListener(backListener);
		// Activated marks that categories already exist for this document. The dismiss callback
		// refreshes it.
		categoriesButton.setActivated(App.getDocumentStore().hasCategories(libraryItem.getDocumentId()));
	}

    private void updateDescription(Version version) {
        String description = null;

        // Types 1 and 4 always use the document description. The other listed types use the
        // version's description unless the document is single-cover or an archive. Unlisted types
        // get no description.
        switch (document.getDocumentType()) {
            case 1:
            case 4:
                description = document.getDescription();
                break;

            case 2:
            case 3:
            case 5:
            case 6:
                if (document.isSingleCover() || document.isArchive()) {
                    description = document.getDescription();

                } else {
                    description = version.getDescription();
                }
                break;
        }

        final boolean empty = TextUtils.isEmpty(description);
        if (empty) {
            descriptionContainer.setVisibility(View.GONE);
        } else {
            descriptionContainer.setVisibility(View.VISIBLE);
            descriptionView.setText(description);
        }

        // Rebuilt on every call for the share text. It stays empty when there is no description.
        descriptionText = new StringBuilder();
        if (!empty) {
            descriptionText.append(getString(R.string.document_description_header));
            descriptionText.append('\n');
            descriptionText.append(description);
            descriptionText.append('\n');
        }
    }

    private void updateAccessHint() {
        // The hint shows when no version is owned or trial-readable, including when the list is
        // empty.
        boolean restricted = true;
        for (Version version : versions) {
            if (version.isOwner() || (version.isTrialReading())) {
                restricted = false;
                break;
            }
        }
        accessHint.setVisibility(restricted ? View.VISIBLE : View.GONE);
    }

    private void setupSchedule() {
        scheduleAdapter = new PhotoVersionAdapter(this, false);
        scheduleAdapter.setData(document, versions);

        scheduleView.setAdapter(scheduleAdapter);
        scrollView.getViewTreeObserver().addOnScrollChangedListener(this);

        scheduleView.refresh();

        // With at most one entry the schedule adds nothing, so it is hidden together with its
        // label.
        if (scheduleAdapter.getCount() <= 1) {
            scheduleView.setVisibility(View.GONE);
            scheduleLabel.setVisibility(View.GONE);
        } else {
            scheduleView.setVisibility(View.VISIBLE);
            scheduleLabel.setVisibility(View.VISIBLE);

            switch (document.getDocumentType()) {
                case 3:
                    scheduleLabel.setText(getString(R.string.versions_title_issues));
                    break;

                case 4:
                    scheduleLabel.setText(getString(R.string.versions_title_editions));
                    break;

                default:
                    scheduleLabel.setText(getString(R.string.versions_title_versions));
                    break;
            }
        }
    }

    private static void stopDownload(long versionId) {
		App.getDocumentStore().stopDownload(versionId);
	}

	private void updateCoverHeight() {
		int width = coverImage.getWidth();
		// Derives the height from the measured width at a fixed ratio, for example a width of 704
		// px gives (int)(704 / 0.704) = 1000 px.
		int height = (int)(width / 0.704f);

		ViewGroup.LayoutParams params = coverImage.getLayoutParams();
		params.height = height;
		coverImage.setLayoutParams(params);
	}

	private void resetSelectedVersion() {
		// -1 means no selection. The adapter is only rebound when a selection actually existed.
		if (scheduleAdapter.getSelectedVersionId() != -1L) {
			scheduleAdapter.setSelectedVersionId(-1L);
			scheduleAdapter.notifyDataSetChanged();
		}
	}

	private void onBackClicked(View me) {
		finish();
	}

	private View backButton;
	private void onShareClicked(View me) {
		IntentStarter.shareText(this, detailsText.toString() + "\n" + descriptionText.toString(), R.string.share_document_chooser);
	}

	private View shareButton;

    private StringBuilder detailsText;
    private StringBuilder descriptionText;

	private void onPrintClicked(View me) {
        PrintShopDialog.show(libraryItem.getItemId(), getSupportFragmentManager());
	}

	private void onDeskClicked(View me) {
		Version version = findDownloadedVersion();

		// The selected state is set by updateDeskButton from isOnDesk, so a click toggles the desk
		// membership. The button is visible only when a downloaded version exists, so version is
		// not null here.
		if (me.isSelected()) {
			App.getDocumentStore().removeFromDesk(version.getVersionId());
		} else {
			App.getDocumentStore().addToDesk(version.getVersionId());
		}
	}

	private DocumentItem libraryItem;
	private Document document;
	private List<Version> versions;
	private List<ReadRightNotification> readRightNotifications;
	private OnClickListener shareListener = new OnClickListener() {
        public void onClick(View me) {
            onShareClicked(me);
        }
    };
	private OnClickListener backListener = new OnClickListener() {
        public void onClick(View me) {
            onBackClicked(me);
        }
    };
	private OnClickListener printListener = new OnClickListener() {
        public void onClick(View me) {
            onPrintClicked(me);
        }
    };
	private OnClickListener deskListener = new OnClickListener() {
        public void onClick(View me) {
            onDeskClicked(me);
        }
    };
	private OnClickListener coverListener = new OnClickListener() {
        public void onClick(View me) {
            onReadClicked(me);
        }
    };
	private OnClickListener deleteListener = new OnClickListener() {
        // Removes every downloaded version from the desk and deletes it
        private void deleteDownloadedVersions() {
            for (Version version : versions) {
                if (version.isDownloaded()) {
                    // Removes each version from the desk before deleting it. The change
                    // notification then makes observers, including this screen, refresh their
                    // state.
                    App.getDocumentStore().removeFromDesk(version.getVersionId());
                    App.getDocumentStore().deleteVersion(version.getVersionId());
                    App.getSyncManager().refreshVersion(version.getVersionId());
                }
            }
        }

        @Override
        public void onClick(View me) {
            AlertBuilder builder = new AlertBuilder(DocumentInfoActivity.this);
            builder.setTitle(R.string.dialog_title_delete);
            builder.setMessage(R.string.delete_document_message);
            builder.setPositiveButton(R.string.delete_confirm, R.drawable.ic_dialog_ok, view -> deleteDownloadedVersions());
            builder.setNegativeButton(R.string.text_button_cancel, R.drawable.ic_dialog_cancel, null);
            builder.create().show();
        }
    };
	private OnClickListener cancelListener = new OnClickListener() {
        public void onClick(View me) {
            long runningVersionId = -1;
            long stoppedVersionId = -1;
            for (Version version : versions) {
                // Downloads flagged but not running count as stopped; all others count as running.
                // If several versions match, the last one in the list wins in each group.
                if (version.isDownloading() && App.getTaskStore().getDownloadJob(version.getVersionId()).getState() == DownloadEvent.DownloadState.NOT_RUNNING) {
                    stoppedVersionId = version.getVersionId();
                } else if (version.isDownloading()) {
                    runningVersionId = version.getVersionId();
                }
            }
            // A running download is stopped off the main thread, a stopped one is deleted
            if (runningVersionId != -1) {
                stopDownloadInBackground(runningVersionId);
            } else if (stoppedVersionId != -1) {
                App.getDocumentStore().deleteVersion(stoppedVersionId);
            }
        }
    };
	private OnClickListener trialListener = new OnClickListener() {
        public void onClick(View me) {
            long versionId = -1;
            for (Version version : versions) {
                // Picks the highest-id version that is readable as a trial, is not owned and is
                // not downloaded yet. This is the same choice updateTrialButtons uses for the size
                // label.
                if (!version.isOwner() && version.isTrialReading() && !version.isDownloaded()
                        && version.getVersionId() > versionId) {
                    versionId = version.getVersionId();
                }
            }
            if (versionId >= 0) {
                App.getDocumentStore().startDownload(versionId);
                App.getSyncManager().refreshVersion(versionId);
            }
        }
    };
	private OnClickListener ownedDownloadListener = new OnClickListener() {
        public void onClick(View me) {
            long versionId = -1;
            for (Version version : versions) {
                // Picks the highest-id owned version whose download task is not running.
                if (version.isOwner() && App.getTaskStore().getDownloadJob(version.getVersionId()).getState() == DownloadEvent.DownloadState.NOT_RUNNING
                        && version.getVersionId() > versionId) {
                    versionId = version.getVersionId();
                }
            }
            if (versionId != -1) {
                App.getDocumentStore().startDownload(versionId);
                App.getSyncManager().refreshVersion(versionId);
            }
        }
    };
	private OnClickListener downloadListener = new OnClickListener() {
        public void onClick(View me) {
            long versionId = -1;
            for (Version version : versions) {
                // Resumes only the highest-id download that is flagged as downloading but has no
                // running task.
                if (version.isDownloading() && App.getTaskStore().getDownloadJob(version.getVersionId()).getState() == DownloadEvent.DownloadState.NOT_RUNNING) {
                    if (version.getVersionId() > versionId) {
                        versionId = version.getVersionId();
                    }
                }
            }
            if (versionId != -1) {
                App.getDocumentStore().resumeDownload(versionId);
                App.getSyncManager().refreshVersion(versionId);
            }
        }
    };

	private OnClickListener buyListener = new OnClickListener() {
		public void onClick(View me) {
			PurchaseVersionFragment.newInstance(libraryItem.getItemId()).show(getSupportFragmentManager(), PurchaseVersionFragment.TAG);
		}
	};
	private OnClickListener categoriesListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            DocumentCategoriesFragment.newInstance(libraryItem, categoriesCallback).show(getSupportFragmentManager(), DocumentCategoriesFragment.TAG);
        }
    };

	private void onReadClicked(View me) {
		final Version version = App.getSyncManager().getDownloadedVersion(libraryItem, false);
        if (version != null) {
            // Adds the version to the desk before the reader opens. This screen then finishes, so
            // pressing back does not return to it.
            App.getDocumentStore().addToDesk(version.getVersionId());
            readingPanel.collapsePanel();
		    ReaderActivity.startWithVersion(version.getVersionId(), this);
            finish();
        }
	}
	private ReadingPanel readingPanel;
    private ReadingPanel.VersionListener readListener = new ReadingPanel.VersionListener() {
        public void onVersionSelected(Version version) {
            openReader(version);
        }
    };

    private void openReader(Version version) {
        ReaderActivity.startWithVersion(version.getVersionId(), this);
    }

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_document_info);

		readingPanel = new ReadingPanel(this);
		readingPanel.setCheckable(false);
		readingPanel.setVersionListener(readListener);

        libraryItem = getIntent().getParcelableExtra("EXTRA_LIBRARY_ITEM");
        readRightNotifications = App.getDocumentStore().getReadRightNotifications();
        // Must run before setupViews, which reads document and versions.
        loadDocument(libraryItem);

        // Requires the action bar's custom view set in setupActionBar for the back, share and
        // title views.
        findViews();
        setupViews();

		if (savedInstanceState != null) {
			readingPanel.restoreState(savedInstanceState);

            // A dialog restored by the fragment manager would otherwise keep no dismiss listener
            // from this new activity instance.
            DocumentCategoriesFragment fragment = (DocumentCategoriesFragment) getSupportFragmentManager().findFragmentByTag(DocumentCategoriesFragment.TAG);
            if (fragment != null) {
                fragment.setDismissListener(categoriesCallback);
            }
		}
	}

    @Override
    public void onScrollChanged() {
        resetSelectedVersion();
    }

	@Override
	public void onStart() {
		super.onStart();
		readingPanel.registerUpdates();
        // Reloads everything on each start, because changes made while stopped arrive through no
        // listener. The listener is removed again in onStop.
        readingPanel.reloadVersions();
        App.getSyncManager().addListener(dataObserver);
        loadDocument(libraryItem);
        updateReadButton();
        updateDeskButton();
        updateTrialButtons();
        updateSizeButton();
        updateArchiveLabel();
        updateProgress();
        updateBuyButton();
        hidePrintButton();
	}

	@Override
	public void onStop() {
        readingPanel.unregisterUpdates();
        App.getSyncManager().removeListener(dataObserver);
		super.onStop();
	}

	private View accessHint;
    private View descriptionContainer;
    private TextView descriptionView;
    private TextView scheduleLabel;
    private ScheduleView scheduleView;
    private TextView headlineView;
    private TextView subtitleView;
    private TextView infoView;
    private TextView publisherView;
    private TextView yearView;
    private TextView isbnView;
    private TextView editionView;
    private TextView pagesView;
    private TextView formatView;
    private TextView languageView;
    private TextView priceView;
    private TextView notesView;

    protected void findViews() {
        View custom = getSafeActionBar().getCustomView();

        backButton = custom.findViewById(R.id.button_back);
        shareButton = custom.findViewById(R.id.button_share);
        titleView = custom.findViewById(R.id.title);

        scrollView = findViewById(R.id.scroll_view);
        coverImage = findViewById(R.id.cover_image);

        trialLabel = findViewById(R.id.trial_label);
        archiveLabel = findViewById(R.id.archive_label);

        deleteButton = findViewById(R.id.delete_button);

        progressContainer = findViewById(R.id.progress_container);
        progressText = findViewById(R.id.progress_text);
        progressBar = findViewById(R.id.progress_bar);
        cancelButton = findViewById(R.id.cancel_button);

        printButton = findViewById(R.id.print_button);
        deskButton = findViewById(R.id.desk_button);
        buyButton = findViewById(R.id.buy_button);
        categoriesButton = findViewById(R.id.categories_button);
        trialButton = findViewById(R.id.trial_button);
        sizeButton = findViewById(R.id.size_button);
        downloadButton = findViewById(R.id.download_button);

        headlineView = findViewById(R.id.headline_view);
        subtitleView = findViewById(R.id.subtitle_view);
        infoView = findViewById(R.id.info_view);
        publisherView = findViewById(R.id.publisher);
        yearView = findViewById(R.id.year_view);
        isbnView = findViewById(R.id.isbn_view);
        editionView = findViewById(R.id.edition_view);
        pagesView = findViewById(R.id.pages_view);
        formatView = findViewById(R.id.format_view);
        languageView = findViewById(R.id.language_view);
        priceView = findViewById(R.id.price_view);
        notesView = findViewById(R.id.notes_container);

        accessHint = findViewById(R.id.access_hint);
        descriptionContainer = findViewById(R.id.description_container);
        descriptionView = findViewById(R.id.description_view);
        scheduleLabel = findViewById(R.id.schedule_label);
        scheduleView = findViewById(R.id.schedule_view);
    }

    @Override
    protected void setupActionBar() {
		super.setupActionBar();
		getSafeActionBar().setCustomView(R.layout.actionbar_document_info);
	}

    private ScrollView scrollView;

    private PhotoVersionAdapter scheduleAdapter;

    private void updateArchiveLabel() {
        archiveLabel.setVisibility(document.isArchive() ? View.VISIBLE : View.GONE);
    }

    private void updateBuyButton() {
        boolean purchased = false;
        boolean shop = false;
        boolean downloading = false;
        boolean downloaded = false;

        for (Version version : versions) {
            purchased |= version.isOwner();
            shop |= version.isShop();
            downloading |= version.isDownloading();
            downloaded |= version.isDownloaded();
        }

        boolean eligible = false;
        for (ReadRightNotification notification : readRightNotifications) {
            if (notification.getDocumentId() == document.getDocumentId()) {
                eligible = true;
                break;
            }
        }

        // A document entry checks the document's own shop flag, a version entry checks whether any
        // version is in the shop. Any other item type never shows the button.
        boolean shopAvailable =
                (libraryItem.getItemType() == DocumentItem.ItemType.DOCUMENT && document.isShop())
                    ||
                (libraryItem.getItemType() == DocumentItem.ItemType.VERSION && shop)
                ;

        // Shown when the item can be bought and nothing is downloading, and either this is a
        // single version that isn't owned yet or a read-right notification exists for this
        // document.
        if (shopAvailable && ((versions.size() <= 1 && !purchased) || eligible) && !downloading) {
            buyButton.setVisibility(View.VISIBLE);

            // The label differs depending on whether some version is already on the device.
            int labelResId = downloaded ? R.string.document_buy_newer : R.string.document_buy;
            buyButton.setText(labelResId);
        } else {
            buyButton.setVisibility(View.GONE);
        }
    }

    private void updateReadButton() {
        boolean canRead = false;

        for (Version version : versions) {
            canRead |= version.isDownloaded();
        }

        deleteButton.setVisibility(canRead ? View.VISIBLE : View.GONE);
        if (canRead) {
            deleteButton.setText(getReadLabelResId());
        }
    }

    private void updateDeskButton() {
        Version version = findDownloadedVersion();
        if (version == null) {
            deskButton.setVisibility(View.GONE);

        } else {
            deskButton.setVisibility(View.VISIBLE);
            if (version.isOnDesk()) {
                deskButton.setSelected(true);
                deskButton.setText(R.string.document_remove_from_desk);
            } else {
                deskButton.setSelected(false);
                deskButton.setText(R.string.document_add_to_desk);
            }
        }
    }

    private void updateSizeButton() {
        boolean purchased = false;
        boolean downloading = false;
        boolean downloaded = false;
        Version version = null;

        for (Version v : versions) {
            purchased |= v.isOwner();
            downloading |= v.isDownloading();
            downloaded |= v.isDownloaded();

            if (v.isOwner() && !v.isDownloaded()) {
                if (version == null || (v.getVersionId() > version.getVersionId())) {
                    version = v;
                }
            }
        }

        // Offered only for a single owned version that is neither downloaded nor downloading. In
        // that case the loop has always found that version, so its size is available.
        if (versions.size() <= 1 && purchased && !downloaded && !downloading) {
            if (version != null) {
                sizeButton.setText(DocumentUtils.getTextWithSize(this, R.string.version_download, version.getSize()));
            }
            sizeButton.setVisibility(View.VISIBLE);
        } else {
            sizeButton.setVisibility(View.GONE);
        }
    }

    private void updateProgress() {
        boolean purchased = false;
        boolean trial = false;
        boolean downloading = false;
        boolean starving = false;
        int progress = 0;

        for (Version version : versions) {
            purchased |= version.isOwner();
            trial |= version.isTrialReading();
            downloading |= version.isDownloading();
            // A version that is still flagged as downloading but whose task is not running counts
            // as stalled. In that case the resume button replaces the percentage text.
            starving |= version.isDownloading() && App.getTaskStore().getDownloadJob(version.getVersionId()).getState() == DownloadEvent.DownloadState.NOT_RUNNING;

            // If several versions are downloading, the last one in the list sets the value. Trial
            // downloads are measured against the trial page count, for example 37 of 150 pages
            // gives (int)24.67 = 24.
            if (version.isDownloading()) {
                if (!version.isOwner() && version.isTrialReading()) {
                    progress = (int)((float) version.getPagesDownloaded() / version.getTrialPageCount() * 100.0f);
                } else {
                    progress = (int)((float) version.getPagesDownloaded() / version.getPageCount() * 100.0f);
                }
            }
        }

        // Progress is shown only for a single-version document, or for a trial download when no
        // version is owned.
        if (downloading && ((versions.size() <= 1) || ((!purchased) && trial))) {
            progressContainer.setVisibility(View.VISIBLE);
            // A floor of 2 keeps a just-started download visibly non-empty. The text below still
            // shows the real 0.
            progressBar.setProgress((progress == 0) ? 2 : progress);

            if (!starving) {
                String text = getString(R.string.document_download_progress, Integer.valueOf(progress));
                progressText.setText(text);
                downloadButton.setVisibility(View.GONE);
                progressText.setVisibility(View.VISIBLE);
            } else {
                downloadButton.setVisibility(View.VISIBLE);
                progressText.setVisibility(View.GONE);
            }

        } else {
            progressContainer.setVisibility(View.GONE);
        }
    }

    private void hidePrintButton() {
        // The print button is hidden unconditionally on every refresh.
        printButton.setVisibility(View.GONE);
    }

    private void updateTrialButtons() {
        boolean trialReading = false;
        boolean purchased = false;
        boolean downloading = false;
        boolean downloaded = false;
        Version trialVersion = null;

        for (Version version : versions) {
            trialReading |= version.isTrialReading();
            purchased |= version.isOwner();
            downloading |= version.isDownloading();
            downloaded |= version.isDownloaded();

            if (!version.isOwner() && version.isTrialReading() && !version.isDownloaded()) {
                if (trialVersion == null || (version.getVersionId() > trialVersion.getVersionId())) {
                    trialVersion = version;
                }
            }
        }

        // Under these conditions at least one non-owned trial version is not downloaded, so
        // trialVersion is set. The label marks a downloaded trial when nothing is owned.
        if (trialReading && !purchased && !downloaded && !downloading) {
            if (trialVersion != null) {
                trialButton.setText(DocumentUtils.getTextWithSize(this, R.string.download_trial, trialVersion.getTrialSize()));
            }
            trialButton.setVisibility(View.VISIBLE);
        } else {
            trialButton.setVisibility(View.GONE);
        }

        if (trialReading && !purchased && downloaded) {
            trialLabel.setVisibility(View.VISIBLE);
        } else {
            trialLabel.setVisibility(View.GONE);
        }
    }

    public static void launch(DocumentItem documentItem, Context context) {
		Intent intent = new Intent(context, DocumentInfoActivity.class);
		// The key must match the one read in onCreate.
		intent.putExtra("EXTRA_LIBRARY_ITEM", documentItem);
		context.startActivity(intent);
	}

	private void stopDownloadInBackground(final long versionId) {
		new Thread(new Runnable() {
            public void run() {
                stopDownload(versionId);
            }
        }).start();
	}

    private void bindDetails(Version version) {
        DocumentUtils.bindDocumentDetails(this, DocumentItem.ItemType.DOCUMENT, document, version, headlineView, subtitleView, infoView, publisherView, yearView, isbnView, editionView, pagesView, formatView, languageView, priceView, notesView);

        detailsText = new StringBuilder();
        appendText(detailsText, headlineView);
        appendText(detailsText, subtitleView);
        appendText(detailsText, infoView);
        appendText(detailsText, publisherView);
        appendText(detailsText, yearView);
        // The blank line separates the headline block from the bibliographic fields in the shared
        // text.
        detailsText.append('\n');
        appendText(detailsText, isbnView);
        appendText(detailsText, editionView);
        appendText(detailsText, pagesView);
        appendText(detailsText, formatView);
        appendText(detailsText, languageView);
        appendText(detailsText, priceView);
        appendText(detailsText, notesView);
    }

    private void appendText(StringBuilder sb, TextView view) {
        // Empty fields are skipped, so the shared text has no blank entries for them.
        if (!TextUtils.isEmpty(view.getText())) {
            sb.append(view.getText());
            sb.append('\n');
        }
    }

    private void loadCover() {
        Version version = findBestVersion();
        ImageLoader.load(ReadRightUtil.getCover(document, version), coverImage);
    }

    private Version findDownloadedVersion() {
        Version selectedVersion = null;
        for (Version version : versions) {
            if (version.isDownloaded()) {
                if (selectedVersion == null || (version.getVersionId() > selectedVersion.getVersionId())) {
                    selectedVersion = version;
                }
            }
        }
        return selectedVersion;
    }

    private Version findBestVersion() {
        // Preference order is: newest downloaded version, then newest owned version, then newest
        // of all. Returns null only when the version list is empty.
        Version latestVersion = null;
        Version ownerVersion = null;
        Version downloadedVersion = null;

        for (Version version : versions) {
            if (latestVersion == null || (version.getVersionId() > latestVersion.getVersionId())) {
                latestVersion = version;
            }
            if (version.isOwner()) {
                if (ownerVersion == null || (version.getVersionId() > ownerVersion.getVersionId())) {
                    ownerVersion = version;
                }
            }
            if (version.isDownloaded()) {
                if (downloadedVersion == null || (version.getVersionId() > downloadedVersion.getVersionId())) {
                    downloadedVersion = version;
                }
            }
        }

        if (downloadedVersion != null) {
            return downloadedVersion;
        }

        if (ownerVersion != null) {
            return ownerVersion;
        }

        return latestVersion;
    }

    private static class VersionIdComparator implements Comparator<Version> {
        @Override
        public int compare(Version lhs, Version rhs) {
            // Puts higher version ids first by subtracting the ids and casting the difference to
            // int. Every later "highest id" search scans the whole list anyway, so none of them
            // relies on this order.
            return (int) (rhs.getVersionId() - lhs.getVersionId());
        }
    }

    DocumentCategoriesFragment.DocumentCategoriesDismissListener categoriesCallback = new DocumentCategoriesFragment.DocumentCategoriesDismissListener() {
        @Override
        public void onDismissed() {
            categoriesButton.setActivated(App.getDocumentStore().hasCategories(libraryItem.getDocumentId()));
        }
    };

    private DocumentRepository.Listener dataObserver = new DocumentRepository.SyncListenerAdapter() {
        @Override
        public void onVersionChanged(Document document, Version version) {
            if (libraryItem.getDocumentId() == document.getDocumentId()) {
                // Reloads the document and versions before any update so that every button below
                // reads the same fresh state. Events for other documents are ignored.
                loadDocument(libraryItem);
                updateReadButton();
                updateDeskButton();
                updateTrialButtons();
                updateSizeButton();
                updateArchiveLabel();
                updateBuyButton();
                hidePrintButton();

                // The parameter named document hides the field, so the outer instance is named
                // here to pass the freshly loaded document rather than the one from the callback.
                scheduleAdapter.setData(DocumentInfoActivity.this.document, versions);
                scheduleAdapter.notifyDataSetChanged();

                updateProgress();
                loadCover();
            }
        }

        @Override
        public void onVersionError(Document document, Version version, ApiException exception) {

        }
    };

}
