/*
 * Shows the open version's annotations in a sliding-up panel and lets the user switch between page
 * and group modes, filter by annotation type, and create, share, edit, leave or delete annotation
 * groups. The host activity is cast to PageNavigator and VersionProvider in onAttach.
 * onViewCreated binds the views and creates the adapter, and onActivityCreated then builds the
 * panel controller and applies the stored mode and filter, so these must run in that order. The
 * host pushes data in through showAnnotations, and the adapter calls back into this fragment for
 * row texts, icons and clicks. A rights listener is registered between onStart and onStop and
 * moves its callbacks onto the UI thread.
 */
package de.welralia.lookup.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.softproduct.mylbw.model.Annotation;
import com.softproduct.mylbw.model.Group;
import com.softproduct.mylbw.model.Version;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelSlideListener;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;

import de.welralia.lookup.App;
import de.welralia.lookup.R;
import de.welralia.lookup.ui.fragment.annotationsexport.ExportAnnotationsDialog;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import unnamed.AlertBuilder;
import unnamed.AnnotationEntry;
import unnamed.AnnotationIconMapper;
import unnamed.AnnotationPanelController;
import unnamed.AnnotationRepository;
import unnamed.AnnotationsAdapter;
import unnamed.ApiException;
import unnamed.DialogHelper;
import unnamed.ErrorMessageHelper;
import unnamed.PageNavigator;
import unnamed.Preferences;
import unnamed.ReadRightsListener;
import unnamed.VersionProvider;

/**
 * Acts as the adapter's row formatter and action listener, and as the result listener for the
 * group picker, the create/edit dialog and the share dialog, all of which are shown in the child
 * fragment manager with this fragment as target.
 */
