package de.welralia.lookup.ui.activity.administration;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.softproduct.mylbw.model.Version;

import de.welralia.lookup.R;

/**
 * The bookmarks and the annotations of a version, one at a time, chosen by the tabs above them.
 */
public class AdministrationActivity extends AdministrationBaseActivity {

    private static final String EXTRA_CURRENT_PAGE_INDEX = "EXTRA_CURRENT_PAGE_INDEX";
    private static final String EXTRA_PAGER_INDEX = "EXTRA_PAGER_INDEX";

    private TextView bookmarksTab;
    private TextView annotationsTab;

    /**
     * currentPageIndex: the document page in view; pagerIndex: its position in the reader. Both are
     * kept in the intent for the screen's caller.
     */
    public static void start(Activity activity, Version version, int requestCode, int currentPageIndex,
                             int pagerIndex) {
        Intent intent = new Intent(activity, AdministrationActivity.class);
        intent.putExtra(EXTRA_VERSION_ID, version.getVersionId());
        // Always opens on the bookmarks tab. The base class prefers a restored mode over this
        // extra.
        intent.putExtra(EXTRA_MODE, MODE_BOOKMARKS);
        intent.putExtra(EXTRA_CURRENT_PAGE_INDEX, currentPageIndex);
        intent.putExtra(EXTRA_PAGER_INDEX, pagerIndex);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected View createHeader() {
        LinearLayout tabs = new LinearLayout(this);
        tabs.setOrientation(LinearLayout.HORIZONTAL);
        // The base onCreate calls createHeader before its first showMode, so both tabs exist by
        // the time showMode uses them.
        bookmarksTab = createTab(R.string.label_bookmarks, MODE_BOOKMARKS);
        annotationsTab = createTab(R.string.label_annotations, MODE_ANNOTATIONS);
        // A width of 0 with weight 1 splits the row into two equal halves.
        tabs.addView(bookmarksTab, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        tabs.addView(annotationsTab, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        return tabs;
    }

    private TextView createTab(int label, int mode) {
        TextView tab = new TextView(this);
        // Converts 12 dp to pixels. At density 3.0 the padding is 36 px.
        int padding = Math.round(12 * getResources().getDisplayMetrics().density);
        tab.setPadding(padding, padding, padding, padding);
        tab.setText(label);
        tab.setOnClickListener(v -> showMode(mode));
        return tab;
    }

    @Override
    protected void showMode(int mode) {
        // super first, because it switches the list and the title. The tabs then only mirror the
        // mode.
        super.showMode(mode);
        bookmarksTab.setSelected(mode == MODE_BOOKMARKS);
        annotationsTab.setSelected(mode == MODE_ANNOTATIONS);
        // A translucent black (alpha 0x22) marks the chosen tab, and 0 leaves the other tab
        // transparent.
        bookmarksTab.setBackgroundColor(mode == MODE_BOOKMARKS ? 0x22000000 : 0);
        annotationsTab.setBackgroundColor(mode == MODE_ANNOTATIONS ? 0x22000000 : 0);
    }
}
