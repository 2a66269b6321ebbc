/*
 * Holds the views of one document row and turns the document's list of versions into the row's
 * labels, icons, badge and download progress. bind first makes one pass over the versions,
 * combining flags, counting downloads and picking the newest owned and trial items, then sets each
 * view's visibility and text from those results. Clicks and long clicks on the action views are
 * routed by view id to a VersionActionListener together with the row's adapter position.
 * setProgress lets the bar move between binds with the same minimum value that bind uses.
 */
package unnamed;

import android.content.res.Resources;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.softproduct.mylbw.model.Document;
import com.softproduct.mylbw.model.ReadRightNotification;
import com.softproduct.mylbw.model.Version;

import de.welralia.lookup.App;
import de.welralia.lookup.R;

import java.text.DateFormat;
import java.util.List;

public class VersionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
        View.OnLongClickListener {

    private final ImageView coverView;
    private final TextView ownedLabel;
    private final TextView readRightLabel;
    private final TextView trialLabel;
    private final TextView queueLabel;
    private final ImageView readIcon;
    private final ImageView deskIcon;
    private final ImageView shopIcon;
    private final ImageView moreIcon;
    private final TextView countBadge;
    private final ImageView deleteIcon;
    private final ImageView selectIcon;
    private final ProgressBar progressBar;
    private final View statusView;
    private final TextView statusLabel;
    private final ImageView infoIcon;

    /**
     * May be null; clicks are then ignored and long clicks are not consumed.
     */
    private VersionActionListener callback;

    /**
     * Every action view gets this holder as its click listener, and the cover also gets the long
     * click listener; the badge, progress bar and status views are display only.
     */
    public VersionViewHolder(View itemView, VersionActionListener callback) {
        super(itemView);
        coverView = itemView.findViewById(R.id.version_cover);
        coverView.setOnClickListener(this);
        coverView.setOnLongClickListener(this);
        readRightLabel = itemView.findViewById(R.id.written_payment_label);
        ownedLabel = itemView.findViewById(R.id.owned_action_button);
        ownedLabel.setOnClickListener(this);
        trialLabel = itemView.findViewById(R.id.trial_action_button);
        trialLabel.setOnClickListener(this);
        queueLabel = itemView.findViewById(R.id.queue_action_button);
        queueLabel.setOnClickListener(this);
        readIcon = itemView.findViewById(R.id.read_action_icon);
        readIcon.setOnClickListener(this);
        deskIcon = itemView.findViewById(R.id.desk_action_button);
        deskIcon.setOnClickListener(this);
        shopIcon = itemView.findViewById(R.id.shop_action_icon);
        shopIcon.setOnClickListener(this);
        moreIcon = itemView.findViewById(R.id.more_action_icon);
        moreIcon.setOnClickListener(this);
        countBadge = itemView.findViewById(R.id.badge_action_button);
        deleteIcon = itemView.findViewById(R.id.delete_action_button);
        deleteIcon.setOnClickListener(this);
        selectIcon = itemView.findViewById(R.id.select_action_button);
        selectIcon.setOnClickListener(this);
        progressBar = itemView.findViewById(R.id.download_progress_bar);
        statusView = itemView.findViewById(R.id.download_task_status_panel);
        statusLabel = itemView.findViewById(R.id.download_task_status_label);
        infoIcon = itemView.findViewById(R.id.info_action_icon);
        infoIcon.setOnClickListener(this);
        this.callback = callback;
    }

    /**
     * Float math truncates toward zero, e.g. 37 of 120 pages gives (int) 30.83 = 30. A total of 0
     * gives Infinity, which casts to Integer.MAX_VALUE, or NaN for 0 of 0, which casts to 0.
     */
    private int percentOf(int value, int total) {
        return (int) ((value * 100f) / total);
    }

    /**
     * Owners, and readers not on a trial, count against the full page count; trial readers who
     * don't own the version count against the trial page count.
     */
    private int progressPercent(Version version) {
        int count = version.isOwner() || !version.isTrialReading() ?
                version.getPageCount() : version.getTrialPageCount();
        return percentOf(version.getPagesDownloaded(), count);
    }

    /**
     * Requires versions to be non-null, and latest to be non-null whenever the badge is shown;
     * payment may be null.
     */
    public void bind(DocumentItem item, Document document, List<Version> versions,
                     Version shop, Version latest, ReadRightNotification payment,
                     boolean shopFound, Resources res,
                     DateFormat format, boolean deskVisible) {
        int size = versions.size();
        boolean downloaded = false;
        boolean owned = false;
        boolean shopVisible = false;
        boolean trialed = false;
        boolean downloading = false;
        long versionId = -1;
        boolean printShop = false;
        boolean activeTask = false;
        boolean pendingTask = false;
        int taskPercent = 0;
        int pendingPercent = 0;
        int runningCount = 0;
        int badgeCount = 0;
        int pendingCount = 0;
        boolean onDesk = false;

        Version ownedItem = null;
        Version trialItem = null;
        // Each flag is OR-ed over all versions, so one matching version is enough to set it.
        for (Version v : versions) {
            owned |= v.isOwner();
            shopVisible |= v.isShop();
            trialed |= v.isTrialReading();
            downloaded |= v.isDownloaded();
            downloading |= v.isDownloading();
            printShop |= v.isPrintShop();

            // The download job state is read from the task store for every version, whether or not
            // it is downloading.
            DownloadEvent.DownloadState state = App.getTaskStore().getDownloadJob(v.getVersionId()).getState();
            // A downloading version with a job that is not running counts as pending; one in any
            // other state counts as running.
            boolean progressable = v.isDownloading() && state != DownloadEvent.DownloadState.NOT_RUNNING;
            boolean pendingable = v.isDownloading() && state == DownloadEvent.DownloadState.NOT_RUNNING;

            activeTask |= progressable;
            pendingTask |= pendingable;

            // If several versions are pending or running, the percentage of the last one seen in
            // the list is the one shown.
            if (pendingable) {
                pendingPercent = progressPercent(v);
                pendingCount++;
            } else if (progressable) {
                taskPercent = progressPercent(v);
                runningCount++;
            } else if (v.isDownloading() && state == DownloadEvent.DownloadState.QUEUED) {
                runningCount++;
            }

            // The badge counts versions the user could still act on: owned but not yet downloaded,
            // or for sale but not owned.
            if ((v.isOwner() && !v.isDownloaded())
                    || (!v.isOwner() && v.isShop())) {
                badgeCount++;
            }

            // onDesk follows the highest-id downloaded owned version. A downloaded trial also sets
            // onDesk, but it doesn't raise versionId, so an owned version with a higher id later
            // in the list still overrides it, e.g. trial id 7 then owned id 5 gives the owned
            // version's state.
            if (v.isDownloaded() && v.isOwner() && v.getVersionId() > versionId) {
                versionId = v.getVersionId();
                onDesk = v.isOnDesk();
            } else if (v.isDownloaded() && !v.isOwner() && v.isTrialReading()
                    && v.getVersionId() > versionId) {
                onDesk = v.isOnDesk();
            }

            // Keeps the newest owned version not yet downloaded, whose size feeds the owned label.
            if (v.isOwner() && !v.isDownloaded() &&
                    (ownedItem == null || v.getVersionId() > ownedItem.getVersionId())) {
                ownedItem = v;
            }

            // Keeps the newest trial version not yet downloaded and not owned, whose size feeds
            // the trial label.
            if (!v.isOwner() && v.isTrialReading() && !v.isDownloaded() &&
                    (trialItem == null || v.getVersionId() > trialItem.getVersionId())) {
                trialItem = v;
            }
        }

        // For document items the shop flag comes from the document itself and replaces the value
        // combined from the versions.
        if (item.getType() == DocumentItem.ItemType.DOCUMENT) {
            shopVisible = document.isShop();
        }

        if (downloading) {
            statusView.setVisibility(View.VISIBLE);
        } else {
            statusView.setVisibility(View.GONE);
        }

        // A running task takes precedence over a pending one, and 0 % is drawn as 2 so the bar
        // stays visible.
        if (activeTask) {
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgress(taskPercent == 0 ? 2 : taskPercent);
        } else if (pendingTask) {
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgress(pendingPercent == 0 ? 2 : pendingPercent);
        } else {
            progressBar.setVisibility(View.GONE);
            progressBar.setProgress(0);
        }

        if (activeTask) {
            statusLabel.setVisibility(View.VISIBLE);
            // The plural form is chosen from at least 1, and the running count is also passed as
            // the format argument.
            String quantity = res.getQuantityString(R.plurals.download_queue_placeholder,
                    Math.max(1, runningCount), runningCount);
            statusLabel.setText(quantity);
        } else {
            statusLabel.setVisibility(View.GONE);
        }

        // The queue label appears only when downloads are pending and none is running.
        if (pendingTask && !activeTask) {
            String quantity = res.getQuantityString(R.plurals.download_reading_placeholder,
                    pendingCount, pendingCount);
            queueLabel.setText(quantity);
            queueLabel.setVisibility(View.VISIBLE);
        } else {
            queueLabel.setVisibility(View.GONE);
        }

        // The badge needs at least one countable version, more than one version in total, and no
        // download in progress.
        if (badgeCount > 0 && size > 1 && !downloading) {
            countBadge.setVisibility(View.VISIBLE);
            String badgeText = String.valueOf(badgeCount);
            // Longer numbers get a smaller text size to fit the badge
            float textSize = 12;
            // Text size drops as the count grows: 1 digit gives 12, 2 digits 12 − 2 = 10, 3 digits
            // 12 − 4 = 8, 4 digits 12 − 8 = 4.
            textSize -= badgeText.length() == 1 ? 0 : Math.pow(2, badgeText.length() - 1);
            countBadge.setText(badgeText);
            countBadge.setTextSize(textSize);
            // The badge colour depends only on whether the latest version is both downloaded and
            // owned.
            if (latest.isDownloaded() && latest.isOwner()) {
                countBadge.setBackgroundResource(R.drawable.blue_circle);
            } else {
                countBadge.setBackgroundResource(R.drawable.green_circle);
            }
        } else {
            countBadge.setVisibility(View.GONE);
        }

        if (size > 1 && !downloading) {
            moreIcon.setVisibility(View.VISIBLE);
        } else {
            moreIcon.setVisibility(View.GONE);
        }

        // The shop icon appears only for a single, unowned, for-sale version that is not
        // downloading.
        shopIcon.setVisibility(shopVisible && !downloading && !owned && size == 1 ?
                View.VISIBLE : View.GONE);

        if (trialed && !owned && !downloaded && !downloading) {
            // With no undownloaded trial version the label shows a size of 0.
            long trialSize = trialItem != null ? trialItem.getTrialSize() : 0;
            String text = DocumentUtils.getTextWithSize(trialLabel.getContext(), R.string.version_status_trial_with_size, trialSize);
            trialLabel.setText(text);
            trialLabel.setVisibility(View.VISIBLE);
        } else {
            trialLabel.setVisibility(View.GONE);
        }

        if (owned && !downloaded && !downloading) {
            long ownedSize = ownedItem != null ? ownedItem.getSize() : 0;
            String text = DocumentUtils.getTextWithSize(ownedLabel.getContext(), R.string.version_status_not_downloaded_with_size, ownedSize);
            ownedLabel.setText(text);
            ownedLabel.setVisibility(View.VISIBLE);
        } else {
            ownedLabel.setVisibility(View.GONE);
        }

        // The read icon also needs shopFound, so a downloaded document is not always readable from
        // here.
        boolean reading = downloaded && !downloading && shopFound;
        readIcon.setVisibility(reading ? View.VISIBLE : View.GONE);

        // The same variable is reused for the desk icon, which can only show when the read icon is
        // hidden.
        reading = !reading && deskVisible && printShop;
        deskIcon.setVisibility(reading ? View.VISIBLE : View.GONE);

        // The select icon shows for downloaded rows not downloading, and its selected state comes
        // from the onDesk value picked in the loop.
        selectIcon.setVisibility(downloaded && !downloading ? View.VISIBLE : View.GONE);
        selectIcon.setSelected(onDesk);

        // A read right notice wins over the trial notice: with an end date it shows a blue label
        // with the formatted date, without one a grey expired label.
        if (payment != null) {
            readRightLabel.setVisibility(View.VISIBLE);
            if (payment.getReadRightEndDate() != null) {
                readRightLabel.setBackgroundResource(R.drawable.blue_round_label);
                readRightLabel.setVisibility(View.VISIBLE);
                readRightLabel.setText(res.getString(R.string.home_item_payment_expire_info,
                        format.format(payment.getReadRightEndDate())));
            } else {
                readRightLabel.setVisibility(View.VISIBLE);
                readRightLabel.setBackgroundResource(R.drawable.grey_round_label);
                readRightLabel.setText(R.string.home_item_payment_expired_label);
            }
        } else if (!owned && trialed && downloaded) {
            readRightLabel.setVisibility(View.VISIBLE);
            readRightLabel.setBackgroundResource(R.drawable.grey_round_label);
            readRightLabel.setText(R.string.home_item_trial_expired_label);
        } else {
            readRightLabel.setVisibility(View.GONE);
        }

        // The cover is chosen from the document and the shop version together.
        ImageLoader.load(ReadRightUtil.getCover(document, shop), coverView);
    }

    /**
     * Can be called between binds to move the bar without rebinding the row.
     */
    public void setProgress(int progress) {
        // A zero progress is shown as a small sliver so the bar stays visible
        progressBar.setProgress(progress == 0 ? 2 : progress);
    }

    @Override
    public void onClick(View v) {
        if (callback == null) return;
        // The position is read at click time, so it matches the adapter's current layout rather
        // than the one at bind time.
        int position = getAdapterPosition();
        int id = v.getId();
        // Views whose id matches none of these branches are ignored.
        if (id == R.id.delete_action_button) {
            callback.onDeleteClick(position);
        } else if (id == R.id.desk_action_button) {
            callback.onDeskClick(position);
        } else if (id == R.id.shop_action_icon) {
            callback.onShopClick(position);
        } else if (id == R.id.owned_action_button) {
            callback.onOwnedClick(position);
        } else if (id == R.id.queue_action_button) {
            callback.onQueueClick(position);
        } else if (id == R.id.trial_action_button) {
            callback.onTrialClick(position);
        } else if (id == R.id.version_cover) {
            callback.onCoverClick(position);
        } else if (id == R.id.more_action_icon) {
            callback.onMoreClick(position);
        } else if (id == R.id.select_action_button) {
            callback.onSelectClick(position);
        } else if (id == R.id.read_action_icon) {
            callback.onReadClick(position);
        } else if (id == R.id.info_action_icon) {
            callback.onInfoClick(position);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        if (callback == null) return false;
        if (v.getId() == R.id.version_cover) {
            callback.onCoverLongClick(getAdapterPosition());
            return true;
        }
        return false;
    }

    /**
     * One callback per action view, each given the row's adapter position so the receiver can look
     * up the item.
     */
    public interface VersionActionListener {

        void onReadClick(int position);

        void onDeskClick(int position);

        void onCoverClick(int position);

        void onCoverLongClick(int position);

        void onOwnedClick(int position);

        void onInfoClick(int position);

        void onShopClick(int position);

        void onDeleteClick(int position);

        void onMoreClick(int position);

        void onTrialClick(int position);

        void onSelectClick(int position);

        void onQueueClick(int position);

    }

}