public class AnnotationsFragment extends Fragment implements AnnotationsAdapter.ItemFormatter,
        AnnotationsAdapter.ItemActionListener, AnnotationGroupPickerFragment.OnGroupsPickedListener,
        CreateEditAnnotationGroupDialog.AnnotationGroupSaveListener,
        ShareAnnotationGroupDialog.OnGroupSavedListener {

    /**
     * Built in onAttach after both casts in the same try block, so it stays null if either cast
     * throws.
     */
    private AnnotationIconMapper colorProvider;

    /**
     * Created in setupListeners, so every method that uses it assumes onViewCreated has already
     * run.
     */
    private AnnotationsAdapter annotationsAdapter;

    private RecyclerView recyclerView;
    private RadioGroup modeRadioGroup;
    private View modeButtonOne;
    private View modeButtonTwo;
    private RadioGroup filterRadioGroup;
    private View allFilterItem;
    private View markFilterItem;
    private View textFilterItem;
    private View imageFilterItem;
    private View audioFilterItem;
    /**
     * The fragment's root view cast in bindViews; null when the root is not a
     * SlidingUpPanelLayout, and each use checks for that.
     */
    private SlidingUpPanelLayout slidingPanel;
    private View panelHandle;
    private TextView filterLabel;
    private View addGroupButton;
    private View exportButton;
    private View emptyStateView;

    /**
     * Uses the pattern from a string resource with the US locale; assigned in onAttach only when
     * both casts succeed.
     */
    private DateFormat dateFormat;
    /**
     * Held from onViewCreated until the first showAnnotations call hands it to the adapter and
     * clears it, so saved adapter state is applied to the first data set only.
     */
    private Bundle savedState;

    private PageNavigator pageNavigator;
    private VersionProvider versionProvider;

    /**
     * Created in onActivityCreated with the version id at that moment; it saves and restores its
     * own state through the fragment's bundle.
     */
    private AnnotationPanelController annotationsController;

    public AnnotationsFragment() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This cast is not caught, so a host that does not implement PanelHost fails here.
        AnnotationPanelController.PanelHost activity = (AnnotationPanelController.PanelHost) getActivity();
        // The controller is bound to the version id read at this point. versionProvider is
        // assigned in onAttach, so this throws if that cast failed there.
        annotationsController = new AnnotationPanelController(requireActivity(), activity, versionProvider.getVersion().getVersionId());
        annotationsController.restoreState(savedInstanceState);
        // MODE_BY_PAGE and MODE_BY_GROUP are the only modes that checkModeButton and onModeChanged
        // map to buttons. Any other stored value reaches the adapter, but the radio group is left
        // unchanged.
        int mode = Preferences.getAnnotationsMode(AnnotationsAdapter.MODE_BY_PAGE);
        // annotationsAdapter is created in setupListeners, so this step depends on onViewCreated having run
        // first.
        annotationsAdapter.setMode(mode);
        checkModeButton(mode);
        // fromCode turns an unknown stored code into ALL, so a bad preference still yields a valid
        // filter.
        AnnotationFilter filter = AnnotationFilter.fromCode(Preferences.getAnnotationsFilter());
        annotationsAdapter.setFilter(filter);
        // Sets the label text and checks the matching radio button, replacing the label that
        // setupListeners derived from the layout.
        checkFilterButton(filter);

        if (savedInstanceState != null) {
            // The key matches the one written in onSaveInstanceState; the label is highlighted
            // when the panel was expanded at save time.
            boolean isExpanded = savedInstanceState.getBoolean("STATE_SLIDING_UP_PANEL_IS_EXPANDED");
            if (filterLabel != null) {
                filterLabel.setSelected(isExpanded);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards every result to the controller, which decides whether the request code belongs
        // to it.
        annotationsController.handleActivityResult(requestCode, resultCode, data);
    }

    public void reloadAnnotations() {
        annotationsAdapter.refresh();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_annotations, container, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement both PageNavigator and VersionProvider. If a cast fails, the
        // trace is printed and the later assignments in the block are skipped.
        try {
            pageNavigator = (PageNavigator) context;
            versionProvider = (VersionProvider) context;
            dateFormat = new SimpleDateFormat(context.getString(R.string.date_format_annotation_display), Locale.US);
            colorProvider = new AnnotationIconMapper(context.getResources());
        } catch (ClassCastException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onGroupSaved(final Group group) {
        annotationsAdapter.updateGroup(group);
    }

    @Override
    public void onAnnotationDetailsRequested(AnnotationEntry entry) {
        annotationsController.showAnnotation(entry);
    }

    @Override
    public void onPickGroups(List<String> groupUuidList, String annotationUuid) {
        AnnotationGroupPickerFragment.showPicker(groupUuidList, annotationUuid, this, getChildFragmentManager());
    }

    @Override
    public void onAnnotationClicked(AnnotationEntry entry) {
        // pageNavigator is null if the attach cast failed or after onDetach cleared it. Clicks are
        // ignored in that case.
        if(pageNavigator != null){
            int page = entry.getPlace().getStartPage();
            Version version = versionProvider.getVersion();
            // The same availability check as getAnnotatedText: open pages are navigated to, and
            // locked ones show a purchase dialog, tied to this version's id for shop versions.
            if (versionProvider.isPageAvailable(page)) {
                pageNavigator.goToPage(page);
            }else {
                if (version.isShop()) {
                    DialogHelper.showPurchaseDialogForId(requireActivity(), version.getVersionId());
                } else {
                    DialogHelper.showPurchaseDialog(requireActivity());
                }
            }
        }
    }

    @Override
    public CharSequence getGroupLabel(boolean isPrivate) {
        return getString(isPrivate ? R.string.annotations_group_private : R.string.annotations_group_default);
    }

    @Override
    public CharSequence getAttachmentCountText(AnnotationEntry entry) {
        // Returns null when there are no attachments. Otherwise the count is passed both as plural
        // quantity and as format argument; for example, 3 attachments select the plural form and
        // fill in 3.
        if (entry.getAttachments().isEmpty()) {
            return null;
        }
        int count = entry.getAttachments().size();
        return requireContext().getResources()
                .getQuantityString(R.plurals.annotations_item_attachment_count, count, count);
    }

    @Override
    public CharSequence getDateText(AnnotationEntry entry) {
        return dateFormat.format(entry.getAnnotation().getUpdateTime());
    }

    @Override
    public CharSequence getAnnotatedText(AnnotationEntry entry) {
        // Locked pages show a fixed placeholder instead of the annotated text.
        if (versionProvider.isPageAvailable(entry.getPlace().getStartPage())) {
            return entry.getPlace().getAnnotatedText();
        } else {
            return requireContext().getString(R.string.annotations_item_locked);
        }
    }

    @Override
    public CharSequence getPageText(AnnotationEntry entry) {
        // Pages are stored zero-based and shown one-based. A start and end of 4 and 4 gives the
        // single-page text "5"; a start of 4 and end of 6 gives the range 5 to 7.
        int startPage = entry.getPlace().getStartPage() + 1;
        int endPage = entry.getPlace().getEndPage() + 1;

        if (startPage == endPage) {
            return requireContext().getString(R.string.annotations_item_page, startPage);
        } else {
            return requireContext().getString(R.string.annotations_item_page_range, startPage, endPage);
        }
    }

    @Override
    public int getIconRes(AnnotationEntry entry) {
        return colorProvider.getIconResource(entry);
    }

    @Override
    public int getColor(AnnotationEntry entry) {
        return colorProvider.getColor(entry);
    }

    @Override
    public void onDeleteAnnotation(final String annotationUuid) {
        // Deletion runs only from the OK button; the cancel button has no listener and only closes
        // the dialog.
        new AlertBuilder(requireContext())
                .setTitle(R.string.dialog_delete_title)
                .setMessage(R.string.dialog_delete_annotation_msg)
                .setPositiveButton(R.string.ok, R.drawable.ic_ok, (v) -> deleteAnnotation(annotationUuid, v))
                .setNegativeButton(R.string.cancel, R.drawable.ic_cancel, null)
                .create()
                .show();
    }

    @Override
    public String getUserId() {
        return App.getLoginStore().getUserId();
    }

    @Override
    public void onGroupsPicked(final List<String> groupUuidList, final String annotationUuid) {
        // Without an annotation uuid there is nothing to assign the groups to, so the result is
        // dropped.
        if (null == annotationUuid) {
            return;
        }
        // The adapter updates its own entry first and returns the annotation; only a found
        // annotation is passed to the login store.
        Annotation annotation = annotationsAdapter.setAnnotationGroups(annotationUuid, groupUuidList);
        if (null != annotation) {
            App.getLoginStore().setAnnotationGroups(annotation, groupUuidList);
        }
    }

    @Override
    public void onGroupMenuClicked(final Group group, final View view) {
        final PopupMenu popup = new PopupMenu(requireActivity(), view);

        popup.setOnMenuItemClickListener((item) -> onGroupMenuItemClick(group, item));

        MenuInflater inflater = popup.getMenuInflater();
        Menu menu = popup.getMenu();
        inflater.inflate(R.menu.annotations_group, menu);
        // Share is offered for non-personal groups. Stop sharing is offered for shared groups the
        // user is master of, and leave for shared groups the user is not master of. Edit and
        // delete appear only for master groups.
        menu.findItem(R.id.action_annotations_share_group).setVisible(!group.isPersonal());
        menu.findItem(R.id.action_annotations_stop_sharing_group).setVisible(group.isMaster() && group.isShared());
        menu.findItem(R.id.action_annotations_leave_group).setVisible(!group.isMaster() && group.isShared());
        menu.findItem(R.id.action_annotations_edit_group).setVisible(group.isMaster());
        menu.findItem(R.id.action_annotations_delete_group).setVisible(group.isMaster());
        popup.show();
    }

    /**
     * Shows a dialog and returns false when no user is signed in; callers skip their action in
     * that case.
     */
    private boolean ensureSignedIn() {
        if (!App.getAuthManager().isSignedIn()) {
            DialogHelper.showNoPreferencesDialog(requireContext());
            return false;
        }
        return true;
    }

    /**
     * Share, stop sharing and leave need a signed-in user, while delete and edit do not. Every
     * path returns true, so the click counts as handled even for an unknown id.
     */
    private boolean onGroupMenuItemClick(Group group, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_annotations_share_group:
                if (ensureSignedIn()) {
                    ShareAnnotationGroupDialog.showForGroup(group.getUuid(), this, getChildFragmentManager());
                }
                return true;
            case R.id.action_annotations_delete_group:
                DialogHelper.showConfirmDialog(requireContext(), R.string.annotations_group_delete_alert, (view) -> deleteGroup(group, view));
                return true;
            case R.id.action_annotations_stop_sharing_group:
                if (ensureSignedIn()) {
                    DialogHelper.showConfirmDialog(requireContext(), R.string.annotations_group_unshare_alert, (view) -> stopSharingGroup(group, view));
                }
                return true;
            case R.id.action_annotations_leave_group:
                if (ensureSignedIn()) {
                    DialogHelper.showConfirmDialog(requireContext(), R.string.annotations_group_leave_alert, (view) -> leaveGroup(group, view));
                }
                return true;
            case R.id.action_annotations_edit_group:
                CreateEditAnnotationGroupDialog.showEditDialog(group.getUuid(), group.getName(), null, this, getChildFragmentManager());
                return true;
        }
        return true;
    }

    @Override
    public void onDetach() {
        // Clearing this makes row clicks arriving after detach do nothing; versionProvider is left
        // as it is.
        pageNavigator = null;
        super.onDetach();
    }

    public void showAnnotations(List<AnnotationEntry> entries, List<Group> groups) {
        // When the controller remembers an annotation from saved state, its entry is looked up in
        // the new data and made current again, with its selection restored, before the adapter
        // gets the data.
        String annotationUuid = annotationsController.getAnnotationUuid();
        if (annotationUuid != null) {
            for (AnnotationEntry entry : entries) {
                if (entry.getAnnotation().getUuid().equals(annotationUuid)) {
                    annotationsController.setCurrentAnnotation(entry);
                    annotationsController.restoreSelection();
                }
            }
        }
        // Mode and filter are read again from preferences so the new data uses the latest choices.
        int mode = Preferences.getAnnotationsMode(AnnotationsAdapter.MODE_BY_PAGE);
        AnnotationFilter filter = AnnotationFilter.fromCode(Preferences.getAnnotationsFilter());
        annotationsAdapter.setData(entries, groups, getString(R.string.annotations_group_default_name), mode, filter, savedState);
        savedState = null;
    }

    public void removeAnnotation(AnnotationEntry entry) {
        annotationsAdapter.removeAnnotation(entry.getAnnotation().getUuid());
    }

    @Override
    public void onStop() {
        // Unregisters the listener added in onStart, so rights callbacks reach this fragment only
        // while it is started.
        App.getLoginStore().removeRightsListener(annotationsListener);
        annotationsController.onResume();
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();
        App.getLoginStore().addRightsListener(annotationsListener);
    }

    @Override
    public void onGroupRefresh(Group group) {
        App.getLoginStore().refreshGroup(group.getUuid());
    }

    @Override
    public void onGroupSaved(String uuid, String name, String description) {
        // A null uuid means the dialog created a new group: it is made with the user as master,
        // handed to the login store, and then refreshed by the uuid read after createGroup and
        // added to the adapter. A non-null uuid renames the existing group in the adapter, and
        // only a found group is passed on for update.
        if (null == uuid) {
            Group group = new Group();
            group.setName(name);
            group.setMaster(true);
            App.getLoginStore().createGroup(group);
            annotationsAdapter.reloadGroups();
            App.getLoginStore().refreshGroup(group.getUuid());
            annotationsAdapter.addGroup(group);
        } else {
            Group group = annotationsAdapter.renameGroup(uuid, name);
            if (null != group) {
                App.getLoginStore().updateGroup(group);
            }
        }
    }

    private void deleteAnnotation(String annotationUuid, View view) {
        // Removes the annotation from the repository first, then drops its row from the adapter.
        AnnotationRepository.deleteAnnotation(annotationUuid);
        annotationsAdapter.removeAnnotation(annotationUuid);
    }

    private static void deleteGroup(Group group, View view) {
        // Runs after the delete confirmation and passes only the group's uuid to the login store.
        App.getLoginStore().deleteGroup(group.getUuid());
    }

    private static void stopSharingGroup(Group group, View view) {
        App.getLoginStore().unshareGroup(group);
    }

    private static void leaveGroup(Group group, View view) {
        App.getLoginStore().leaveGroup(group.getUuid());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // bindViews must come before setupListeners, which uses the bound views and creates the
        // adapter.
        bindViews(view);
        setupListeners(view);

        savedState = savedInstanceState;
        // After recreation, any picker or dialog restored by the child fragment manager is linked
        // back to this fragment so its result still arrives here.
        if (null != savedState) {
            AnnotationGroupPickerFragment.attachListener(this, getChildFragmentManager());
            CreateEditAnnotationGroupDialog.attachListener(this, getChildFragmentManager());
            ShareAnnotationGroupDialog.attachListener(this, getChildFragmentManager());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Controller and adapter state go into the same bundle that onActivityCreated and
        // showAnnotations read back.
        annotationsController.saveState(outState);
        annotationsAdapter.saveState(outState);

        if (null != slidingPanel) {
            outState.putBoolean("STATE_SLIDING_UP_PANEL_IS_EXPANDED",
                    slidingPanel.getPanelState() == PanelState.EXPANDED);
        }
    }

    private void bindViews(View view) {
        recyclerView = view.findViewById(R.id.annotations_recycler_view);
        addGroupButton = view.findViewById(R.id.annotations_panel_group_add_button);
        exportButton = view.findViewById(R.id.annotations_panel_export_button);
        modeRadioGroup = view.findViewById(R.id.annotations_panel_mode_radio_group);
        // The mode buttons are looked up inside the mode radio group, not in the whole view.
        modeButtonOne = modeRadioGroup.findViewById(R.id.annotations_panel_mode_one_button);
        modeButtonTwo = modeRadioGroup.findViewById(R.id.annotations_panel_mode_two_button);
        filterRadioGroup = view.findViewById(R.id.annotations_panel_filter_radio_group);
        allFilterItem = view.findViewById(R.id.annotations_panel_filter_item_all);
        markFilterItem = view.findViewById(R.id.annotations_panel_filter_item_marks);
        textFilterItem = view.findViewById(R.id.annotations_panel_filter_item_texts);
        imageFilterItem = view.findViewById(R.id.annotations_panel_filter_item_images);
        audioFilterItem = view.findViewById(R.id.annotations_panel_filter_item_audio);
        try {
            // When the root is another layout type, the trace is printed and slidingPanel stays
            // null, which disables the touch, slide and expansion-state handling.
            slidingPanel = (SlidingUpPanelLayout) getView();
        } catch (ClassCastException ex) {
            ex.printStackTrace();
        }
        panelHandle = view.findViewById(R.id.annotations_panel_handle_layout);
        filterLabel = view.findViewById(R.id.annotation_panel_filter_label);
        emptyStateView = view.findViewById(R.id.annotations_panel_empty_state);
    }

    private RadioButton getCheckedFilterButton() {
        int checkedButtonId = filterRadioGroup.getCheckedRadioButtonId();
        // Looks up the checked button by the id the radio group reports.
        return filterRadioGroup.findViewById(checkedButtonId);
    }

    private void setupListeners(View view) {
        addGroupButton.setOnClickListener(addGroupClickListener);
        exportButton.setOnClickListener(exportClickListener);
        modeButtonOne.setOnClickListener(modeClickListener);
        modeButtonTwo.setOnClickListener(modeClickListener);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);

        // The fragment is passed as both the formatter and the action listener.
        annotationsAdapter = new AnnotationsAdapter(this, this);
        recyclerView.setAdapter(annotationsAdapter);

        allFilterItem.setOnClickListener(filterClickListener);
        markFilterItem.setOnClickListener(filterClickListener);
        textFilterItem.setOnClickListener(filterClickListener);
        imageFilterItem.setOnClickListener(filterClickListener);
        audioFilterItem.setOnClickListener(filterClickListener);

        // Highlight the filter label while the panel is touched or slid
        if (null != slidingPanel) {
            slidingPanel.setOnTouchListener(panelTouchListener);
            slidingPanel.addPanelSlideListener(panelSlideListener);
        }

        // Initialises the label from whichever filter button the layout has checked.
        updateFilterLabel();
    }

    private View.OnClickListener modeClickListener = this::onModeChanged;

    private View.OnClickListener filterClickListener = this::onFilterChanged;

    /**
     * On ACTION_DOWN the label is highlighted when the touch falls in a box spanning the label's
     * left and right edges, starting at the handle's top and as tall as the label; ACTION_UP and
     * ACTION_CANCEL clear it. It returns false, so the panel still receives the touch and can
     * slide.
     */
    private View.OnTouchListener panelTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            float rawX = event.getX();
            float rawY = event.getY();
            int filterRegionLeft = filterLabel.getLeft();
            int filterRegionRight = filterLabel.getRight();
            int filterRegionTop = panelHandle.getTop();
            int filterRegionBottom = filterRegionTop + filterLabel.getHeight();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (rawX >= filterRegionLeft && rawX <= filterRegionRight
                            && rawY >= filterRegionTop && rawY <= filterRegionBottom) {
                        filterLabel.setSelected(true);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    filterLabel.setSelected(false);
                    break;
            }
            return false;
        }
    };

    private PanelSlideListener panelSlideListener = new PanelSlideListener() {
        // Starts at 1.0, so the first slide callback compares against that value.
        private float previousSlideOffset = 1.0F;

        @Override
        public void onPanelSlide(View panel, float slideOffset) {
            // The label is highlighted at offset 0, or when the offset rises without reaching 1.
            // For example, 0.3 after 0.2 highlights it, while 0.2 after 0.3, or exactly 1, clears
            // it.
            if (slideOffset == 0 || (slideOffset != 1 && slideOffset > previousSlideOffset)) {
                filterLabel.setSelected(true);
            } else {
                filterLabel.setSelected(false);
            }
            previousSlideOffset = slideOffset;
        }

        @Override
        public void onPanelStateChanged(View panel, PanelState previousState, PanelState newState) {
        }
    };

    private void checkModeButton(int mode) {
        RadioGroup group = modeRadioGroup;
        int checkedId;
        switch (mode) {
            case AnnotationsAdapter.MODE_BY_PAGE:
                checkedId = R.id.annotations_panel_mode_one_button;
                break;
            case AnnotationsAdapter.MODE_BY_GROUP:
                checkedId = R.id.annotations_panel_mode_two_button;
                break;
            // Unknown modes return without changing the checked button.
            default:
                return;
        }
        group.check(checkedId);
    }

    private void onModeChanged(View view) {
        int mode;
        switch (view.getId()) {
            case R.id.annotations_panel_mode_one_button:
                mode = AnnotationsAdapter.MODE_BY_PAGE;
                break;
            case R.id.annotations_panel_mode_two_button:
                mode = AnnotationsAdapter.MODE_BY_GROUP;
                break;
            default:
                // Only the two mode buttons have this listener, so any other id is a programming
                // error.
                throw new IllegalArgumentException("unsupported view id");
        }

        // The mode is applied to the adapter, stored for the next creation and showAnnotations,
        // and then shown on the radio group.
        annotationsAdapter.setMode(mode);
        Preferences.setAnnotationsMode(mode);
        checkModeButton(mode);
    }

    private void checkFilterButton(AnnotationsFragment.AnnotationFilter filter) {
        Resources res = getResources();
        int checkedButtonId = 0;
        String text = null;
        // Each enum constant has a case, so text is always set before it is formatted into the
        // label.
        switch (filter) {
            case ALL:
                text = res.getString(R.string.annotations_item_filter_all);
                checkedButtonId = allFilterItem.getId();
                break;
            case MARK:
                text = res.getString(R.string.annotations_item_filter_marks);
                checkedButtonId = markFilterItem.getId();
                break;
            case TEXT:
                text = res.getString(R.string.annotations_item_filter_texts);
                checkedButtonId = textFilterItem.getId();
                break;
            case IMAGE:
                text =res.getString(R.string.annotations_item_filter_images);
                checkedButtonId = imageFilterItem.getId();
                break;
            case AUDIO:
                text = res.getString(R.string.annotations_item_filter_audio);
                checkedButtonId = audioFilterItem.getId();
                break;
        }

        if (filterLabel != null) {
            String fullText = getResources().getString(R.string.annotations_panel_type_filter_label, text);
            filterLabel.setText(fullText);
        }

        filterRadioGroup.check(checkedButtonId);
    }

    private void updateFilterLabel() {
        RadioButton button = getCheckedFilterButton();
        if (filterLabel != null) {
            // Unlike checkFilterButton, this takes the filter name from the checked button's own
            // text.
            String text = button.getText().toString();
            String fullText = getResources().getString(R.string.annotations_panel_type_filter_label, text);
            filterLabel.setText(fullText);
        }
    }

    private void onFilterChanged(View view) {
        AnnotationFilter filter;
        switch (view.getId()) {
            case R.id.annotations_panel_filter_item_all:
                filter = AnnotationFilter.ALL;
                break;
            case R.id.annotations_panel_filter_item_marks:
                filter = AnnotationFilter.MARK;
                break;
            case R.id.annotations_panel_filter_item_texts:
                filter = AnnotationFilter.TEXT;
                break;
            case R.id.annotations_panel_filter_item_images:
                filter = AnnotationFilter.IMAGE;
                break;
            case R.id.annotations_panel_filter_item_audio:
                filter = AnnotationFilter.AUDIO;
                break;
            default:
                // An unknown view id falls back to ALL.
                filter = AnnotationFilter.ALL;
                break;
        }

        annotationsAdapter.setFilter(filter);
        // The filter is applied to the adapter and stored, so onActivityCreated restores it on the next creation.
        Preferences.setAnnotationsFilter(filter.code);
        updateFilterLabel();
    }

    private View.OnClickListener addGroupClickListener = this::onAddGroupClicked;

    private void onAddGroupClicked(View view) {
        CreateEditAnnotationGroupDialog.showCreateDialog(this, getChildFragmentManager());
    }

    private View.OnClickListener exportClickListener = this::onExportClicked;

    private void onExportClicked(View v) {
        // Export needs a signed-in user; the version id is read at click time.
        if (ensureSignedIn()) {
            ExportAnnotationsDialog.showForVersion(versionProvider.getVersion().getVersionId(), getChildFragmentManager());
        }
    }

    /**
     * Posts the runnable to the activity's UI thread, and drops it when the fragment has no
     * activity.
     */
    private void runOnUiThreadSafe(Runnable runnable) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(runnable);
        }
    }

    /**
     * Registered in onStart and removed in onStop. Each callback passes its work through
     * runOnUiThreadSafe before touching views or dialogs.
     */
    private ReadRightsListener annotationsListener = new ReadRightsListener() {
        @Override
        public void onRightsValid(String groupUuid) {
            runOnUiThreadSafe(() -> doNothing());
        }

        @Override
        public void onRightsRequestFailed(String groupUuid, ApiException ex) {
            runOnUiThreadSafe(() -> showFailureDialog(ex));
        }

        @Override
        public void onRightsRemoved(String groupUuid) {
            runOnUiThreadSafe(() -> handleRemoved(groupUuid));
        }

        @Override
        public void onRightsCheckFailed(String groupUuid, ApiException exception) {
            runOnUiThreadSafe(() -> showError(exception));
        }

        @Override
        public void onRightsExpired(String groupUuid) {
            runOnUiThreadSafe(() -> showGroupWarning(groupUuid));
        }

        private static void doNothing() {
            ;
        }

        private void handleRemoved(String groupUuid) {
            // The group's rows are removed from the adapter before the user is told the rights
            // were removed.
            annotationsAdapter.removeGroup(groupUuid);
            DialogHelper.showResourceDialog(requireContext(), R.string.error_reading_rights_removed);
        }

        private void showFailureDialog(ApiException exception) {
            exception.printStackTrace();
            ErrorMessageHelper
                    .showExceptionMessage(requireContext(), exception, -1)
                    .setNeutralButton(R.string.action_more, R.drawable.ic_ok, null)
                    .create()
                    .show();
        }

        private void showError(ApiException exception) {
            exception.printStackTrace();
            ErrorMessageHelper
                    .showExceptionMessage(requireContext(), exception, -1)
                    .setNeutralButton(R.string.action_more, R.drawable.ic_ok, null)
                    .create()
                    .show();
        }

        private void showGroupWarning(String groupUuid) {
            Group group = annotationsAdapter.findGroup(groupUuid);
            // The expiry warning appears only for groups the adapter knows and that the user is
            // not master of.
            if (null != group) {
                if (!group.isMaster()) {
                    // show warning for group user
                    String msg = getString(R.string.error_reading_rights_expired, group.getName());
                    DialogHelper.showTextDialog(requireContext(), msg);
                }
            }
        }
    };

    public static enum AnnotationFilter {
        /**
         * The codes are what Preferences stores. fromCode(3) returns TEXT, while codes such as 0
         * or 9 fall back to ALL through getDefault.
         */
        ALL(1), MARK(2), TEXT(3), IMAGE(4), AUDIO(5);

        public final int code;

        AnnotationFilter(int code) {
            this.code = code;
        }

        public static AnnotationFilter fromCode(int code) {
            AnnotationFilter[] values = AnnotationFilter.values();
            for (AnnotationFilter iter : values) {
                if (iter.code == code) {
                    return iter;
                }
            }
            return getDefault();
        }

        public static AnnotationFilter getDefault() {
            return ALL;
        }
    }
}
