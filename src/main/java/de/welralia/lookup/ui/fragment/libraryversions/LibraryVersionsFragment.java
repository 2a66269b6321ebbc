/*
 * Lists the versions of one library item in a dialog and carries out actions on them. The item and
 * a print-shop-only flag travel in the arguments. onCreate turns them into a view model, which
 * supplies the title, a list type and a LiveData of versions, and into an adapter that reports
 * clicks to versionListener. Desk, download and delete actions go straight to the app's document
 * store and sync manager, while choosing a version is handed to the host activity through
 * VersionActionListener. Scrolling the list clears the adapter's selection.
 */
package de.welralia.lookup.ui.fragment.libraryversions;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.softproduct.mylbw.model.Version;

import de.welralia.lookup.App;
import de.welralia.lookup.R;
import de.welralia.lookup.ui.activity.ReaderActivity;
import de.welralia.lookup.ui.fragment.base.BaseDialogFragment;

import java.util.List;
import java.util.Objects;

import unnamed.DocumentItem;
import unnamed.VersionListAdapter;

public class LibraryVersionsFragment extends BaseDialogFragment {

    public static final String TAG = LibraryVersionsFragment.class.getSimpleName();

    private static final String EXTRA_LIBRARY_ITEM = "EXTRA_LIBRARY_ITEM";
    private static final String EXTRA_PRINTSHOP_ONLY = "EXTRA_PRINTSHOP_ONLY";

    private LibraryVersionsViewModel viewModel;
    private VersionListAdapter adapter;
    /**
     * The host activity when it implements VersionActionListener, set in onAttach and cleared in
     * onDetach; null otherwise, so each use checks it first.
     */
    private VersionActionListener listener;

    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

