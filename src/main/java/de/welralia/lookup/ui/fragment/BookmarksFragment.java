/*
 * Lists the open version's bookmarks sorted by AnnotationEntry's natural order. Each row shows the
 * page, the date and either a locked placeholder or the first attachment's note. Tapping a row
 * goes to the page or offers a purchase, and the row's delete button asks for confirmation before
 * removing the bookmark from the repository and the list. The host context supplies PageNavigator
 * and VersionProvider on attach, and the adapter is created in onViewCreated, so showBookmarks
 * must be called after that.
 */
package de.welralia.lookup.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.softproduct.mylbw.model.Version;

import de.welralia.lookup.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import unnamed.AlertBuilder;
import unnamed.AnnotationEntry;
import unnamed.AnnotationRepository;
import unnamed.DialogHelper;
import unnamed.PageNavigator;
import unnamed.VersionProvider;
import unnamed.ViewFinder;

public class BookmarksFragment extends Fragment implements AdapterView.OnItemClickListener {

    private BookmarkAdapter adapter;

    private PageNavigator pageNavigator;
    private VersionProvider versionProvider;

    public BookmarksFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_bookmarks, container, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // If this cast fails, versionProvider is not assigned either, and the adapter later
            // receives null.
            pageNavigator = (PageNavigator) context;
            versionProvider = (VersionProvider) context;
        } catch (ClassCastException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onDetach() {
        // Cleared so that row taps after detach are ignored.
        pageNavigator = null;
        super.onDetach();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ListView listView = view.findViewById(R.id.bookmarks_list_view);

        // The adapter keeps the versionProvider reference captured at this point.
        adapter = new BookmarkAdapter(versionProvider);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    public void showBookmarks(List<AnnotationEntry> entries) {
        adapter.setBookmarks(entries);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Taps are ignored while no navigator is set. Locked pages lead to a purchase dialog, tied
        // to the version id for shop versions.
        if(pageNavigator != null) {
            AnnotationEntry entry = (AnnotationEntry) parent.getItemAtPosition(position);
            int page = entry.getPlace().getStartPage();
            Version version = versionProvider.getVersion();
            if (versionProvider.isPageAvailable(page)) {
                pageNavigator.goToPage(page);
            } else {
                if (version.isShop()) {
                    DialogHelper.showPurchaseDialogForId(requireActivity(), version.getVersionId());
                } else {
                    DialogHelper.showPurchaseDialog(requireActivity());
                }
            }
        }
    }


    private class BookmarkAdapter extends BaseAdapter {

        /**
         * Starts empty so getCount is 0 before any data arrives.
         */
        private List<AnnotationEntry> bookmarks = new ArrayList<AnnotationEntry>();
        private SimpleDateFormat dateFormat;
        private VersionProvider versionProvider;

        BookmarkAdapter(VersionProvider versionProvider) {
            this.dateFormat = new SimpleDateFormat(getString(R.string.date_format_annotation_display), Locale.US);
            this.versionProvider = versionProvider;
        }

        void setBookmarks(List<AnnotationEntry> bookmarks) {
            // Keeps the caller's list by reference and sorts it in place, so the caller sees the
            // new order and later removals.
            this.bookmarks = bookmarks;
            Collections.sort(bookmarks);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return bookmarks.size();
        }

        @Override
        public Object getItem(int position) {
            return bookmarks.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The item id is the row position, not an annotation id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            AnnotationEntry entry = (AnnotationEntry) getItem(position);
            Context context = parent.getContext();
            View view;

            if (null != convertView) {
                view = convertView;
            } else {
                LayoutInflater inflater = LayoutInflater.from(context);
                view = inflater.inflate(R.layout.fragment_bookmarks_item, parent, false);
            }

            TextView dateText = ViewFinder.find(view, R.id.bookmarks_item_date);
            TextView pageText = ViewFinder.find(view, R.id.bookmarks_item_page);
            TextView annotationText = ViewFinder.find(view, R.id.bookmarks_item_annotations);
            View deleteButton = ViewFinder.find(view, R.id.bookmarks_item_delete_button);

            // The stored page is zero-based and shown one-based; for example, page 0 is shown as
            // 1.
            int page = entry.getPlace().getStartPage();
            pageText.setText(context.getString(R.string.annotations_item_page, page + 1));
            dateText.setText(dateFormat.format(entry.getAnnotation().getUpdateTime()));
            if (!versionProvider.isPageAvailable(page)) {
                annotationText.setVisibility(View.VISIBLE);
                annotationText.setText(R.string.annotations_item_locked);
            } else {
                List<AnnotationEntry.AnnotationAttachment> attachments = entry.getAttachments();
                // With no attachments the note line is hidden; otherwise only the first
                // attachment's note is shown.
                if (attachments.isEmpty()) {
                    annotationText.setVisibility(View.GONE);
                } else {
                    AnnotationEntry.AnnotationAttachment attachment = attachments.get(0);
                    annotationText.setText(attachment.getContent().getNote());
                    annotationText.setVisibility(View.VISIBLE);
                }
            }

            // The listener is set again on every bind, so a recycled row deletes the entry it
            // currently shows.
            deleteButton.setOnClickListener((button)
                    -> confirmDeleteBookmark(entry, button));

            return view;
        }

        private void confirmDeleteBookmark(AnnotationEntry entry, View view) {
            new AlertBuilder(BookmarksFragment.this.requireContext())
                    .setTitle(R.string.dialog_delete_title)
                    .setMessage(R.string.dialog_delete_bookmark_message)
                    .setPositiveButton(R.string.ok, R.drawable.ic_ok, (v) -> deleteBookmark(entry, v))
                    .setNegativeButton(R.string.cancel, R.drawable.ic_cancel, null)
                    .create()
                    .show();
        }

        private void deleteBookmark(AnnotationEntry entry, View view) {
            // Deletes by version id and place in the repository, then removes the entry from the
            // held list and redraws.
            long versionId = versionProvider.getVersion().getVersionId();
            AnnotationRepository.deleteBookmark(versionId, entry.getPlace());
            bookmarks.remove(entry);
            notifyDataSetChanged();
        }
    }
}
