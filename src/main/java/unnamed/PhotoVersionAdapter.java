/*
 * Backs a list of versions of one document, one row per version, showing the cover, a styled text
 * block (edition, page count, optional description) and buttons whose visibility follows each
 * version's owner, downloaded, downloading, shop and print-shop flags. getView inflates or reuses
 * a row and hands it to bindView, which builds the text, measures it with StaticLayout against a
 * fixed height minus the button row, and truncates it with an ellipsis while the row is collapsed.
 * The expanded flag per version id lives in expandedStates and the long-press selection in
 * selectedVersionId; the expand icon calls toggleDescription, which changes the layout rules and
 * then rebinds the row. Rows appear only after setData replaces the initially empty list. Click
 * listeners keep the row position and resolve the version id through getItemId when clicked, so
 * they act on whatever list is current at that moment.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.softproduct.mylbw.model.Document;
import com.softproduct.mylbw.model.Version;

import de.welralia.lookup.App;
import de.welralia.lookup.R;
import de.welralia.lookup.ui.activity.ReaderActivity;
import de.welralia.lookup.ui.activity.base.BaseActivity;
import de.welralia.lookup.ui.fragment.printshop.PrintShopDialog;
import de.welralia.lookup.ui.fragment.purchase.PurchaseVersionFragment;

import java.util.ArrayList;
import java.util.List;

public class PhotoVersionAdapter extends BaseAdapter {

    /**
     * Starts empty so getCount is 0 before setData; setData stores the caller's list reference
     * instead of this one.
     */
    private List<Version> versions = new ArrayList<Version>();
    private Activity activity;
    private Resources resources;
    private LayoutInflater inflater;
    /**
     * Expanded flag keyed by version id; a version never toggled reads as collapsed because every
     * lookup passes false as the fallback.
     */
    private IdMap<Boolean> expandedStates = new IdMap<>();
    private Document document;
    /**
     * -1 means nothing is selected; a long press on a cover sets it, and the delete button appears
     * only on that row, and only when the version is owned and downloaded.
     */
    private long selectedVersionId = -1;
    /**
     * Width in pixels used to wrap the row text in StaticLayout, so truncation decisions match the
     * width the description gets on screen.
     */
    private int textWidth;
    /**
     * Fixed pixel height of the text area; text taller than this minus the button row's height is
     * cut while collapsed.
     */
    private int availableHeight;
    /**
     * Span objects are created once and reused for every row; each bind builds a fresh
     * SpannableStringBuilder, so each instance is attached at most once per builder.
     */
    private ForegroundColorSpan descriptionColorSpan;
    private AbsoluteSizeSpan labelSizeSpan;
    private AbsoluteSizeSpan descriptionSizeSpan;
    private AbsoluteSizeSpan smallSizeSpan;
    private FontSpan regularFont;
    private FontSpan lightFont;
    private FontSpan descriptionFont;
    /**
     * Final, so print-shop availability is fixed for the adapter's lifetime and combined per row
     * with the version's own print-shop flag.
     */
    private final boolean printShopEnabled;

    /**
     * Loads colors, sizes and typefaces once so binding a row only attaches ready spans.
     */
    public PhotoVersionAdapter(Activity activity, boolean printShopEnabled) {
        this.activity = activity;
        resources = activity.getResources();
        inflater = LayoutInflater.from(activity);
        descriptionColorSpan = new ForegroundColorSpan(resources.getColor(R.color.secondaryTextColor));
        labelSizeSpan = new AbsoluteSizeSpan(resources.getDimensionPixelSize(R.dimen.textSize85));
        smallSizeSpan = new AbsoluteSizeSpan(resources.getDimensionPixelSize(R.dimen.textSize153));
        descriptionSizeSpan = new AbsoluteSizeSpan(resources.getDimensionPixelSize(R.dimen.textSize153));
        regularFont = new FontSpan(Typeface.createFromAsset(resources.getAssets(), "fonts/open_sans_regular.ttf"));
        descriptionFont = new FontSpan(Typeface.createFromAsset(resources.getAssets(), "fonts/open_sans_regular.ttf"));
        lightFont = new FontSpan(Typeface.createFromAsset(resources.getAssets(), "fonts/open_sans_light.ttf"));
        availableHeight = resources.getDimensionPixelSize(R.dimen.photoDescriptionHeight);
        // Width left for text: screen width minus drawer, both horizontal margins and three
        // correction widths; with 1280 available, a 320 drawer, 16 margins and 4 corrections this
        // gives 1280-320-32-12 = 916.
        textWidth = KeyboardUtils.getAvailableWidth(this.activity) -
                resources.getDimensionPixelSize(R.dimen.drawerWidth) -
                2 * resources.getDimensionPixelSize(R.dimen.documentItemHorizontalMargin) -
                3 * resources.getDimensionPixelSize(R.dimen.textWidthCorrection);
        this.printShopEnabled = printShopEnabled;
    }

    /**
     * Returns the downloaded version with the highest id, or null when none is downloaded;
     * bindView compares against it to pick between the cancel button and the old-version label.
     */
    private Version findLatestDownloaded() {
        Version latestVersion = null;
        for (Version ver : this.versions) {
            if (!ver.isDownloaded()) {
                continue;
            }

            if (isNewer(ver, latestVersion)) {
                latestVersion = ver;
            }
        }

        return latestVersion;
    }

    /**
     * Returns the owned version with the highest id, or null when nothing is owned; bindView
     * compares against it to pick between the buy button and the old-version buy label.
     */
    private Version findLatestOwned() {
        Version latestVersion = null;
        for (Version ver : this.versions) {
            if (!ver.isOwner()) {
                continue;
            }

            if (isNewer(ver, latestVersion)) {
                latestVersion = ver;
            }
        }

        return latestVersion;
    }

    /**
     * True when there is no candidate yet or the id is strictly greater; with equal ids the first
     * one found stays the latest.
     */
    private boolean isNewer(Version ver, Version latestVersion) {
        return latestVersion == null || ver.getVersionId() > latestVersion.getVersionId();
    }

    /**
     * Also true for an empty list, in which case bindView uses the plain download string for the
     * label.
     */
    private boolean noneDownloaded() {
        for (Version ver : this.versions) {
            if (ver.isDownloaded()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Flips the stored flag for this version and rewires the RelativeLayout rules. Collapsing pins
     * the button line to the cover's bottom and the description above it; expanding moves the
     * button line below the description and lets the text run without a line limit. Passing 0 as
     * the anchor in addRule clears that rule.
     */
    private void toggleDescription(final Version version, final View buttonLine,
                                   final TextView description, final View view, final int position, View clickedView) {
        if (this.expandedStates.get(version.getVersionId(), false)) {
            this.expandedStates.put(version.getVersionId(), false);
            RelativeLayout.LayoutParams buttonLineParams = (RelativeLayout.LayoutParams)buttonLine.getLayoutParams();
            buttonLineParams.addRule(RelativeLayout.BELOW, 0);
            buttonLineParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.coverLayout);
            buttonLine.setLayoutParams(buttonLineParams);
            RelativeLayout.LayoutParams descriptionParams = (RelativeLayout.LayoutParams)description.getLayoutParams();
            descriptionParams.addRule(RelativeLayout.ABOVE, R.id.photoButtonsLayout);
            description.setLayoutParams(descriptionParams);
            // A measure spec of 0 is UNSPECIFIED, so the measured heights reflect content size
            // rather than parent limits.
            description.measure(0, 0);
            buttonLine.measure(0, 0);
            int height = resources.getDimensionPixelSize(R.dimen.photoDescriptionHeight);
            // Recomputed from the current screen width here instead of reading the field set in
            // the constructor.
            int textWidth = KeyboardUtils.getAvailableWidth(this.activity) -
                    resources.getDimensionPixelSize(R.dimen.drawerWidth) -
                    2 * resources.getDimensionPixelSize(R.dimen.documentItemHorizontalMargin) -
                    3 * resources.getDimensionPixelSize(R.dimen.textWidthCorrection);
            StaticLayout staticLayout = new StaticLayout(description.getText(),
                    description.getPaint(),
                    textWidth,
                    Layout.Alignment.ALIGN_NORMAL,
                    1f, 0f, true);
            int buttonLineHeight = buttonLine.getMeasuredHeight();
            int maxLines = 0;
            for (int i = 0; i < staticLayout.getLineCount(); i++) {
                if (staticLayout.getLineBottom(i) > height - buttonLineHeight) {
                    maxLines = i;
                    break;
                }
            }
            description.setMaxLines(maxLines);
        } else {
            // Expanding needs no measuring, since the description is made MATCH_PARENT and may
            // show every line.
            this.expandedStates.put(version.getVersionId(), true);
            RelativeLayout.LayoutParams buttonLineParams = (RelativeLayout.LayoutParams)buttonLine.getLayoutParams();
            buttonLineParams.addRule(RelativeLayout.BELOW, R.id.photoDescription);
            buttonLineParams.addRule(RelativeLayout.ALIGN_BOTTOM, 0);
            buttonLine.setLayoutParams(buttonLineParams);
            RelativeLayout.LayoutParams descriptionParams = (RelativeLayout.LayoutParams)description.getLayoutParams();
            descriptionParams.addRule(RelativeLayout.ABOVE, 0);
            descriptionParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
            description.setLayoutParams(descriptionParams);
            description.setMaxLines(Integer.MAX_VALUE);
        }

        // Rebinding reapplies text, truncation and icon state for the new flag. bindView resets
        // the line limit itself, and the description's height of a collapsed row.
        bindView(view, version, position);
    }

    /**
     * Fully rebinds a possibly recycled row. Every view's visibility, text and listener is set on
     * every call, so nothing from a previous version survives.
     */
    private void bindView(View convertView, Version version, final int position) {
        ImageView coverImage = ViewFinder.find(convertView, R.id.coverImage);
        TextView description = ViewFinder.find(convertView, R.id.photoDescription);
        ImageView expandImage = ViewFinder.find(convertView, R.id.expandDescriptionImage);
        View deleteButton = ViewFinder.find(convertView, R.id.deleteButton);
        View buttonLine = ViewFinder.find(convertView, R.id.photoButtonsLayout);
        View buyButton = ViewFinder.find(convertView, R.id.buyButton);
        View buyOldVersionLabel = ViewFinder.find(convertView, R.id.buyOldVersionLabel);
        View cancelButton = ViewFinder.find(convertView, R.id.cancelDownloadButton);
        View cancelOldVersionLabel = ViewFinder.find(convertView, R.id.cancelDownloadOldVersionLabel);
        ImageView showOnDesk = ViewFinder.find(convertView, R.id.showOnDeskImageView2);
        ImageView printShopButton = ViewFinder.find(convertView, R.id.photoPrintShopButton);
        View downloadingProgressPanel = ViewFinder.find(convertView, R.id.downloadingProgressPanel);
        View downloadingProgress = ViewFinder.find(convertView, R.id.downloadingProgress);
        TextView downloadingProgressText = ViewFinder.find(convertView, R.id.downloadProgress);
        TextView downloadPauseButton = ViewFinder.find(convertView, R.id.photoDownloadPauseButton);
        View downloadButton = ViewFinder.find(convertView, R.id.downloadButton);
        // The cover falls back to the document's cover when the version has none; this is the only
        // use of document, which setData provides.
        ImageLoader.load("file://" + (TextUtils.isEmpty(version.getCoverPath()) ? document.getCoverPath() : version.getCoverPath()), coverImage);
        // Dimmed to half opacity unless the version is owned and downloaded, the same condition
        // under which a cover tap opens the reader.
        coverImage.setAlpha(version.isOwner() && version.isDownloaded() ? 1.0f : 0.5f);
        String pagesLabel= resources.getString(R.string.pages_with_count, version.getPageCount());
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
        if (!TextUtils.isEmpty(version.getEdition())) {
            stringBuilder.append(version.getEdition());
            stringBuilder.append("\n");
        }
        if (!TextUtils.isEmpty(pagesLabel)) {
            stringBuilder.append(pagesLabel);
            stringBuilder.append("\n");
        }
        // The extra blank line separates the edition and pages header from the description block.
        stringBuilder.append("\n");
        // Small size and regular font cover only the header built so far; the description parts
        // get their own spans below.
        stringBuilder.setSpan(smallSizeSpan, 0, stringBuilder.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        stringBuilder.setSpan(regularFont, 0, stringBuilder.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        if (!TextUtils.isEmpty(version.getDescription())) {
            int start = stringBuilder.length();
            stringBuilder.append(resources.getString(R.string.document_description));
            stringBuilder.append("\n");
            stringBuilder.setSpan(labelSizeSpan, start, stringBuilder.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            stringBuilder.setSpan(lightFont, start, stringBuilder.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            start = stringBuilder.length();
            stringBuilder.append(version.getDescription());
            stringBuilder.setSpan(descriptionSizeSpan, start, stringBuilder.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            stringBuilder.setSpan(descriptionFont, start, stringBuilder.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

            // Applied from offset 0, so the header also takes the secondary color, but only when a
            // description exists.
            stringBuilder.setSpan(this.descriptionColorSpan, 0, stringBuilder.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        // Views are recycled, so a line limit left over from another row must be cleared before
        // measuring, and an expanded layout left over from another row is collapsed again.
        description.setMaxLines(Integer.MAX_VALUE);
        if (!expandedStates.get(version.getVersionId(), false)) {
            RelativeLayout.LayoutParams buttonLineParams = (RelativeLayout.LayoutParams)buttonLine.getLayoutParams();
            buttonLineParams.addRule(RelativeLayout.BELOW, 0);
            buttonLineParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.coverLayout);
            RelativeLayout.LayoutParams descriptionParams = (RelativeLayout.LayoutParams)description.getLayoutParams();
            descriptionParams.addRule(RelativeLayout.ABOVE, R.id.photoButtonsLayout);
            descriptionParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
        }
        // Measured so the button row's height can be taken out of the space available to the text.
        buttonLine.measure(0, 0);
        StaticLayout staticLayout = new StaticLayout(stringBuilder,
                description.getPaint(),
                this.textWidth,
                Layout.Alignment.ALIGN_NORMAL,
                1f, 0f, true);
        int buttonLineHeight = buttonLine.getMeasuredHeight();
        // first line that no longer fits above the button line, and the text end of the line before it
        int maxLines = 0;
        int endIndex = 0;
        for (int i = 0; i < staticLayout.getLineCount(); i++) {
            if (staticLayout.getLineBottom(i) > this.availableHeight - buttonLineHeight) {
                maxLines = i;
                endIndex = staticLayout.getLineEnd(i - 1);
                break;
            }
        }

        // Truncates only collapsed rows whose full text is too tall: the text is cut three
        // characters before endIndex and "..." is appended, so with endIndex 120 it keeps
        // characters 0 to 116 plus the ellipsis and stays within the fitting lines. The copy keeps
        // the spans inside that range.
        if (staticLayout.getHeight() > this.availableHeight - buttonLineHeight &&
                !expandedStates.get(version.getVersionId(), false)) {
            expandImage.setVisibility(View.VISIBLE);
            description.setMaxLines(maxLines);
            SpannableStringBuilder tail = new SpannableStringBuilder(stringBuilder, 0, endIndex - 3);
            tail.append("...");
            description.setText(tail);
        } else {
            // Expanded rows keep the icon so they can be collapsed again; collapsed rows whose
            // text fits hide it.
            expandImage.setVisibility(expandedStates.get(version.getVersionId(), false) ? View.VISIBLE : View.GONE);
            description.setText(stringBuilder);
        }

        // Rebuilt on each bind so that a recycled row's icon toggles the version now bound to it,
        // not the one bound before.
        expandImage.setOnClickListener((v) -> toggleDescription(version, buttonLine, description,
                convertView, position, v));
        // The icon's selected state mirrors the expanded flag.
        if (expandedStates.get(version.getVersionId(), false)) {
            expandImage.setSelected(true);
        } else {
            expandImage.setSelected(false);
        }

        if (version.isOwner() && version.isDownloaded() && version.getVersionId() == this.selectedVersionId) {
            deleteButton.setVisibility(View.VISIBLE);
        } else {
            deleteButton.setVisibility(View.GONE);
        }

        if (version.isOwner() && version.isDownloading()) {
            downloadingProgressPanel.setVisibility(View.VISIBLE);
        } else {
            downloadingProgressPanel.setVisibility(View.GONE);
        }

        // Shows the percentage only for owned downloads whose job is in progress or queued; the
        // job is looked up from the task store by version id.
        if (version.isOwner() &&
                version.isDownloading() && (App.getTaskStore().getDownloadJob(version.getVersionId()).getState() == DownloadEvent.DownloadState.IN_PROGRESS ||
                App.getTaskStore().getDownloadJob(version.getVersionId()).getState() == DownloadEvent.DownloadState.QUEUED)) {
            downloadingProgressText.setVisibility(View.VISIBLE);
            // Whole percent, truncated: 37 of 120 pages gives 30.8, shown as 30.
            int progress = (int) (((float) version.getPagesDownloaded() / version.getPageCount()) * 100.0f);
            ((ProgressBar) downloadingProgress).setProgress(progress == 0 ? 2 : progress);
            downloadingProgressText.setText(this.resources.getString(R.string.progress_percent_sign, progress));
        } else {
            downloadingProgressText.setVisibility(View.GONE);
        }

        // Offers resume when the version is flagged as downloading but its job is not running;
        // ownership is not checked here.
        if (version.isDownloading() && App.getTaskStore().getDownloadJob(version.getVersionId()).getState() == DownloadEvent.DownloadState.NOT_RUNNING) {
            downloadPauseButton.setVisibility(View.VISIBLE);
            downloadPauseButton.setText(resources.getQuantityString(R.plurals.resume_uppercase, 1));
        } else {
            downloadPauseButton.setVisibility(View.GONE);
        }

        // Only unowned shop versions can be bought. A version whose id is at or below the newest
        // owned id gets the buy button; a newer one, or any shop version when nothing is owned,
        // gets the old-version buy label. For example, with id 5 owned, version 3 shows the button
        // and version 7 shows the label.
        if (!version.isOwner() && version.isShop()) {
            if (!isNewer(version, findLatestOwned())) {
                buyOldVersionLabel.setVisibility(View.GONE);
                buyButton.setVisibility(View.VISIBLE);
            } else {
                buyOldVersionLabel.setVisibility(View.VISIBLE);
                buyButton.setVisibility(View.GONE);
            }
        } else {
            buyOldVersionLabel.setVisibility(View.GONE);
            buyButton.setVisibility(View.GONE);
        }

        // The cancel pair applies only to owned versions that are neither downloaded nor
        // downloading, and it splits on the newest downloaded id the same way the buy pair splits
        // on the newest owned id.
        if (!version.isOwner() || version.isDownloaded() || version.isDownloading()) {
            cancelOldVersionLabel.setVisibility(View.GONE);
            cancelButton.setVisibility(View.GONE);
        } else {
            if (!isNewer(version, findLatestDownloaded())) {
                cancelOldVersionLabel.setVisibility(View.GONE);
                cancelButton.setVisibility(View.VISIBLE);
            } else {
                cancelOldVersionLabel.setVisibility(View.VISIBLE);
                cancelButton.setVisibility(View.GONE);
            }

        }

        // The desk toggle appears only on owned, fully downloaded versions, and its selected state
        // reflects whether the version is on the desk.
        if (version.isOwner() && version.isDownloaded() && !version.isDownloading()) {
            showOnDesk.setVisibility(View.VISIBLE);
            showOnDesk.setSelected(version.isOnDesk());
        } else {
            showOnDesk.setVisibility(View.GONE);
        }

        // The download string goes on the old-version label and the cancel string goes on the
        // cancel button. When nothing is downloaded, cancelLabel stays -1 and the cancel button
        // keeps the text it already has.
        if (cancelButton instanceof TextView && cancelOldVersionLabel instanceof TextView) {
            int downloadLabel;
            int cancelLabel;
            if (noneDownloaded()) {
                downloadLabel = R.string.download_with_size;
                cancelLabel = -1;
            } else {
                // Document type 3 selects the issue strings and type 1 the sport strings; every
                // other type gets the version strings.
                if (version.getDocumentType() == 3) {
                    downloadLabel = R.string.download_issue_with_size;
                    cancelLabel = R.string.cancel_download_issue_with_size;
                } else if (version.getDocumentType() == 1) {
                    downloadLabel = R.string.download_sport_with_size;
                    cancelLabel = R.string.cancel_download_sport_with_size;
                } else {
                    downloadLabel = R.string.download_version_with_size;
                    cancelLabel = R.string.cancel_download_version_with_size;
                }
            }

            String text = DocumentUtils.getTextWithSize(this.activity, downloadLabel, version.getSize());
            ((TextView) cancelOldVersionLabel).setText(text);
            if (cancelLabel != -1) {
                text = DocumentUtils.getTextWithSize(this.activity, cancelLabel, version.getSize());
                ((TextView) cancelButton).setText(text);
            }
        }

        if (buyButton instanceof TextView && buyOldVersionLabel instanceof TextView) {
            if (version.getDocumentType() == 3) {
                ((TextView) buyOldVersionLabel).setText(R.string.buy_old_issue);
                ((TextView) buyButton).setText(R.string.buy_issue);
            } else if (version.getDocumentType() == 1) {
                ((TextView) buyOldVersionLabel).setText(R.string.buy_old_sport);
                ((TextView) buyButton).setText(R.string.buy_sport);
            } else {
                ((TextView) buyOldVersionLabel).setText(R.string.buy_old_version);
                ((TextView) buyButton).setText(R.string.buy_version);
            }
        }

        // Visible only when the adapter enables the print shop and the version supports it.
        printShopButton.setVisibility(this.printShopEnabled && version.isPrintShop() ? View.VISIBLE : View.GONE);
        // Listeners are recreated on each bind with this row's position; most of them resolve the
        // version id through getItemId when clicked.
        deleteButton.setOnClickListener(new DeleteClickListener(position));
        buyButton.setOnClickListener(new PurchaseClickListener(position));
        buyOldVersionLabel.setOnClickListener(new PurchaseClickListener(position));
        cancelButton.setOnClickListener(new CancelClickListener(position));
        cancelOldVersionLabel.setOnClickListener(new CancelClickListener(position));
        downloadPauseButton.setOnClickListener(new PauseClickListener(position));
        downloadButton.setOnClickListener(new DownloadClickListener(position));
        showOnDesk.setOnClickListener(new OnDeskToggleListener(version));
        printShopButton.setOnClickListener(new PrintShopClickListener(position));
        coverImage.setOnClickListener(new OpenReaderClickListener(position));
        coverImage.setOnLongClickListener(new SelectLongClickListener(position));
    }

    @Override
    public int getCount() {
        // Guards against setData being given a null list.
        return this.versions == null ? 0 : this.versions.size();
    }

    @Override
    public Object getItem(int position) {
        return this.versions.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the version id, which the click listeners pass to the document store and
        // the sync manager.
        return ((Version)getItem(position)).getVersionId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Version version = (Version)getItem(position);
        // Reuses the recycled row when one is given; bindView resets all of its state.
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.fragment_photo, parent, false);
        }

        bindView(convertView, version, position);
        return convertView;
    }

    public long getSelectedVersionId() {
        return selectedVersionId;
    }

    public void setSelectedVersionId(long selectedVersionId) {
        this.selectedVersionId = selectedVersionId;
    }

    /**
     * Does not notify the list; callers must call notifyDataSetChanged for the rows to reflect the
     * new data.
     */
    public void setData(Document document, List<Version> versions) {
        this.document = document;
        this.versions = versions;
    }

    /**
     * Asks for confirmation before deleting the version at this row.
     */
    private class DeleteClickListener implements View.OnClickListener {
        private int position;

        private DeleteClickListener(int position) {
            this.position = position;
        }

        /**
         * Takes the version off the desk, deletes it, then asks the sync manager to refresh it;
         * the id is read from the position when the delete is confirmed.
         */
        private void deleteVersion() {
            final long versionId = getItemId(this.position);
            App.getDocumentStore().removeFromDesk(versionId);
            App.getDocumentStore().deleteVersion(versionId);
            App.getSyncManager().refreshVersion(versionId);
        }

        private void onConfirmDelete(View v) {
            deleteVersion();
        }

        @Override
        public void onClick(View v) {
            // The selection is cleared as soon as the dialog opens, whether the user confirms or
            // cancels; the list is not rebound here.
            selectedVersionId = -1;
            AlertBuilder alertBuilder = new AlertBuilder(activity);
            alertBuilder.setTitle(R.string.delete_document_title);
            alertBuilder.setMessage(R.string.are_you_sure_you_want_to_delete_this_document);
            alertBuilder.setPositiveButton(R.string.delete_capital, R.drawable.ic_document_delete_normal,
                    this::onConfirmDelete);
            alertBuilder.setNegativeButton(R.string.cancel, R.drawable.ic_cancel_normal, null);
            Dialog dialog = alertBuilder.create();
            dialog.show();
        }
    }

    /**
     * Opens the purchase dialog for this row's version; the activity must be a BaseActivity,
     * because it is cast to one to get the fragment manager.
     */
    private class PurchaseClickListener implements View.OnClickListener {
        private int position;

        public PurchaseClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            PurchaseVersionFragment.newInstance(getItemId(this.position)).show(((BaseActivity)activity).getSupportFragmentManager(),
                    PurchaseVersionFragment.TAG);
        }
    }

    /**
     * Clicking calls startDownload for this row's version on the calling thread, then asks the
     * sync manager to refresh the version.
     */
    private class CancelClickListener implements View.OnClickListener {
        private int position;

        public CancelClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            final long versionId = getItemId(this.position);
            App.getDocumentStore().startDownload(versionId);
            App.getSyncManager().refreshVersion(versionId);
        }
    }

    /**
     * Clicking resumes this row's download in the document store, then refreshes the version
     * through the sync manager.
     */
    private class PauseClickListener implements View.OnClickListener {
        private int position;

        public PauseClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            final long versionId = getItemId(this.position);
            App.getDocumentStore().resumeDownload(versionId);
            App.getSyncManager().refreshVersion(versionId);
        }
    }

    /**
     * Starts the download on a new background thread and does not ask the sync manager to refresh,
     * unlike the cancel and pause listeners.
     */
    private class DownloadClickListener implements View.OnClickListener {
        private int position;

        public DownloadClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            final long versionId = getItemId(this.position);
            new Thread() {
                @Override
                public void run() {
                    App.getDocumentStore().startDownload(versionId);
                }
            }.start();
        }
    }

    /**
     * Keeps the Version object rather than a position, and decides between adding and removing by
     * reading that object's desk flag when clicked.
     */
    private class OnDeskToggleListener implements View.OnClickListener {
        private Version version;

        public OnDeskToggleListener(Version version) {
            this.version = version;
        }

        @Override
        public void onClick(View v) {
            long versionId = version.getVersionId();
            boolean selected;
            if (version.isOnDesk()) {
                App.getDocumentStore().removeFromDesk(versionId);
                selected = false;
            } else {
                App.getDocumentStore().addToDesk(versionId);
                selected = true;
            }

            // Updates the icon immediately without rebinding the row.
            v.setSelected(selected);
        }
    }

    /**
     * Shows the print-shop dialog only when the activity is a FragmentActivity; otherwise the
     * click does nothing.
     */
    private class PrintShopClickListener implements View.OnClickListener {
        private int position;

        public PrintShopClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            final long versionId = getItemId(this.position);
            if (activity instanceof FragmentActivity) {
                PrintShopDialog.show(versionId, ((FragmentActivity) activity).getSupportFragmentManager());
            }
        }
    }

    /**
     * Opens the reader only for owned, downloaded versions, adding the version to the desk before
     * starting the reader.
     */
    private class OpenReaderClickListener implements View.OnClickListener {
        private int position;

        public OpenReaderClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View view) {
            Version version = (Version)getItem(this.position);

            if (version.isDownloaded() && version.isOwner()) {
                App.getDocumentStore().addToDesk(version.getVersionId());
                ReaderActivity.startWithVersion(version.getVersionId(), activity);
            }
        }
    }

    /**
     * Selects this row's version and rebinds all rows so the delete button moves to it; returning
     * true consumes the long press, so no click is delivered after it.
     */
    private class SelectLongClickListener implements View.OnLongClickListener {
        private int position;

        public SelectLongClickListener(int position) {
            this.position = position;
        }

        @Override
        public boolean onLongClick(View view) {
            final long versionId = getItemId(this.position);
            setSelectedVersionId(versionId);
            notifyDataSetChanged();
            return true;
        }
    }
}
