package de.welralia.lookup.ui.activity.administration;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.softproduct.mylbw.model.Version;

import de.welralia.lookup.App;
import de.welralia.lookup.R;
import de.welralia.lookup.ui.activity.base.BaseActivity;
import de.welralia.lookup.ui.fragment.AnnotationsFragment;
import de.welralia.lookup.ui.fragment.BookmarksFragment;

import java.util.ArrayList;

import unnamed.AnnotationEntry;
import unnamed.AnnotationPanelController;
import unnamed.AnnotationRepository;
import unnamed.DocumentUtils;
import unnamed.PageNavigator;
import unnamed.VersionProvider;

/**
 * The administration screens of one version: its bookmarks (MODE_BOOKMARKS) or its annotations
 * (MODE_ANNOTATIONS), with the annotation panel in a sliding menu. Choosing an entry whose page the
 * reader may open ends the screen with that page as its result (parseResult reads it).
 */
public abstract class AdministrationBaseActivity extends BaseActivity implements PageNavigator,
        VersionProvider, AnnotationPanelController.PanelHost {

    /**
     * These values travel in the intent extra and in the saved state.
     */
    public static final int MODE_BOOKMARKS = 1;
    public static final int MODE_ANNOTATIONS = 2;

    protected static final String EXTRA_VERSION_ID = "EXTRA_VERSION_ID";
    protected static final String EXTRA_MODE = "EXTRA_MODE";
    private static final String EXTRA_PAGE_INDEX = "EXTRA_PAGE_INDEX";
    private static final String STATE_MODE = "STATE_MODE";
    private static final String TAG_BOOKMARKS = "bookmarks";
    private static final String TAG_ANNOTATIONS = "annotations";

    /** What the screen returns. */
    public static class Result {
        private final int pageIndex;

        Result(int pageIndex) {
            this.pageIndex = pageIndex;
        }

        /** The document page, 0-based; -1 when none was chosen. */
        public int getPageIndex() {
            return pageIndex;
        }
    }

    private Version version;
    private int mode;
    private SlidingMenu slidingMenu;
    private int containerId;
    private TextView titleView;

    public static Result parseResult(Bundle extras) {
        // -1 when the result carried no page.
        return new Result(extras.getInt(EXTRA_PAGE_INDEX, -1));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The version must be in the store. loadEntries and isPageAvailable read it without a null
        // check.
        version = App.getDocumentStore().getVersion(getIntent().getLongExtra(EXTRA_VERSION_ID, -1L));
        // A restored mode wins over the intent's, so recreation keeps the tab that was chosen.
        mode = savedInstanceState != null ? savedInstanceState.getInt(STATE_MODE)
                : getIntent().getIntExtra(EXTRA_MODE, MODE_BOOKMARKS);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // The header is built and added before the list container, so it sits above the list.
        View header = createHeader();
        if (header != null) {
            root.addView(header);
        }
        FrameLayout container = new FrameLayout(this);
        // The container is built in code, so it gets a generated id. Fragments are placed and
        // found by this id.
        containerId = View.generateViewId();
        container.setId(containerId);
        root.addView(container, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);

        slidingMenu = new SlidingMenu(this);
        slidingMenu.setMode(SlidingMenu.LEFT);
        // No swipe opens the menu; it opens only from code.
        slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
        slidingMenu.setBehindWidthRes(R.dimen.slidingmenu_behind_width);
        slidingMenu.attachToActivity(this, SlidingMenu.SLIDING_WINDOW);
        slidingMenu.setMenu(R.layout.layout_menu_left);
        // The menu's reader items have no use here; the annotation panel stays.
        slidingMenu.findViewById(R.id.menu_search).setVisibility(View.GONE);
        slidingMenu.findViewById(R.id.menu_bookmarks).setVisibility(View.GONE);
        slidingMenu.findViewById(R.id.menu_annotations).setVisibility(View.GONE);

        // showMode writes to titleView, which setupActionBar must have set by this point.
        showMode(mode);
    }

    /** A bar above the list, or null. */
    protected View createHeader() {
        return null;
    }

    @Override
    protected void setupActionBar() {
        super.setupActionBar();
        ActionBar actionBar = getSafeActionBar();
        actionBar.setCustomView(R.layout.actionbar_back_title_view);
        View bar = actionBar.getCustomView();
        bar.findViewById(R.id.actionbar_button_1).setOnClickListener(v -> finish());
        titleView = bar.findViewById(R.id.actionbar_title_label);
    }

    /** MODE_BOOKMARKS or MODE_ANNOTATIONS. */
    protected void showMode(int mode) {
        this.mode = mode;
        titleView.setText(mode == MODE_ANNOTATIONS ? R.string.label_annotations : R.string.label_bookmarks);
        String tag = mode == MODE_ANNOTATIONS ? TAG_ANNOTATIONS : TAG_BOOKMARKS;
        // Reuses a fragment the manager already holds under this tag, such as one restored after
        // recreation.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
        if (fragment == null) {
            fragment = mode == MODE_ANNOTATIONS ? new AnnotationsFragment() : new BookmarksFragment();
        }
        // Replaces only when another fragment is shown. commitNow makes the change visible to
        // loadEntries immediately.
        if (getSupportFragmentManager().findFragmentById(containerId) != fragment) {
            getSupportFragmentManager().beginTransaction().replace(containerId, fragment, tag).commitNow();
        }
        loadEntries();
    }

    protected int getMode() {
        return mode;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // During onCreate the fragment has no view yet, so the loadEntries call in showMode does
        // nothing there. The entries are loaded here and again on each return to the screen.
        loadEntries();
    }

    /** Hands the version's entries to the list shown (once its view exists). */
    private void loadEntries() {
        long versionId = version.getVersionId();
        Fragment fragment = getSupportFragmentManager().findFragmentById(containerId);
        // Without a view the list cannot take entries, so they are skipped until a later call.
        if (fragment == null || fragment.getView() == null) {
            return;
        }
        if (fragment instanceof BookmarksFragment) {
            ((BookmarksFragment) fragment).showBookmarks(new ArrayList<>(AnnotationRepository.getBookmarks(versionId)));
        } else if (fragment instanceof AnnotationsFragment) {
            ((AnnotationsFragment) fragment).showAnnotations(
                    new ArrayList<>(AnnotationRepository.getAnnotations(versionId)), App.getLoginStore().getGroups());
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_MODE, mode);
    }

    @Override
    public void onBackPressed() {
        // Back closes an open menu first and leaves the screen only on a second press.
        if (slidingMenu.isMenuShowing()) {
            slidingMenu.showContent();
        } else {
            super.onBackPressed();
        }
    }

    // ---------- PageNavigator, VersionProvider

    @Override
    public void goToPage(int page) {
        // The caller reads this page with parseResult.
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_PAGE_INDEX, page));
        finish();
    }

    @Override
    public Version getVersion() {
        return version;
    }

    @Override
    public boolean isPageAvailable(int page) {
        return DocumentUtils.isPageAccessible(version.getVersionId(), page);
    }

    // ---------- The annotation panel

    @Override
    public SlidingMenu getSlidingMenu() {
        return slidingMenu;
    }

    @Override
    public View getPanelView() {
        return findViewById(R.id.overlay);
    }

    /** The annotations list, when it shows. */
    public AnnotationsFragment getAnnotationsFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(TAG_ANNOTATIONS);
        // Null when the annotations list has not been added.
        return fragment instanceof AnnotationsFragment ? (AnnotationsFragment) fragment : null;
    }

    /** Takes a deleted annotation off the list. */
    public void removeAnnotation(AnnotationEntry entry) {
        AnnotationsFragment fragment = getAnnotationsFragment();
        // Does nothing when the annotations list is not present.
        if (fragment != null) {
            fragment.removeAnnotation(entry);
        }
    }
}
