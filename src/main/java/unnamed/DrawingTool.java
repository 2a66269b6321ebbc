package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.ActionMode;
import android.widget.EditText;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.softproduct.mylbw.model.Version;

import de.welralia.lookup.ui.activity.ReaderActivity;
import de.welralia.lookup.ui.fragment.PDFFragment;

import java.util.ArrayList;
import java.util.List;

import unnamed.AnnotationLayer.Tool;

/**
 * Drawing on the page in view: starts the drawing toolbar (DrawingActionMode) and turns the page's
 * drawing layer on, keeps every stroke and text box (AnnotationRepository), and applies the
 * toolbar's color, width and transparency to new items and to the selected one. Pen 1 draws opaque,
 * pen 2 (the marker) with the transparency setting. Enabled: the drawings show on the pages.
 * Versions that are not owned take no drawings.
 */
public class DrawingTool implements DrawingActionMode.DrawingCallback, AnnotationLayer.Listener {

    /** isOpen: the drawing toolbar shows. */
    public interface StateListener {
        void onDrawingStateChanged(boolean isOpen);
    }

    private static final String STATE_DRAWING = "STATE_DRAWING";

    private final Activity activity;
    private final StateListener listener;
    private final DrawingActionMode toolbar;
    private ActionMode actionMode;
    private PDFFragment fragment;
    private AnnotationRank selectedItem;

    public DrawingTool(Activity activity, StateListener listener) {
        this.activity = activity;
        this.listener = listener;
        toolbar = new DrawingActionMode(activity);
        toolbar.setCallback(this);
    }

    public boolean isEnabled() {
        return DefaultsProvider.getInstance().isDrawingEnabled();
    }

    /** Shows or hides the drawings on the pages; hiding them ends drawing. */
    public void setEnabled(boolean enabled) {
        DefaultsProvider.getInstance().setDrawingEnabled(enabled);
        // finish() ends the toolbar. The cleanup itself happens in onActionModeDestroyed.
        if (!enabled) {
            stopDrawing();
        }
        // Every page redraws so its drawings appear or disappear at once.
        for (PDFFragment page : reader().getPdfFragments()) {
            page.getPdfView().invalidate();
        }
    }

    public boolean isDrawing() {
        return actionMode != null;
    }

