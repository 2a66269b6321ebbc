package de.welralia.lookup.ui.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListPopupWindow;
import android.widget.SeekBar;

import androidx.core.content.ContextCompat;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowListPopupWindow;

import java.util.List;

import de.welralia.lookup.R;
import de.welralia.lookup.ui.activity.ReaderActivity;
import unnamed.AnnotationLayer;
import unnamed.AnnotationRank;
import unnamed.AnnotationRepository;
import unnamed.DrawingActionMode;
import unnamed.PathAnnotation;

/** Drawing on a page with the toolbar's colour, width and transparency; the drawing is kept. */
public class DrawingTest extends ReaderTestBase {

    /**
     * The activity-level settings are chosen before the stroke, so the stored path shows whether
     * they were applied. The expected alpha is round(255 × 0.6) = 153.
     */
    @Test
    public void strokeTakesColourWidthTransparencyAndIsKept() throws Exception {
        startServer("DEMO-0001");
        ReaderActivity reader = open(101);
        // Annotating starts with a dialog, and its OK puts the page into drawing mode.
        reader.getActionBar().getCustomView().findViewById(R.id.annotate).performClick();
        idle(300);
        clickDialogButton("OK");
        View toolbar = reader.getWindow().getDecorView();

        toolbar.findViewById(R.id.drawing_tool_text).performClick();
        toolbar.findViewById(R.id.drawing_transparency_button).performClick();
        // Each setting button opens its own popup, so the seek bar is looked up right after its
        // button.
        seekBarPopup().setProgress(32);
        toolbar.findViewById(R.id.drawing_tool_pen_2).performClick();
        toolbar.findViewById(R.id.drawing_stroke_color_button).performClick();
        ListPopupWindow colours = ShadowListPopupWindow.getLatestListPopupWindow();
        // The colour is read from the palette item before it is clicked, so the expectation
        // follows the colour resource and not a literal.
        int colour = ContextCompat.getColor(reader,
                ((DrawingActionMode.ColorItem) colours.getListView().getAdapter().getItem(2)).colorRes);
        colours.getListView().performItemClick(colours.getListView().getChildAt(2), 2, 2);
        toolbar.findViewById(R.id.drawing_stroke_width_button).performClick();
        // With this progress of 5, the path is expected to be stored with width 6.
        seekBarPopup().setProgress(5);

        AnnotationLayer layer = reader.getCurrentFragment().getDrawingLayer();
        long down = SystemClock.uptimeMillis();
        // All three events share the down time, so the layer takes them as one gesture of 40 ms.
        layer.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, 300, 0));
        layer.dispatchTouchEvent(MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_MOVE, 300, 400, 0));
        layer.dispatchTouchEvent(MotionEvent.obtain(down, down + 40, MotionEvent.ACTION_UP, 500, 500, 0));
        idle(100);

        // The drawing is stored for version 101, page 0.
        List<AnnotationRank> kept = AnnotationRepository.getDrawings(101, 0);
        assertEquals(1, kept.size());
        PathAnnotation path = (PathAnnotation) kept.get(0);
        assertEquals(6, path.getStrokeWidth());
        // Only the RGB bits are compared, because the alpha comes from the transparency setting.
        assertEquals(colour & 0xFFFFFF, path.getStrokeColor() & 0xFFFFFF);
        // The unsigned shift keeps the alpha positive: 153, not a negative int.
        assertEquals(Math.round(255 * 0.6f), path.getStrokeColor() >>> 24);

        // Reopening shows the path the layer draws after the reader starts again.
        reader.finish();
        reader = open(101);
        assertTrue(reader.getCurrentFragment().getPdfView().getDrawnItems().stream()
                .anyMatch(item -> item instanceof PathAnnotation && ((PathAnnotation) item).getStrokeWidth() == 6));
    }

    /**
     * This is the latest popup of the whole application, not of one view.
     */
    private static SeekBar seekBarPopup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.popup_seek_bar);
    }
}