            // Both drag and settle trigger, so one gesture can clear the selection more than once;
            // idle does not.
            if (newState == RecyclerView.SCROLL_STATE_DRAGGING ||
                newState == RecyclerView.SCROLL_STATE_SETTLING)
                clearSelection();
        }
    };

    /**
     * Receives the adapter's per-version button clicks.
     */
    private final VersionListAdapter.VersionActionListener versionListener = new VersionListAdapter.VersionActionListener() {

        @Override
        public void onOpenClick(Version version) {

            // Opening works only for an owned, downloaded version; otherwise the click does
            // nothing. The version is added to the desk before the reader starts.
            if (version.isOwner() && version.isDownloaded()) {

                App.getDocumentStore().addToDesk(version.getVersionId());

                ReaderActivity.startWithVersion(version.getVersionId(), requireContext());
            }
        }

        @Override
        public void onVersionClick(Version version) {

            long versionId = version.getVersionId();

            if (listener != null)
                listener.onVersionSelected(versionId);
        }

        @Override
        public void onPrintShopClick(final Version version) {

            long versionId = version.getVersionId();

            if (version.isPrintShop() && listener != null) {
                listener.onPrintShopVersionSelected(versionId);
            }
        }

        @Override
        public void onDownloadClick(final Version version) {

            long versionId = version.getVersionId();

            // Download is requested before the sync for the same id; of the actions here, only
            // download ends with dismiss().
            App.getDocumentStore().startDownload(versionId);
            App.getSyncManager().refreshVersion(versionId);

            dismiss();
        }

        @Override
        public void onDeleteClick(final Version version) {

            long versionId = version.getVersionId();

            // The version leaves the desk before its data is deleted, and a sync refresh follows
            // for the same id.
            App.getDocumentStore().removeFromDesk(versionId);
            App.getDocumentStore().deleteVersion(versionId);
            App.getSyncManager().refreshVersion(versionId);
        }

        @Override
        public void onDeskClick(final Version version) {

            // Toggles desk membership from the version's current flag.
            if (version.isOnDesk()) {
                App.getDocumentStore().removeFromDesk(version.getVersionId());
            } else {
                App.getDocumentStore().addToDesk(version.getVersionId());
            }
        }
    };

    private void showVersions(List<Version> versions) {

        // The title is passed along with every new list.
        String libraryTitle = viewModel.getTitle();

        adapter.setVersions(libraryTitle, versions);
    }

    public static LibraryVersionsFragment newInstance(DocumentItem item) {
        return createInstance(item, false);
    }

    public static LibraryVersionsFragment newPrintShopInstance(DocumentItem item) {
        return createInstance(item, true);
    }

    /**
     * Both factories share this; the item and flag go into the arguments so onCreate can read them
     * after recreation.
     */
    private static LibraryVersionsFragment createInstance(DocumentItem item, boolean printShopOnly) {

        Bundle args = new Bundle();
        args.putParcelable(EXTRA_LIBRARY_ITEM, item);
        args.putBoolean(EXTRA_PRINTSHOP_ONLY, printShopOnly);

        LibraryVersionsFragment fragment = new LibraryVersionsFragment();
        fragment.setArguments(args);

        return fragment;
    }

    private void clearSelection() {
        adapter.clearSelection();
    }

    private void onCloseClick(View view) {
        dismiss();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A host that does not implement the interface raises ClassCastException here, which is
        // caught and printed, leaving listener null.
        try {
            listener = (VersionActionListener) context;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Bundle args = requireArguments();

        DocumentItem item = args.getParcelable(EXTRA_LIBRARY_ITEM);
        // Defaults to false when the flag is absent.
        boolean printShopOnly = args.getBoolean(EXTRA_PRINTSHOP_ONLY, false);

        // A missing item fails at once with a NullPointerException.
        Objects.requireNonNull(item);

        LibraryVersionsViewModelFactory viewModelFactory = new LibraryVersionsViewModelFactory(
            item,
            App.getDocumentStore(),
            App.getSyncManager(),
            printShopOnly);

        viewModel = new ViewModelProvider(this, viewModelFactory).get(LibraryVersionsViewModel.class);
        // The adapter is created with the fragment, so the same instance is attached again when
        // the view is recreated.
        adapter = new VersionListAdapter(requireContext(), versionListener, false, printShopOnly);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_library_versions, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        listener = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView dialogTitle = view.findViewById(R.id.dialogTitle);

        int dialogTitleResourceId;
        int listType = viewModel.getListType();

        // List type 1 shows the versions title, 3 the issues title, and any other value, such as
        // 2, the editions title.
        if (listType == 1) {
            dialogTitleResourceId = R.string.versions_title_versions;
        } else if (listType == 3) {
            dialogTitleResourceId = R.string.versions_title_issues;
        } else {
            dialogTitleResourceId = R.string.versions_title_editions;
        }

        dialogTitle.setText(dialogTitleResourceId);

        View closeButton = view.findViewById(R.id.btnCloseVersionList);
        TextView libraryTitle = view.findViewById(R.id.dialogDetailsTitle);

        // Either view may be absent from the inflated layout, so each is set up only when found.
        if (closeButton != null)
            closeButton.setOnClickListener(this::onCloseClick);

        if (libraryTitle != null) {
            libraryTitle.setText(viewModel.getTitle());
        }

        RecyclerView versionList = view.findViewById(R.id.versionList);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());

        // Tells the RecyclerView its size does not change with the adapter contents, letting it
        // skip a full layout on item changes.
        versionList.setHasFixedSize(true);
        versionList.setLayoutManager(layoutManager);
        versionList.addItemDecoration(new DividerItemDecoration(view.getContext(), layoutManager.getOrientation()));

        versionList.setAdapter(adapter);

        // The same scroll listener instance is attached to each new list view.
        versionList.addOnScrollListener(scrollListener);

        // Each emitted list is shown with the current title, and observation ends with the view's
        // lifecycle.
        viewModel.getVersions().observe(getViewLifecycleOwner(), this::showVersions);
    }

    /**
     * Implemented by the host activity to receive the id of a chosen version or print shop
     * version.
     */
    public interface VersionActionListener {

        void onVersionSelected(long versionId);

        void onPrintShopVersionSelected(long versionId);
    }
}