    /** Starts drawing on the page in view; item: a drawn item to select first, or null. */
    public void startDrawing(AnnotationRank item) {
        PDFFragment page = reader().getCurrentFragment();
        // A second start is ignored, as is a page without a drawing layer.
        if (isDrawing() || page == null || page.getDrawingLayer() == null) {
            return;
        }
        Version version = reader().getVersion();
        // A version that isn't owned takes no drawings: listeners get a broadcast and nothing
        // starts.
        if (version == null || !version.isOwner()) {
            LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("ACTION_ANNOTATIONS_UNSUPPORTED"));
            return;
        }
        fragment = page;
        selectedItem = item;
        toolbar.setSelectedItem(item);
        actionMode = activity.startActionMode(toolbar);
        // startActionMode may return null. Clearing fragment then leaves the tool idle.
        if (actionMode == null) {
            fragment = null;
            return;
        }
        AnnotationLayer layer = fragment.getDrawingLayer();
        layer.setListener(this);
        layer.setSelectedItem(item);
        // A new session always starts with pen 1.
        setLayerTool(getDefaultTool());
        listener.onDrawingStateChanged(true);
    }

    public void stopDrawing() {
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    public void saveState(Bundle outState) {
        outState.putBoolean(STATE_DRAWING, isDrawing());
    }

    /** Drawing that was open starts again once the restored page shows. */
    public void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState.getBoolean(STATE_DRAWING, false)) {
            // Posted so it runs after the restore finishes. startDrawing still quits if no page or
            // layer shows by then.
            activity.getWindow().getDecorView().post(() -> startDrawing(null));
        }
    }

    private ReaderActivity reader() {
        return (ReaderActivity) activity;
    }

    private void setLayerTool(Tool tool) {
        AnnotationLayer layer = fragment.getDrawingLayer();
        layer.setTool(tool);
        // The layer's stroke for new items: the tool's color with the current width.
        layer.setStroke(strokeColorOf(tool), DefaultsProvider.getInstance().getStrokeWidth());
    }

    /** The marker takes the transparency setting (percent) as its color's alpha. */
    private static int strokeColorOf(Tool tool) {
        DefaultsProvider defaults = DefaultsProvider.getInstance();
        int color = defaults.getStrokeColor();
        if (tool != Tool.DRAWING_2) {
            return color;
        }
        // The transparency percent is inverted into the alpha byte. For example, 30 gives
        // round(255 * 70 / 100f) = round(178.5) = 179, 100 gives 0 (invisible) and 0 gives 255.
        int alpha = Math.round(255 * (100 - defaults.getTextAlpha()) / 100f);
        // Keeps the RGB of the setting and replaces only the top byte.
        return (color & 0x00FFFFFF) | (alpha << 24);
    }

    private List<AnnotationRank> items() {
        // With no page this returns a fresh empty list, so counts are 0 and removals reach
        // nothing.
        return fragment != null ? fragment.getPanelController().getSortedItems() : new ArrayList<>();
    }

    private void select(AnnotationRank item) {
        selectedItem = item;
        toolbar.setSelectedItem(item);
        if (fragment != null) {
            fragment.getDrawingLayer().setSelectedItem(item);
        }
        toolbar.updateUi();
    }

    /** Keeps a changed item and shows it. */
    private void saveItem(AnnotationRank item) {
        AnnotationRepository.saveDrawing(item);
        redraw();
    }

    private void redraw() {
        if (fragment != null) {
            fragment.getPdfView().invalidate();
            fragment.getDrawingLayer().invalidate();
            fragment.getNavigationBar().refresh();
        }
    }

    private void add(AnnotationRank item) {
        // Called only while a page is being drawn on, since fragment must be set. The item gets
        // the page's version and page before it is saved.
        item.setVersionId(fragment.getVersionId());
        item.setPage(fragment.getCurrentPage());
        AnnotationRepository.saveDrawing(item);
        fragment.getPanelController().insertSorted(item);
        redraw();
        toolbar.updateUi();
    }

    // ---------- The toolbar

    @Override
    public void onActionModeDestroyed() {
        // Cleared first so isDrawing() is already false during the cleanup below.
        actionMode = null;
        if (fragment != null) {
            AnnotationLayer layer = fragment.getDrawingLayer();
            layer.setTool(null);
            layer.setSelectedItem(null);
            layer.setListener(null);
        }
        fragment = null;
        selectedItem = null;
        toolbar.setSelectedItem(null);
        listener.onDrawingStateChanged(false);
    }

    @Override
    public void onToolChanged(Tool previous, Tool selected) {
        // Switching tools drops the selection, and the layer takes the new tool's stroke.
        selectedItem = null;
        toolbar.setSelectedItem(null);
        if (fragment != null) {
            fragment.getDrawingLayer().setSelectedItem(null);
            setLayerTool(selected);
        }
    }

    @Override
    public Tool getDefaultTool() {
        return Tool.DRAWING_1;
    }

    @Override
    public void onFontSizeChanged(Tool tool, int value) {
        // The value also becomes the default for new items when nothing is selected.
        DefaultsProvider.getInstance().setFontSize(value);
        if (selectedItem instanceof PathAnnotation) {
            ((PathAnnotation) selectedItem).setFontSize(value);
            saveItem(selectedItem);
        }
    }

    @Override
    public void onFillColorChanged(Tool tool, int color) {
        DefaultsProvider.getInstance().setFillColor(color);
        if (selectedItem instanceof TextAnnotation) {
            ((TextAnnotation) selectedItem).setFillColor(color);
            saveItem(selectedItem);
        }
    }

    @Override
    public int getItemCount() {
        return items().size();
    }

    @Override
    public boolean hasItems() {
        return !items().isEmpty();
    }

    @Override
    public void onStrokeColorChanged(Tool tool, int color) {
        DefaultsProvider.getInstance().setStrokeColor(color);
        if (selectedItem instanceof PathAnnotation) {
            PathAnnotation path = (PathAnnotation) selectedItem;
            // Only the RGB changes; the item keeps its own alpha, so a marker stroke stays
            // translucent.
            path.setStrokeColor((color & 0x00FFFFFF) | (path.getStrokeColor() & 0xFF000000));
            saveItem(path);
        }
        if (fragment != null) {
            // Re-applied so the next stroke uses the new color.
            setLayerTool(fragment.getDrawingLayer().getTool());
        }
    }

    @Override
    public void onStrokeWidthChanged(Tool tool, int value) {
        DefaultsProvider.getInstance().setStrokeWidth(value);
        if (selectedItem instanceof PathAnnotation) {
            ((PathAnnotation) selectedItem).setStrokeWidth(value);
            saveItem(selectedItem);
        }
        if (fragment != null) {
            setLayerTool(fragment.getDrawingLayer().getTool());
        }
    }

    @Override
    public void onTextColorChanged(Tool tool, int color) {
        DefaultsProvider.getInstance().setTextColor(color);
        if (selectedItem instanceof TextAnnotation) {
            ((TextAnnotation) selectedItem).setTextColor(color);
            saveItem(selectedItem);
        }
    }

    /** null: every drawn item of the page. */
    @Override
    public void onItemRemoved(AnnotationRank item) {
        // Collected into a copy so deleting from the page's list doesn't disturb the loop.
        List<AnnotationRank> removed = new ArrayList<>();
        if (item != null) {
            removed.add(item);
        } else {
            removed.addAll(items());
        }
        for (AnnotationRank each : removed) {
            AnnotationRepository.deleteDrawing(each);
            items().remove(each);
        }
        // Any removal clears the selection.
        select(null);
        redraw();
    }

    @Override
    public void onSpacingChanged(Tool tool, int value) {
        DefaultsProvider.getInstance().setLineSpacing(value);
        if (selectedItem instanceof TextAnnotation) {
            ((TextAnnotation) selectedItem).setLineSpacing(value);
            saveItem(selectedItem);
        }
    }

    @Override
    public void onAlphaChanged(Tool tool, int value) {
        DefaultsProvider.getInstance().setTextAlpha(value);
        if (selectedItem instanceof TextAnnotation) {
            ((TextAnnotation) selectedItem).setAlpha(value);
            saveItem(selectedItem);
        }
        if (fragment != null) {
            // The marker's stroke color depends on this setting, so the layer stroke is rebuilt.
            setLayerTool(fragment.getDrawingLayer().getTool());
        }
    }

    @Override
    public void onTextBackgroundChanged(Tool tool, int color) {
        DefaultsProvider.getInstance().setTextBackground(color);
        if (selectedItem instanceof TextAnnotation) {
            ((TextAnnotation) selectedItem).setTextBackground(color);
            saveItem(selectedItem);
        }
    }

    // ---------- The page's drawing layer

    @Override
    public void onPathDrawn(Tool tool, float[] points) {
        DefaultsProvider defaults = DefaultsProvider.getInstance();
        PathAnnotation path = new PathAnnotation();
        path.setPoints(points);
        // Pen 1 gets the opaque color and pen 2 gets the color with the transparency alpha.
        path.setStrokeColor(strokeColorOf(tool));
        path.setStrokeWidth(defaults.getStrokeWidth());
        path.setFontSize(defaults.getFontSize());
        add(path);
    }

    /** Asks for the text; the box starts at the tap and is sized by the font size and spacing. */
    @Override
    public void onTextRequested(final float pageX, final float pageY) {
        final EditText input = new EditText(activity);
        new AlertDialog.Builder(activity)
                .setView(input)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> addText(input.getText().toString(), pageX, pageY))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void addText(String text, float pageX, float pageY) {
        // fragment is null when drawing ended while the dialog was open. Blank text adds nothing.
        if (fragment == null || text.trim().isEmpty()) {
            return;
        }
        DefaultsProvider defaults = DefaultsProvider.getInstance();
        // The limit -1 keeps trailing empty lines, so "ab\n" counts as 2 lines of height.
        String[] lines = text.split("\n", -1);
        int longest = 0;
        for (String line : lines) {
            longest = Math.max(longest, line.length());
        }
        float size = defaults.getFontSize();
        TextAnnotation box = new TextAnnotation();
        box.setText(text);
        // Estimated box: each character is 0.6 × font size wide, and each line is size × (1 +
        // spacing / 10) high. Font 20, 5 characters, 2 lines and spacing 5 give 60 × 60.
        box.setBox(pageX, pageY, pageX + longest * size * 0.6f,
                pageY + lines.length * size * (1 + defaults.getLineSpacing() / 10f));
        box.setTextColor(defaults.getTextColor());
        box.setTextBackground(defaults.getTextBackground());
        box.setFillColor(defaults.getFillColor());
        box.setAlpha(defaults.getTextAlpha());
        box.setLineSpacing(defaults.getLineSpacing());
        add(box);
    }

    @Override
    public void onItemTapped(Tool tool, AnnotationRank item) {
        // The eraser removes the tapped item, and a tap on nothing is ignored. Other tools select
        // it, and a null item clears the selection.
        if (tool == Tool.ERASER) {
            if (item != null) {
                onItemRemoved(item);
            }
        } else {
            select(item);
        }
    }
}
