/*
 * Runs the contextual action mode for one annotation in the PDF reader. It inflates the annotation
 * menu, wires a color spinner, shows or hides items by whether the annotation is editable and
 * whether it is the host's new one, and turns item taps into copy, share, apply, delete and edit
 * actions. AnnotationPanelController supplies the annotation list, the PDF view, the action mode
 * and the selection calls. setAnnotation has to come before the mode is created, because most
 * methods read that field. onPrepareActionMode swaps between the full menu and a modify menu when
 * the new annotation duplicates an existing one, and keeps the spinner position in step with the
 * annotation's type and color.
 */
package unnamed;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.softproduct.mylbw.model.Annotation;
import com.softproduct.mylbw.model.AnnotationPlace;

import de.welralia.lookup.App;
import de.welralia.lookup.R;
import de.welralia.lookup.ui.activity.ReaderActivity;
import de.welralia.lookup.ui.fragment.PDFFragment;
import de.welralia.lookup.ui.view.Spinner;

import java.util.ArrayList;
import java.util.List;

public class AnnotationActionCallback implements ActionMode.Callback, AdapterView.OnItemSelectedListener {
    @SuppressWarnings("unused")
    protected static final String TAG = AnnotationActionCallback.class.getSimpleName();

    private final AnnotationPanelController host;
    private final DownloadContextProvider shareHandler;

    /**
     * Compared by identity with the host's new annotation in isActive; set through setAnnotation.
     */
    private AnnotationEntry annotation;

    private Spinner colorSpinner;

    private ColorSpinnerAdapter spinnerAdapter;

    private final Spinner.OnSpinnerEventsListener spinnerListener = new Spinner.OnSpinnerEventsListener() {
        @Override
        public void onSpinnerOpened() {
            spinnerAdapter.setOpen(true);
        }

        @Override
        public void onSpinnerClosed() {
            spinnerAdapter.setOpen(false);
        }
    };

    /**
     * Runnable posted to the spinner that reattaches its selection listener; non-null means a
     * reattach is still queued, which updateSpinnerSelection checks.
     */
    private Runnable pendingSelection;

