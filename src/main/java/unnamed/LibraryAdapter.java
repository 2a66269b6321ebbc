/*
 * Turns the repository's categories and documents into a flat list of header rows and document
 * rows for a RecyclerView, and binds them as list or grid cells. setViewMode, setFilterText and
 * refilter all clear the selection and run LibraryFilter. Its performFiltering reads categories
 * under a lock on the Filter's worker thread, narrows them by the selected category ids and the
 * text pattern, and returns the new rows. publishResults then swaps them into items and calls
 * notifyDataSetChanged. Clicks arrive from view holders as adapter positions, which documentAt
 * maps back to DocumentItems before they are forwarded to LibraryItemListener.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;

import androidx.recyclerview.widget.RecyclerView;

import com.softproduct.mylbw.model.Category;
import com.softproduct.mylbw.model.Document;
import com.softproduct.mylbw.model.ReadRightNotification;
import com.softproduct.mylbw.model.Version;

import de.welralia.lookup.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The adapter is its own Filter source and also answers ReadingItemDecoration, which asks isSticky
 * and findStickyPosition which rows to pin.
 */
public class LibraryAdapter
  extends RecyclerView.Adapter<RecyclerView.ViewHolder>
  implements Filterable, ReadingItemDecoration.Callbacks {
    /**
     * Decides which category sections performFiltering builds and which view type every document
     * row reports.
     */
    public enum ViewMode { LIST, GRID }

    // view types: 1 = header, 2 = list entry, 3 = grid entry
    interface Row {
        int viewType(ViewMode displayMode);
        boolean isFullSpan(ViewMode displayMode);
    }

    /**
     * Wraps one DocumentItem; selection and change notification compare that item by reference,
     * not by equality.
     */
    private static class DocumentRow
      implements Row {
        final DocumentItem item;

        DocumentRow(DocumentItem item) {
            this.item = item;
        }

        /**
         * The same row reports type 2 or 3 depending on the current mode, so onCreateViewHolder
         * picks the list or grid layout without the rows being rebuilt.
         */
        @Override
        public int viewType(ViewMode displayMode) {
            switch (displayMode) {
                case LIST:
                    return 2;
                case GRID:
                    return 3;
                default:
                    throw new IllegalArgumentException("unsupported display mode");
            }
        }

        @Override
        public boolean isFullSpan(ViewMode displayMode) {
            return RowRules.isVisibleIn(this, displayMode);
        }
    }

    /**
     * Reports view type 1 in both modes; its title is already resolved to a display string when
     * the row is built.
     */
    private static class HeaderRow
      implements Row {
        final String title;

        HeaderRow(String title) {
            this.title = title;
        }

        @Override
        public int viewType(ViewMode displayMode) {
            return 1;
        }

        @Override
        public boolean isFullSpan(ViewMode displayMode) {
            return RowRules.isVisibleIn(this, displayMode);
        }
    }

    /**
     * Each callback receives the DocumentItem resolved from the clicked adapter position, never a
     * header.
     */
    public interface LibraryItemListener {
        void onReadingListClicked(DocumentItem item);
        void onPurchaseClicked(DocumentItem item);
        void onShowActionsClicked(DocumentItem item);
        void onPrintShopClicked(DocumentItem item);
        void onInfoClicked(DocumentItem documentItem);
        void onDeleteClicked(DocumentItem documentItem);
        void onDownloadingClicked(DocumentItem documentItem);
        void onDocumentClicked(DocumentItem documentItem);
        void onVersionsClicked(DocumentItem documentItem);
        void onLoadTrialClicked(DocumentItem documentItem);
        void onDownloadClicked(DocumentItem documentItem);
        void onResumeDownloadClicked(DocumentItem documentItem);
    }

    /**
     * An empty list means every category is shown, in both modes.
     */
    public interface SelectedIdsProvider {
        List<Long> getSelectedIds();
    }

    /**
     * Guards the gathering and preparing of category nodes in performFiltering; no other code in
     * this class takes it.
     */
    private final Object lock = new Object();
    private final LayoutInflater inflater;
    private final DateFormat dateFormat;
    private final LibraryItemListener listener;
    /**
     * Passed unchanged to every bind call of both document view holder types.
     */
    private boolean showDetails;

    private SelectedIdsProvider idSource;
    private DocumentRepository repository;
    /**
     * Cleared by every refilter, so a selection does not survive a mode or filter change.
     */
    private DocumentItem selected = null;
    /**
     * Replaced as a whole when filter results are published; every position-based method indexes
     * into it, so positions refer to the last published list.
     */
    private List<Row> items = new ArrayList<>();
    private ViewMode displayMode;
    private final Context context;
    private LibraryFilter filter;
    /**
     * Null or empty disables text matching, since performFiltering tests it with
     * TextUtils.isEmpty.
     */
    private CharSequence filterText;
    /**
     * One listener instance is shared by all holders. The mapping is not by name: onCoverLongClick
     * goes to onDownloadingClicked, onMoreClick to onVersionsClicked, onQueueClick to
     * onResumeDownloadClicked, onOwnedClick to onDownloadClicked and onDeskClick to
     * onPrintShopClicked. documentAt throws if a position points at a header.
     */
    private VersionViewHolder.VersionActionListener actionListener = new VersionViewHolder.VersionActionListener() {
        @Override
        public void onReadClick(int position) {
            listener.onReadingListClicked(documentAt(position));
        }

        @Override
        public void onDeskClick(int position) {
            listener.onPrintShopClicked(documentAt(position));
        }

        @Override
        public void onShopClick(int position) {
            listener.onPurchaseClicked(documentAt(position));
        }

        @Override
        public void onQueueClick(int position) {
            listener.onResumeDownloadClicked(documentAt(position));
        }

        @Override
        public void onOwnedClick(int position) {
            listener.onDownloadClicked(documentAt(position));
        }

        @Override
        public void onTrialClick(int position) {
            listener.onLoadTrialClicked(documentAt(position));
        }

        @Override
        public void onCoverClick(int position) {
            listener.onDocumentClicked(documentAt(position));
        }

        @Override
        public void onMoreClick(int position) {
            listener.onVersionsClicked(documentAt(position));
        }

        @Override
        public void onCoverLongClick(int position) {
            listener.onDownloadingClicked(documentAt(position));
        }

        @Override
        public void onDeleteClick(int position) {
            listener.onDeleteClicked(documentAt(position));
        }

        @Override
        public void onInfoClick(int position) {
            listener.onInfoClicked(documentAt(position));
        }

        @Override
        public void onSelectClick(int position) {
            listener.onShowActionsClicked(documentAt(position));
        }
    };

    public LibraryAdapter(Context context,
                          LibraryItemListener listener,
                          DocumentRepository repository,
                          DateFormat dateFormat,
                          SelectedIdsProvider idSource,
                          Bundle state,
                          ViewMode defaultMode,
                          boolean showDetails) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.listener = listener;
        // A saved state bundle takes precedence over defaultMode; the key must match the one
        // written by saveState.
        restoreMode(state, defaultMode);
        this.dateFormat = dateFormat;
        this.repository = repository;
        this.idSource = idSource;
        this.showDetails = showDetails;
    }

    //region @Public

    public DocumentItem getSelectedDocument() {
        return selected;
    }

    /**
     * True for rows that take a whole line of the grid (headers and list rows).
     */
    public boolean isFullSpan(int position) {
        return items.get(position).isFullSpan(displayMode);
    }

    /**
     * Document rows (types 2 and 3) can be selected, headers (type 1) cannot.
     */
    public boolean isSelectable(int position) {
        int type = items.get(position).viewType(displayMode);
        switch (type) {
            case 2:
            case 3:
                return true;
            case 1:
                return false;
        }
        throw new IllegalArgumentException("invalid item type");
    }

    /**
     * Propagate changes for one document to underlying recycler list.
     *
     * @param item Item to propagate.
     */
    public void notifyDocument(DocumentItem item) {
        // With a null payload, RecyclerView rebinds each matching row completely instead of taking
        // the partial payload path.
        notifyDocumentChanged(item, null);
    }

    /**
     * Propagate changes for one version to underlying recycler list.
     *
     * @param version Item to propagate.
     */
    public void notifyVersion(Document document, Version version) {
        // Marks the rows of this document whose item lists the version's id; see
        // notifyVersionChanged.
        notifyVersionChanged(document, version, null);
    }

    public void saveState(Bundle outState) {
        // restoreMode reads this key back when the adapter is recreated with the saved bundle.
        outState.putSerializable("STATE_DISPLAY_MODE", displayMode);
    }

    public void setViewMode(ViewMode mode) {
        displayMode = mode;
        // The rows must be rebuilt because LIST and GRID produce different category sections, not
        // just different cell layouts.
        refilter();
    }

    public void setFilterText(CharSequence filterText) {
        this.filterText = filterText;
        refilter();
    }

    public void setSelectedDocument(DocumentItem item) {
        selected = item;
    }

    public void refilter() {
        // Reuses the last filter text, so a mode change keeps the current search.
        filterWith(filterText);
    }

    //endregion

    //region @Internal

    private class LibraryFilter extends Filter {
        /**
         * Nodes with a string resource, such as the synthetic "all" node built for GRID, use it;
         * the others use their category's name.
         */
        private String categoryTitle(CategoryNode node, Resources res) {
            if (node.hasTitleRes())
                return res.getString(node.getTitleRes());
            else
                return node.getCategory().getName();
        }

        /**
         * Joins the document's text fields and those of all its versions into one space-separated
         * string, so a pattern can hit any field of any version. The match test itself is left to
         * StringUtils.matches.
         */
        private boolean matches(DocumentItem item, CharSequence pattern) {
            Document document = repository.getDocument(item);

            StringBuilder sb = new StringBuilder();

            sb.append(document.getTitle());
            sb.append(" ");
            sb.append(document.getTitleshort());
            sb.append(" ");
            sb.append(document.getAuthors());
            sb.append(" ");
            sb.append(document.getIsbn());
            sb.append(" ");
            sb.append(document.getDescription());
            sb.append(" ");

            for (Version version : repository.getVersions(item)) {
                sb.append(version.getEdition());
                sb.append(" ");
                sb.append(version.getEditionShort());
                sb.append(" ");
                sb.append(version.getDescription());
                sb.append(" ");
                sb.append(version.getTitleshort());
                sb.append(" ");
                sb.append(version.getSubtitle());
                sb.append(" ");
                sb.append(version.getIsbn());
                sb.append(" ");
                sb.append(version.getAuthors());
                sb.append(" ");
            }

            return StringUtils.matches(sb, pattern);
        }

        @Override
        protected FilterResults performFiltering(CharSequence prefix) {
            // The same mask is passed to every prepare call, for both modes.
            int aggregatingMask = SelectionStore.getAggregatingMask();

            List<CategoryNode> cnodes;

            // The node list is built inside the lock, but the text matching below runs outside it
            // on the gathered nodes.
            synchronized (lock){
                cnodes = new ArrayList<>();
                List<Long> ids = idSource.getSelectedIds();

                switch (displayMode) {
                    case LIST:
                        for (CategoryNode cnode : repository.getCategories()) {
                            // LIST shows each selected category (or every one when nothing is
                            // selected) as its own section, but leaves out standalone categories.
                            if (ids.isEmpty() || ids.contains(cnode.getId())) {
                                if (!CategoryNode.isStandalone(cnode)) {
                                    cnode.prepare(repository, aggregatingMask);
                                    cnodes.add(cnode);
                                }
                            }
                        }
                        break;
                    case GRID:
                        List<DocumentItem> allItems = new ArrayList<>();
                        // GRID always starts with this synthetic "all" section, built on a list
                        // that is filled further down.
                        CategoryNode allCategory = new CategoryNode(R.string.library_category_all, CategoryNode.ID_ALL, allItems);

                        cnodes.add(allCategory);

                        // LinkedHashSet drops documents that occur in several categories and keeps
                        // the order in which they were first seen.
                        Set<DocumentItem> ownItems = new LinkedHashSet<>();

                        for (CategoryNode cnode : repository.getCategories()) {
                            // With no selection, standalone categories keep their own section and
                            // all others are merged into "all". With a selection, every selected
                            // category, standalone or not, is merged into "all" and no other
                            // section is added.
                            if (ids.isEmpty() && CategoryNode.isStandalone(cnode)) {
                                cnode.prepare(repository, aggregatingMask);
                                cnodes.add(cnode);
                            } else if (ids.isEmpty() || ids.contains(cnode.getId())) {
                                ownItems.addAll(cnode.getItems());
                            }
                        }

                        allItems.addAll(new ArrayList<>(ownItems));
                        // prepare runs only after allItems holds the merged documents.
                        allCategory.prepare(repository, aggregatingMask);
                        break;
                }
            }

            // Each node keeps only its matching items, wrapped in a new node built from the old
            // one; a node with no match is dropped.
            if (!TextUtils.isEmpty(prefix)) {
                List<CategoryNode> result = new ArrayList<>();

                for (CategoryNode node : cnodes) {
                    List<DocumentItem> rows = new ArrayList<>();

                    for (DocumentItem item : node.getItems()) {
                        if (matches(item, prefix))
                            rows.add(item);
                    }

                    if (rows.size() > 0) {
                        CategoryNode newNode = new CategoryNode(node, rows);
                        result.add(newNode);
                    }
                }

                cnodes = result;
            }

            List<Row> items = new ArrayList<>();
            for (CategoryNode node : cnodes) {
                // Empty categories produce no header, so a header is always followed by at least
                // one document row.
                if (node.getItems().isEmpty())
                    continue;

                String title = categoryTitle(node, context.getResources());
                items.add(new HeaderRow(title));

                for (DocumentItem item : node.getItems())
                    items.add(new DocumentRow(item));
            }

            FilterResults results = new FilterResults();
            results.values = items;
            results.count = items.size();
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // publishResults runs on the UI thread, so items is replaced and notified there, never
            // from the worker thread.
            LibraryAdapter.this.items = (List<Row>)results.values;
            notifyDataSetChanged();
        }
    }

    private void filterWith(CharSequence query) {
        // The selection is cleared before filtering starts, so rows bound from the new list never
        // show a stale selection.
        setSelectedDocument(null);
        // A new filter call cancels filter requests that have not started yet, so rapid typing
        // runs only the latest query.
        getFilter().filter(query);
    }

    private void bindDocumentRow(DocumentRow row, RecyclerView.ViewHolder viewHolder) {
        DocumentItem item = row.item;
        Document document = repository.getDocument(item);
        List<Version> versions = repository.getVersions(item);
        // The version shown in the cell can differ from the newest one; both are passed so the
        // holder can compare them.
        Version displayVersion = pickDisplayVersion(versions);
        Version latest = latestVersion(versions);
        ReadRightNotification notification = repository.getNotification(item);
        // Reference comparison, matching setSelectedDocument.
        boolean selected = this.selected == item;
        int type = row.viewType(displayMode);

        switch (type) {
            case 3:
                VersionViewHolder holderVersion = (VersionViewHolder) viewHolder;
                holderVersion.bind(item,
                        document,
                        versions,
                        displayVersion,
                        latest,
                        notification,
                        selected,
                        context.getResources(),
                        dateFormat,
                        showDetails
                );
                break;
            case 2:
                DocumentViewHolder holderDocument = (DocumentViewHolder) viewHolder;
                holderDocument.bind(item,
                        document,
                        versions,
                        displayVersion,
                        latest,
                        notification,
                        selected,
                        context.getResources(),
                        dateFormat,
                        showDetails);
                break;
            default:
                throw new IllegalArgumentException("wrong item type");
        }
    }

    /**
     * Prefers the downloaded version with the highest id, then the owned one with the highest id,
     * then the highest id overall. For ids 3 (owned), 5 (downloaded) and 7 the result is 5; with
     * nothing downloaded it is 3; with neither flag it is 7. An empty list gives null.
     */
    private Version pickDisplayVersion(List<Version> versions) {
        Version latest = null;
        Version own = null;
        Version downloaded = null;

        for (Version version : versions) {
            if (latest == null || version.getVersionId() > latest.getVersionId())
                latest = version;
            if (version.isOwner()) {
                if (own == null || version.getVersionId() > own.getVersionId())
                    own = version;
            }
            if (version.isDownloaded()) {
                if (downloaded == null || version.getVersionId() > downloaded.getVersionId())
                    downloaded = version;
            }
        }
        return (downloaded != null ? downloaded :
                   (own != null ? own : latest));
    }

    /**
     * Highest version id wins; an empty list gives null.
     */
    private Version latestVersion(List<Version> versions) {
        Version latest = null;
        for (Version version : versions) {
            if (latest == null || version.getVersionId() > latest.getVersionId())
                latest = version;
        }
        return latest;
    }

    /**
     * Header positions throw IllegalArgumentException, so callers must only pass positions of
     * document rows.
     */
    private DocumentItem documentAt(int position) {
        Row row = items.get(position);
        if (!(row instanceof DocumentRow))
            throw new IllegalArgumentException("wrong item type at the specified position");
        return ((DocumentRow)row).item;
    }

    private void restoreMode(Bundle state, ViewMode defaultMode) {
        if (state != null) {
            displayMode = (ViewMode)state.getSerializable("STATE_DISPLAY_MODE");
        } else {
            displayMode = defaultMode;
        }
    }

    /**
     * Items are matched by reference, and every row wrapping the same instance is notified, not
     * just the first.
     */
    private void notifyDocumentChanged(DocumentItem item, Bundle payload) {
        for (int i = 0; i < items.size(); ++i) {
            Row row = items.get(i);
            if (row instanceof DocumentRow && (((DocumentRow)row).item == item))
                notifyItemChanged(i, payload);
        }
    }

    private void notifyVersionChanged(Document document, Version version, Bundle payload) {
        for (int i = 0; i < items.size(); ++i) {
            Row row = items.get(i);
            if (row instanceof DocumentRow) {
                DocumentItem item = ((DocumentRow) row).item;
                // Unboxes the item's id so the comparison is by value and not by Long identity.
                if (item.getDocumentId().longValue() == document.getDocumentId()) {
                    // A null version marks every row of the document; otherwise only rows whose
                    // item lists that version id.
                    if (version == null || item.getVersionIds().contains(version.getVersionId()))
                        notifyItemChanged(i, payload);
                }
            }
        }
    }
    //endregion

    //region @Override[RecyclerView.Adapter]

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        // Each view type gets its own layout and holder; both document holders share
        // actionListener.
        switch (viewType) {
            case 1:
                view = inflater.inflate(R.layout.item_library_header, parent, false);
                return new HeaderViewHolder(view);
            case 3:
                view = inflater.inflate(R.layout.item_library_grid, parent, false);
                return new VersionViewHolder(view, actionListener);
            case 2:
                view = inflater.inflate(R.layout.item_library_list, parent, false);
                return new DocumentViewHolder(view, actionListener);
        }
        throw new IllegalArgumentException("Unsupported item type.");
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        Row row = items.get(position);
        int type = row.viewType(displayMode);

        switch (type) {
            case 3:
            case 2:
                bindDocumentRow((DocumentRow)row, viewHolder);
                break;
            case 1:
                HeaderRow headerRow = (HeaderRow) row;
                HeaderViewHolder holderHeader = (HeaderViewHolder) viewHolder;
                holderHeader.bind(headerRow.title);
                break;
            default:
                throw new IllegalArgumentException("Unsupported item type.");
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position, List<Object> payloads) {
        // An empty payload list or a full-span row takes the full bind path through
        // onBindViewHolder(holder, position).
        if (payloads.isEmpty() || items.get(position).isFullSpan(displayMode)) {
            super.onBindViewHolder(viewHolder, position, payloads);
        } else {
            // Only the first payload is read, and only its "progress" key is applied; any other
            // key is ignored.
            Bundle payload = (Bundle)payloads.get(0);
            VersionViewHolder holder = (VersionViewHolder) viewHolder;
            for (String key : payload.keySet()) {
                switch (key) {
                    case "progress":
                        holder.setProgress(payload.getInt("progress"));
                        break;
                }
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).viewType(displayMode);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    //endregion

    //region @Override[ReadingItemDecoration.Callbacks]

    @Override
    public boolean isSticky(int position) {
        // Sticky rows are exactly the full-span rows of the current mode.
        return items.get(position).isFullSpan(displayMode);
    }

    @Override
    public int findStickyPosition(int adapterPosition) {
        // Walks backward to the nearest sticky row at or above the position. For rows [header,
        // doc, doc, header, doc], position 4 gives 3 and position 2 gives 0. It returns 0 when
        // none is found.
        for (int i = adapterPosition; i >= 0; i--) {
            if (isSticky(i))
                return i;
        }
        return 0;
    }

    //endregion

    //region @Override[Filterable]

    @Override
    public Filter getFilter() {
        // Created once and reused, so pending requests on the same Filter replace each other.
        if (filter == null)
            filter = new LibraryFilter();
        return filter;
    }

    //endregion
}
