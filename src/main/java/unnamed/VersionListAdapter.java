/*
 * Shows the versions of one document as RecyclerView rows. Each row's buy label, download text and
 * icon, and available actions come from comparing the version with the newest owned and newest
 * downloaded versions in the list. Button callbacks from VersionListViewHolder arrive as
 * positions, are turned into Version objects and are forwarded to VersionActionListener. Long
 * press selects one version at a time, tracked by id. In read-only mode the buy, download, read
 * and delete parts stay empty and long presses are ignored.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.softproduct.mylbw.model.Version;

import de.welralia.lookup.R;

import java.util.ArrayList;
import java.util.List;

public class VersionListAdapter extends RecyclerView.Adapter<VersionListViewHolder>
        implements VersionListViewHolder.VersionViewListener {

    private final boolean readOnly;
    private final Resources resources;
    private final boolean printShopEnabled;
    private final VersionActionListener listener;

    /**
     * -1 means nothing selected; kept by version id, so setVersions does not clear it.
     */
    private long selectedVersionId = -1;

    /**
     * Replaced by reference in setVersions; getItemCount and every lookup read it directly.
     */
    private List<Version> versions = new ArrayList<>();

    private String title;

    public VersionListAdapter(Context c, VersionActionListener listener, boolean isReadOnly,
                              boolean isPrintShopEnabled) {
        resources = c.getResources();
        readOnly = isReadOnly;
        printShopEnabled = isPrintShopEnabled;
        this.listener = listener;
    }

    /**
     * A null v is never newer, any version is newer than null, and otherwise the id must be
     * strictly greater: ids 7 against 7 give false.
     */
    private boolean isNewer(Version v, Version o) {
        return v != null && (o == null || v.getVersionId() > o.getVersionId());
    }

    /**
     * Newest version by id that is both owned and downloaded, or null when there is none.
     */
    private Version findLatestDownloaded() {
        Version latest = null;

        for (Version v : versions) {
            if (v.isOwner() && v.isDownloaded() && isNewer(v, latest)) {
                latest = v;
            }
        }

        return latest;
    }

    private Version findLatestOwned() {
        Version latest = null;

        for (Version v : versions) {
            if (v.isOwner() && isNewer(v, latest)) {
                latest = v;
            }
        }

        return latest;
    }

    private Version getVersion(int position) {
        return versions.get(position);
    }

    /**
     * Linear scan by id; returns -1 when absent, which is how a cleared selection of -1 finds no
     * row.
     */
    private int indexOfVersion(long versionId) {
        for (int i = 0; i < versions.size(); i++) {
            if (versions.get(i).getVersionId() == versionId) {
                return i;
            }
        }

        return -1;
    }

    @Override
    public void onBindViewHolder(VersionListViewHolder holder, int position) {
        // The newest owned and downloaded versions are recomputed by scanning the whole list for
        // every bound row.
        Version v = getVersion(position);

        String title = this.title;
        // Without a short edition, the subtitle shows only the page count in the full format.
        String subtitle = TextUtils.isEmpty(v.getEditionShort()) ?
                resources.getString(R.string.document_item_subtitle_full, v.getPageCount()) :
                resources.getString(R.string.document_item_subtitle, v.getEditionShort(), v.getPageCount());
        String cover = "file://" + v.getCoverPath();
        int buyText = 0;
        Version latestOwned = findLatestOwned();

        // Buy text appears only for shop versions the user does not own, judged against the newest
        // owned version. For example, an unowned id 12 of type 3 with newest owned id 10 gets the
        // newer-issue label. Type 4 and unlisted types share the edition wording.
        if (!readOnly && !v.isOwner() && v.isShop()) {
            boolean isNewer = isNewer(v, latestOwned);

            if (v.getDocumentType() == 4) {
                buyText = isNewer ? R.string.version_buy_newer_edition : R.string.version_buy_older_edition;
            } else if (v.getDocumentType() == 3) {
                buyText = isNewer ? R.string.version_buy_newer_issue : R.string.version_buy_older_issue;
            } else if (v.getDocumentType() == 1) {
                buyText = isNewer ? R.string.version_buy_newer_sport : R.string.version_buy_older_sport;
            } else {
                buyText = isNewer ? R.string.version_buy_newer_edition : R.string.version_buy_older_edition;
            }
        }

        Version latestDownloaded = findLatestDownloaded();
        int warnIcon = R.drawable.ic_version_download;
        int warnText = 0;

        // Owned but not downloaded: a version older than the newest downloaded one gets the older
        // icon. With nothing downloaded, isNewer is true, so the default icon stays and the plain
        // download text is used.
        if (!readOnly && v.isOwner() && !v.isDownloaded()) {
            boolean isNewer = isNewer(v, latestDownloaded);

            if (!isNewer) {
                warnIcon = R.drawable.ic_version_older;
            }

            if (latestDownloaded == null) {
                warnText = R.string.version_download;
            } else if (v.getDocumentType() == 4) {
                warnText = isNewer ? R.string.version_download_newer_edition : R.string.version_download_older_edition;
            } else if (v.getDocumentType() == 3) {
                warnText = isNewer ? R.string.version_download_newer_issue : R.string.version_download_older_issue;
            } else if (v.getDocumentType() == 1) {
                warnText = isNewer ? R.string.version_download_newer_sport : R.string.version_download_older_sport;
            } else {
                warnText = isNewer ? R.string.version_download_newer_edition : R.string.version_download_older_edition;
            }
        }

        String download = null;

        // A warning text becomes a label, with the version size added by DocumentUtils, only when
        // one of the cases above picked it.
        if (warnText != 0) {
            download = DocumentUtils.getTextWithSize(holder.itemView.getContext(), warnText, v.getSize());
        }

        boolean printShop = printShopEnabled && v.isPrintShop();
        boolean read = false;
        boolean delete = false;

        // Read and delete need an owned, downloaded version; delete also needs it to be on the
        // desk.
        if (!readOnly && v.isOwner() && v.isDownloaded()) {
            read = true;
            delete = v.isOnDesk();
        }

        boolean selected = v.getVersionId() == selectedVersionId;
        // Computed apart from readOnly, so read-only rows can still be marked downloadable.
        boolean downloadable = !v.isOwner() || !v.isDownloaded();
        holder.bind(title, subtitle, cover, buyText, R.drawable.ic_version_download, download, warnIcon,
                printShop, read, delete, selected, downloadable);
    }

    @Override
    public VersionListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_version, parent, false);
        return new VersionListViewHolder(itemView, this);
    }

    public void clearSelection() {
        // The old index is looked up before the id is reset, so that row is rebound without its
        // selection.
        int i = indexOfVersion(selectedVersionId);
        selectedVersionId = -1;
        if (i >= 0) {
            notifyItemChanged(i);
        }
    }

    public void setVersions(String title, List<Version> versions) {
        this.title = title;
        this.versions = versions;
        // The selected id is not reset here, so a version with the same id stays selected in the
        // new list.
        notifyDataSetChanged();
    }

    @Override
    public void onCancelClicked(int position) {
        // Cancel is reported as a desk click, then any selection is cleared.
        listener.onDeskClick(getVersion(position));
        clearSelection();
    }

    @Override
    public void onOpenClicked(int position) {
        listener.onOpenClick(getVersion(position));
    }

    @Override
    public void onDownloadClicked(int position) {
        listener.onDownloadClick(getVersion(position));
    }

    @Override
    public void onDeleteClicked(int position) {
        listener.onDeleteClick(getVersion(position));
    }

    @Override
    public boolean onItemLongClick(int position) {
        if (readOnly) {
            return false;
        }

        Version version = getVersion(position);
        int oldSelectionIndex;

        if (version.getVersionId() == selectedVersionId) {
            clearSelection();
        } else if (version.isDownloaded() || version.isDownloading()) {
            oldSelectionIndex = indexOfVersion(selectedVersionId);
            selectedVersionId = version.getVersionId();

            if (oldSelectionIndex >= 0) {
                notifyItemChanged(oldSelectionIndex);
            }

            notifyItemChanged(position);
        } else {
            return false;
        }

        return true;
    }

    @Override
    public void onInfoClicked(int position) {
        listener.onVersionClick(getVersion(position));
    }

    @Override
    public int getItemCount() {
        return versions.size();
    }

    @Override
    public void onShareClicked(int position) {
        // Share taps are forwarded as print-shop clicks.
        listener.onPrintShopClick(getVersion(position));
    }

    public interface VersionActionListener {
        void onDeleteClick(Version version);
        void onOpenClick(Version version);
        void onDownloadClick(Version version);
        void onVersionClick(Version version);
        void onDeskClick(Version version);
        void onPrintShopClick(Version version);
    }
}