    /**
     * Uses the application context, copies an empty string when there is no annotated text, and
     * shows the toast only when the clipboard service was found.
     */
    private void copyAnnotationText() {
        Context context = App.getContext();
        Resources resources = context.getResources();
        String text = getAnnotatedText();
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("annotation", text);
        if (clipboard != null) {
            clipboard.setPrimaryClip(clip);
            Toast.makeText(context, resources.getString(R.string.text_selection_copied), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Takes the annotation from host.findSelected rather than the field. It updates the on-screen
     * list and PDF overlay and ends the action mode, and only then deletes it from
     * AnnotationRepository.
     */
    private void deleteAnnotation() {
        AnnotationEntry annotation = host.findSelected();
        host.getAnnotations().remove(annotation);
        host.getPdfFragment().getPdfView().clearOverlay();
        host.getPdfFragment().getPdfView().refresh();
        host.getPdfFragment().getPdfView().invalidate();
        host.getActionMode().finish();
        AnnotationRepository.delete(annotation);
    }

    private String getAnnotatedText() {
        AnnotationPlace annotationPlace = this.annotation.getPlace();
        String text;
        if (annotationPlace.getAnnotatedText() != null)
            text = annotationPlace.getAnnotatedText();
        else
            text = "";
        return text;
    }

    /**
     * Position 0 holds null, so color i of the resource arrays lands at position i + 1; the fixed
     * positions in updateSpinnerSelection count from this offset. The TypedArray is recycled once
     * its drawables are read.
     */
    private List<SpinnerItem> buildSpinnerItems(Resources resources) {
        String[] colorNames = resources.getStringArray(R.array.annotation_color_names);
        TypedArray colorValues = resources.obtainTypedArray(R.array.annotation_color_values);
        List<SpinnerItem> items = new ArrayList<>();

        items.add(null);

        for (int i = 0; i < colorNames.length; i++) {
            items.add(new SpinnerItem(colorNames[i], colorValues.getDrawable(i)));
        }

        colorValues.recycle();
        return items;
    }

    private boolean canEdit() {
        return annotation.isEditable();
    }

    private boolean isActive() {
        return annotation == host.getNewAnnotation();
    }

    private void onSetupDialogDismissed(DialogInterface dialog) {
        host.deselectCurrent();
    }

    private void onDeleteClicked(View v) {
        deleteAnnotation();
    }

    /**
     * Reattaches the saved listener and marks that no reattach is pending any more.
     */
    private void restoreSpinnerListener(AdapterView.OnItemSelectedListener listener) {
        colorSpinner.setOnItemSelectedListener(listener);
        pendingSelection = null;
    }

    private void shareAnnotation() {
        // Clears selections and redraws the PDF first. The text still comes from the annotation
        // field, and without a share handler only this reset happens.
        host.clearSelections();
        host.getPdfFragment().getPdfView().refresh();
        host.getPdfFragment().getPdfView().clearOverlay();
        host.getPdfFragment().updateState();
        String text = getAnnotatedText();

        if (shareHandler != null) {
            shareHandler.startSearch(host.getActivity().getSupportFragmentManager(), true, text);
        }
    }

    private void setMenuItemState(Menu menu, int itemId, boolean isVisible,
                                  boolean isEnabled) {
        MenuItem item = menu.findItem(itemId);
        item.setVisible(isVisible);
        item.setEnabled(isEnabled);
    }

    private void updateMenu(Menu menu) {
        // The note item is always hidden. Delete and edit show only for an editable annotation
        // that is not the host's new one, and the spinner shows whenever the annotation is
        // editable.
        setMenuItemState(menu, R.id.action_annotation_note, false, false);
        updateDeleteItem(menu);
        updateEditItem(menu);
        updateSpinnerItem(menu);
    }

    private void updateDeleteItem(Menu menu) {
        boolean isVisible = !isActive() && canEdit();
        setMenuItemState(menu, R.id.action_annotation_delete, isVisible, true);
    }

    private void updateEditItem(Menu menu) {
        MenuItem editItem = menu.findItem(R.id.action_annotation_edit);
        editItem.setTitle(isActive() ? R.string.text_action_save : R.string.text_change_note_text);
        editItem.setVisible(!isActive() && canEdit());
    }

    private void updateSpinnerItem(Menu menu) {
        setMenuItemState(menu, R.id.action_annotation_spinner, canEdit(), true);
    }

    /**
     * Sets the spinner position from the annotation while the field spinner's selection listener
     * is detached, then posts pendingSelection to put it back. On a second call before that post
     * runs, getOnItemSelectedListener already returns null, so the queued runnable holding the
     * original listener is removed and posted again instead of capturing null.
     */
    private void updateSpinnerSelection(Menu menu) {
        Annotation annotation = this.annotation.getAnnotation();
        MenuItem spinnerItem = menu.findItem(R.id.action_annotation_spinner);
        View spinnerView = spinnerItem.getActionView();

        if (!(spinnerView instanceof Spinner)) {
            return;
        }

        Spinner spinner = (Spinner) spinnerView;
        AdapterView.OnItemSelectedListener listener = null;
        boolean restore = false;

        if (annotation == null) {
            return;
        }

        if (pendingSelection != null) {
            this.colorSpinner.removeCallbacks(pendingSelection);
        } else {
            restore = true;
        }

        listener = this.colorSpinner.getOnItemSelectedListener();
        this.colorSpinner.setOnItemSelectedListener(null);

        // Mark maps Yellow, Green, Red and Blue to 1 to 4, Underline maps to 5, Crossed to 6, and
        // any other type to the empty position 0. A Mark with another color leaves the position
        // unchanged.
        switch (annotation.getType()) {
            case Mark:
                switch (annotation.getColor()) {
                    case Yellow:
                        spinner.setSelection(1, false);
                        break;
                    case Green:
                        spinner.setSelection(2, false);
                        break;
                    case Red:
                        spinner.setSelection(3, false);
                        break;
                    case Blue:
                        spinner.setSelection(4, false);
                        break;
                }
                break;
            case Underline:
                spinner.setSelection(5, false);
                break;
            case Crossed:
                spinner.setSelection(6, false);
                break;
            default:
                spinner.setSelection(0, false);
                break;
        }

        if (restore) {
            AdapterView.OnItemSelectedListener pendingListener = listener;
            this.pendingSelection = () -> restoreSpinnerListener(pendingListener);
        }

        this.colorSpinner.post(this.pendingSelection);
    }

    public AnnotationActionCallback(AnnotationPanelController host) {
        this.host = host;
        // The host's activity must implement PDFFragment.Host or this cast throws; the returned
        // share handler may be null, which shareAnnotation checks.
        this.shareHandler = ((PDFFragment.Host) host.getActivity()).getDownloadContext();
    }

    /**
     * Invalidating the mode makes the framework call onPrepareActionMode again, which re-reads the
     * annotation into the menu.
     */
    public void invalidateActionMode() {
        if (host.getActionMode() != null) {
            host.getActionMode().invalidate();
        }
    }

    public void dismissSpinner(boolean notifyUser) {
        // Dismisses only when the spinner exists, is showing and notifyUser is true; with false
        // nothing happens.
        if (colorSpinner == null) {
            return;
        }
        if (colorSpinner.isShowing() && notifyUser) {
            colorSpinner.dismiss();
        }
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        int itemId = item.getItemId();

        if (itemId == R.id.action_annotation_copy_text) {
            copyAnnotationText();
            return true;
        }

        if (itemId == R.id.action_document_share_annotation) {
            shareAnnotation();
            return true;
        }
       if (itemId == R.id.action_annotation_apply) {
            // For the new annotation that duplicates an existing one, the tap is consumed with no
            // change. Otherwise the host's new annotation gets the yellow Mark style, and if the
            // activity still needs setup, the deselect waits until the setup dialog is dismissed.
            if (isActive() && host.isDuplicate(annotation, true)) {
                return true;
            }

            if (isActive()) {
                ReaderActivity activity = (ReaderActivity) host.getActivity();

                host.updateAnnotationStyle(annotation, Annotation.AnnotationType.Mark, Annotation.AnnotationColor.Yellow);

                if (activity.isSetupNeeded()) {
                    activity.showSetupDialog(dialog -> AnnotationActionCallback.this.onSetupDialogDismissed(dialog));

                    return true;
                }
            }

            host.deselectCurrent();
            return true;
        }

        if (itemId == R.id.action_annotation_share) {
            // Returns false without an annotation, so the tap is left unhandled.
            if (annotation != null) {
                host.shareAnnotation(annotation);
                return true;
            }
            return false;
        }

        if (itemId == R.id.action_annotation_delete) {
            // Deletion waits for the dialog's OK, which calls deleteAnnotation.
            AlertBuilder builder = new AlertBuilder(host.getActivity());

            builder.setTitle(R.string.dialog_title_warning);
            builder.setMessage(R.string.alert_confirm_delete_annotation);
            builder.setPositiveButton(R.string.text_button_ok, R.drawable.ic_dialog_ok, v -> AnnotationActionCallback.this.onDeleteClicked(v));
            builder.setNegativeButton(R.string.text_button_cancel, R.drawable.ic_dialog_cancel, null);
            builder.create().show();
            return true;
        }

        if (itemId == R.id.action_annotation_edit) {
            // Opens the group picker with the entry's groups and the uuid of its model annotation.
            Annotation annotation = this.annotation.getAnnotation();
            host.showGroupPicker(this.annotation.getGroups(), annotation.getUuid());
            return true;
        }
        return false;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        MessageHelper.showMessage(host.getActivity(), R.string.info_annotation_panel);

        MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(R.menu.context_menu_annotation, menu);
        // Builds the spinner adapter once per action mode; onPrepareActionMode reuses it when it
        // re-inflates the full menu.
        List<SpinnerItem> spinnerItems = buildSpinnerItems(host.getActivity().getResources());
        spinnerAdapter = new ColorSpinnerAdapter(host.getActivity(), spinnerItems);

        MenuItem item = menu.findItem(R.id.action_annotation_spinner);
        colorSpinner = (Spinner) item.getActionView();
        colorSpinner.setOnSpinnerEventsListener(spinnerListener);

        // The selection listener is given the annotation field as it stands now.
        SpinnerSelectionListener selectionListener = new SpinnerSelectionListener(host, this.annotation, this);

        colorSpinner.setOnItemSelectedListener(selectionListener);
        colorSpinner.setAdapter(this.spinnerAdapter);

        // Above LOLLIPOP the menu is also prepared here straight away.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            onPrepareActionMode(mode, menu);
        }

        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Releases the host's action mode and selections, then resets the reader activity's UI
        // flags.
        host.clearActionMode();
        host.clearSelections();

        ReaderActivity activity = (ReaderActivity) host.getActivity();
        activity.setUiFlags(false, 2);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Any spinner selection reported here refreshes the menu through invalidateActionMode.
        invalidateActionMode();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Whether the spinner item's action view is a Spinner tells which menu is inflated. A
     * duplicate new annotation switches to the modify menu and only updates items. Otherwise the
     * full menu is restored if needed, with a new spinner wired to the same adapter, and the
     * spinner position is synced before the items are updated.
     */
    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        MenuItem item = menu.findItem(R.id.action_annotation_spinner);
        boolean fullMenuShown = item.getActionView() instanceof Spinner;
        boolean invalidateMenu;
        boolean invalidateSpinner;

        if (isActive() && host.isDuplicate(annotation, false)) {
            if (fullMenuShown) {
                menu.clear();
                mode.getMenuInflater().inflate(R.menu.context_menu_annotation_modify, menu);
            }
            invalidateMenu = true;
            invalidateSpinner = false;
        } else {
            if (!fullMenuShown) {
                menu.clear();
                mode.getMenuInflater().inflate(R.menu.context_menu_annotation, menu);

                item = menu.findItem(R.id.action_annotation_spinner);
                colorSpinner = (Spinner) item.getActionView();
                colorSpinner.setOnSpinnerEventsListener(spinnerListener);

                SpinnerSelectionListener listener = new SpinnerSelectionListener(host, annotation, this);

                colorSpinner.setOnItemSelectedListener(listener);
                colorSpinner.setAdapter(spinnerAdapter);
            }
            invalidateMenu = true;
            invalidateSpinner = true;
        }

        if (invalidateSpinner) {
            updateSpinnerSelection(menu);
        }

        if (invalidateMenu) {
            updateMenu(menu);
        }

        return true;
    }

    /**
     * Must be set before the action mode is created, since menu handling reads this field
     * directly.
     */
    public void setAnnotation(AnnotationEntry annotation) {
        this.annotation = annotation;
    }
}
