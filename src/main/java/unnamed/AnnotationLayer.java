package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import de.welralia.lookup.ui.view.PdfView;

import java.util.Arrays;

/**
 * The drawing overlay of a page, over its PdfView. With a tool chosen it takes the touches: a pen
 * draws a stroke, the text tool asks for a text box where the page is tapped, the select and eraser
 * tools pick the drawn item under the finger. Without a tool it lets every touch through. Points are
 * handed over in page coordinates.
 */
public class AnnotationLayer extends View {

    public enum Tool {
        DRAWING_1,
        DRAWING_2,
        TEXT,
        MULTISELECT,
        ERASER
    }

    public interface Listener {
        /** points: x, y pairs in page coordinates; at least one pair. */
        void onPathDrawn(Tool tool, float[] points);

        void onTextRequested(float pageX, float pageY);

        /** item: the drawn item under the tap, or null. */
        void onItemTapped(Tool tool, AnnotationRank item);
    }

    private final PdfView pdfView;
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint selectionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Listener listener;
    private Tool tool;
    private AnnotationRank selectedItem;
    private float[] points = new float[0];
    private int pointCount;

    public AnnotationLayer(Context context, PdfView pdfView) {
        super(context);
        this.pdfView = pdfView;
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        selectionPaint.setStyle(Paint.Style.STROKE);
        selectionPaint.setStrokeWidth(2);
        selectionPaint.setColor(0xFF3F51B5);
        selectionPaint.setPathEffect(new DashPathEffect(new float[]{8, 8}, 0));
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** null: no tool, the layer lets the touches through. */
    public void setTool(Tool tool) {
        this.tool = tool;
        // Changing the tool drops any stroke in progress.
        pointCount = 0;
        invalidate();
    }

    public Tool getTool() {
        return tool;
    }

    /** The stroke a pen draws with: ARGB color and width in page units. */
    public void setStroke(int color, int width) {
        strokePaint.setColor(color);
        strokePaint.setStrokeWidth(width);
    }

    /** Framed while selected; null: none. */
    public void setSelectedItem(AnnotationRank item) {
        selectedItem = item;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false on the down event lets the whole gesture through to the views below.
        if (tool == null || listener == null) {
            return false;
        }
        // Once the layer takes a touch, the parent must not take over the gesture, for example to
        // scroll.
        getParent().requestDisallowInterceptTouchEvent(true);
        // Points are kept in page coordinates, and onDraw maps them back to the view each time, so
        // the stroke stays on the page when the view moves or zooms.
        float x = pdfView.toPageX(event.getX());
        float y = pdfView.toPageY(event.getY());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Drops points left over from an earlier gesture.
                pointCount = 0;
                if (isPen()) {
                    addPoint(x, y);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (isPen()) {
                    addPoint(x, y);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (isPen()) {
                    addPoint(x, y);
                    // Only the used part is copied. Down and up each add a pair, so a pen always
                    // reports at least one pair.
                    float[] path = Arrays.copyOf(points, pointCount);
                    pointCount = 0;
                    listener.onPathDrawn(tool, path);
                } else if (tool == Tool.TEXT) {
                    listener.onTextRequested(x, y);
                } else {
                    // Select and eraser both receive the item under the finger, or null where
                    // there is none.
                    listener.onItemTapped(tool, itemAt(x, y));
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled stroke is dropped and nothing is reported.
                pointCount = 0;
                break;
            default:
                break;
        }
        invalidate();
        return true;
    }

    private boolean isPen() {
        return tool == Tool.DRAWING_1 || tool == Tool.DRAWING_2;
    }

    private void addPoint(float x, float y) {
        if (pointCount + 2 > points.length) {
            // Grows by doubling, to at least 64 floats (32 points). pointCount always stays even.
            points = Arrays.copyOf(points, Math.max(64, points.length * 2));
        }
        points[pointCount++] = x;
        points[pointCount++] = y;
    }

    /** The topmost drawn item whose bounds (widened a little) hold the point. */
    private AnnotationRank itemAt(float x, float y) {
        // The slop is 8 view pixels expressed in page units: at scale 2 it is 4. The lower limit
        // keeps a zero scale from dividing by zero.
        float slop = 8 / Math.max(0.01f, pdfView.getScale());
        AnnotationRank found = null;
        for (AnnotationRank item : pdfView.getDrawnItems()) {
            RectF bounds = boundsOf(item);
            if (bounds != null) {
                bounds.inset(-slop, -slop);
                if (bounds.contains(x, y)) {
                    // Later items in the list win, so the last match is taken as the topmost item.
                    found = item;
                }
            }
        }
        return found;
    }

    /** In page coordinates; null for an empty path. */
    static RectF boundsOf(AnnotationRank item) {
        if (item instanceof TextAnnotation) {
            TextAnnotation text = (TextAnnotation) item;
            return new RectF(text.getLeft(), text.getTop(), text.getRight(), text.getBottom());
        }
        if (item instanceof PathAnnotation) {
            PathAnnotation path = (PathAnnotation) item;
            float[] p = path.getPoints();
            // A path without a full x, y pair has no bounds, and a trailing odd value is ignored.
            if (p.length < 2) {
                return null;
            }
            RectF bounds = new RectF(p[0], p[1], p[0], p[1]);
            for (int i = 2; i + 1 < p.length; i += 2) {
                bounds.union(p[i], p[i + 1]);
            }
            // Widened by half the stroke width so the frame covers the drawn line: a width of 6
            // adds 3 on each side.
            float half = path.getStrokeWidth() / 2f;
            bounds.inset(-half, -half);
            return bounds;
        }
        // Any other kind of item has no bounds, so it can be neither tapped nor framed.
        return null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn until there is a full pair.
        if (pointCount >= 2) {
            float scale = pdfView.getScale();
            float width = strokePaint.getStrokeWidth();
            Path path = new Path();
            path.moveTo(pdfView.toViewX(points[0]), pdfView.toViewY(points[1]));
            for (int i = 2; i + 1 < pointCount; i += 2) {
                path.lineTo(pdfView.toViewX(points[i]), pdfView.toViewY(points[i + 1]));
            }
            // The width is kept in page units and scaled only for drawing, with a minimum of 1
            // (width 3 at scale 2 draws 6 px). It is then restored so the value from setStroke
            // stays unchanged.
            strokePaint.setStrokeWidth(Math.max(1, width) * scale);
            canvas.drawPath(path, strokePaint);
            strokePaint.setStrokeWidth(width);
        }
        if (selectedItem != null) {
            RectF bounds = boundsOf(selectedItem);
            if (bounds != null) {
                canvas.drawRect(pdfView.toViewX(bounds.left), pdfView.toViewY(bounds.top),
                        pdfView.toViewX(bounds.right), pdfView.toViewY(bounds.bottom), selectionPaint);
            }
        }
    }
}
