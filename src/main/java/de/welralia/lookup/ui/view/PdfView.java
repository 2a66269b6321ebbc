package de.welralia.lookup.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.radaee.pdf.Page;
import com.softproduct.mylbw.model.Annotation;
import com.softproduct.mylbw.model.AnnotationPlace;
import com.softproduct.mylbw.model.PageData;
import com.softproduct.mylbw.model.docinfo.LinkInfo;
import com.softproduct.mylbw.model.docinfo.Word;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import unnamed.AnnotationEntry;
import unnamed.AnnotationPanelController;
import unnamed.AnnotationRank;
import unnamed.DefaultsProvider;
import unnamed.PathAnnotation;
import unnamed.TextAnnotation;

/**
 * One page: the rendered page, and over it the search hits, the annotations (marks, underlines,
 * strike-throughs), a text selection with its handles, and the drawn items. Words and links come
 * from the page data. Taps, long presses and handle drags are reported to the listeners; a double
 * tap or a pinch zooms, and a zoomed page pans. A disabled view takes no touches.
 */
public class PdfView extends View {

    public enum State {
        NORMAL,
        /** A new text selection shows, with handles. */
        SELECT_TEXT,
        /** The current annotation shows with handles that resize it. */
        SELECT_ANNOTATION
    }

    public interface OnTextSelectionListener {
        void onWordsSelected(List<Word> words);

        void onWordClicked(Word word);

        void onLinkClicked(LinkInfo link);

        void onEmptySpaceClicked();
    }

    public interface OnAnnotationListener {
        void onAnnotationClicked(AnnotationEntry entry);

        void onAnnotationLongClicked(AnnotationEntry entry);

        void onAnnotationResized(AnnotationEntry entry);
    }

    /**
     * Zoom stays within [1, MAX_ZOOM].
     */
    private static final float MAX_ZOOM = 4f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final MutableLiveData<Boolean> zoomState = new MutableLiveData<>(false);
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;
    private final float handleRadius;

    private Page page;
    private float pageWidth = Page.A4_WIDTH;
    private float pageHeight = Page.A4_HEIGHT;
    private Bitmap bitmap;
    private int pageIndex;
    private List<Word> words = Collections.emptyList();
    private List<LinkInfo> links = Collections.emptyList();
    private List<Word> searchHits = Collections.emptyList();
    private AnnotationPanelController controller;
    private OnTextSelectionListener textListener;
    private OnAnnotationListener annotationListener;

    private State state = State.NORMAL;
    /**
     * These are word indices, with -1 for no selection. Start may lie after end: start is the
     * anchor and end is the moving end.
     */
    private int selectionStart = -1;
    private int selectionEnd = -1;
    private AnnotationEntry currentAnnotation;
    private boolean editing;

    private float zoom = 1f;
    private float panX;
    private float panY;
    private int topOffset;

    /** 0: none; 1: the start handle; 2: the end handle; 3: a long press extends the selection. */
    private int dragging;
    /**
     * This copy of the annotation's place is taken at drag start. It is compared at drag end to
     * detect a resize.
     */
    private AnnotationPlace placeBeforeDrag;

    public PdfView(Context context) {
        this(context, null);
    }

    public PdfView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Handles are drawn with half this radius, but they are hit within twice it.
        handleRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                context.getResources().getDisplayMetrics());
        gestureDetector = new GestureDetector(context, gestureListener);
        scaleDetector = new ScaleGestureDetector(context, scaleListener);
    }

    // ---------- Content

    /** pageIndex: the document page (0-based), to pick the annotations that touch it. */
    public void setPage(int pageIndex, Page page, PageData data) {
        this.pageIndex = pageIndex;
        this.page = page;
        // A null page keeps the previous page size.
        if (page != null) {
            pageWidth = page.getWidth();
            pageHeight = page.getHeight();
        }
        words = data != null && data.getWords() != null ? data.getWords() : Collections.emptyList();
        links = data != null && data.getLinks() != null ? data.getLinks() : Collections.emptyList();
        // A new page drops the rendered bitmap; the next draw renders again.
        bitmap = null;
        invalidate();
    }

    public boolean hasPage() {
        return page != null;
    }

    /** The panel controller holds the page's annotations, the new one and the drawn items. */
    public void setAnnotationController(AnnotationPanelController controller) {
        this.controller = controller;
    }

    public void setOnTextSelectionListener(OnTextSelectionListener listener) {
        textListener = listener;
    }

    public void setOnAnnotationListener(OnAnnotationListener listener) {
        annotationListener = listener;
    }

    /** The words of a search hit on this page; null or empty: none. */
    public void setSearchHits(List<Word> hits) {
        searchHits = hits != null ? hits : Collections.emptyList();
        invalidate();
    }

    /** The page's drawn items, in order; empty without a controller. */
    public List<AnnotationRank> getDrawnItems() {
        return controller != null ? controller.getSortedItems() : Collections.emptyList();
    }

    // ---------- What the annotation panel calls

    public void setCurrentAnnotation(AnnotationEntry annotation) {
        currentAnnotation = annotation;
    }

    /** Shows the selected annotation as the current one, with handles when it has carriages. */
    public void refreshCurrentAnnotation() {
        AnnotationEntry selected = findSelectedAnnotation();
        if (selected != null) {
            currentAnnotation = selected;
            if (selected.getSelectionState() == AnnotationEntry.SelectionState.WITH_CARRIAGES) {
                state = State.SELECT_ANNOTATION;
            }
        }
        invalidate();
    }

    public boolean isSelectionEnabled() {
        return isEnabled();
    }

    /** Between start and finish the page is not redrawn. */
    public void startAnnotationEdit() {
        // While editing, onDraw draws nothing at all.
        editing = true;
    }

    /** The text selection has become the annotation: it now draws as one. */
    public void finishAnnotationEdit() {
        editing = false;
        selectionStart = -1;
        selectionEnd = -1;
        // Only a text selection ends here; an annotation selection stays.
        if (state == State.SELECT_TEXT) {
            state = State.NORMAL;
        }
        refreshCurrentAnnotation();
    }

    /** Drops the text selection and shows the annotations as they are now. */
    public void resetAnnotations() {
        dragging = 0;
        selectionStart = -1;
        selectionEnd = -1;
        currentAnnotation = findSelectedAnnotation();
        state = currentAnnotation != null && currentAnnotation.getSelectionState()
                == AnnotationEntry.SelectionState.WITH_CARRIAGES ? State.SELECT_ANNOTATION : State.NORMAL;
        invalidate();
    }

    public void clearTextSelection() {
        dragging = 0;
        selectionStart = -1;
        selectionEnd = -1;
        if (state == State.SELECT_TEXT) {
            state = State.NORMAL;
        }
        invalidate();
    }

    /**
     * Puts the current annotation's range on this page back to these words; -1 leaves that end as it
     * is (it lies on another page).
     */
    public void setSelectionRange(int startWord, int endWord) {
        if (currentAnnotation != null) {
            AnnotationPlace place = currentAnnotation.getPlace();
            // The place is changed in place. Without a current annotation this only redraws.
            if (startWord >= 0) {
                place.setStartWord(startWord);
            }
            if (endWord >= 0) {
                place.setEndWord(endWord);
            }
        }
        invalidate();
    }

    public void setState(State state) {
        this.state = state;
        if (state == State.SELECT_ANNOTATION && currentAnnotation == null) {
            currentAnnotation = findSelectedAnnotation();
        }
        invalidate();
    }

    public State getState() {
        return state;
    }

    /** Hides the selection and the handles. */
    public void clearOverlay() {
        dragging = 0;
        selectionStart = -1;
        selectionEnd = -1;
        currentAnnotation = null;
        state = State.NORMAL;
        invalidate();
    }

    /** Renders the page again. */
    public void refresh() {
        bitmap = null;
        invalidate();
    }

    /** Ends a touch in progress (a drag or a pending long press), e.g. when the window loses focus. */
    public void cancelTouch() {
        dragging = 0;
        placeBeforeDrag = null;
        long now = SystemClock.uptimeMillis();
        // The synthetic cancel clears the gesture detector's pending long press. The scale
        // detector does not receive it.
        MotionEvent cancel = MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 0, 0, 0);
        gestureDetector.onTouchEvent(cancel);
        cancel.recycle();
    }

    // ---------- Zoom and scroll

    public LiveData<Boolean> getZoomState() {
        return zoomState;
    }

    public boolean isZoomed() {
        return zoom > 1f;
    }

    /** Back to the unmoved page, when not zoomed. */
    public void resetScroll() {
        // While zoomed, the pan is kept.
        if (!isZoomed() && (panX != 0 || panY != 0)) {
            panX = 0;
            panY = 0;
            invalidate();
        }
    }

    /** Room at the top for the action bar that an action mode shows over the page. */
    public void setTopOffset(int offset) {
        topOffset = offset;
        invalidate();
    }

    private void setZoom(float value) {
        // For example, 1.5 × 3 = 4.5 is clamped to 4.
        zoom = Math.max(1f, Math.min(MAX_ZOOM, value));
        if (zoom == 1f) {
            panX = 0;
            panY = 0;
        }
        clampPan();
        // The value is set only on a change, so observers are not told at every pinch step.
        if (zoomState.getValue() == null || zoomState.getValue() != isZoomed()) {
            zoomState.setValue(isZoomed());
        }
        invalidate();
    }

    // ---------- Page geometry

    private float availableWidth() {
        // At least 1, so the scale is never zero or negative before layout.
        return Math.max(1, getWidth() - getPaddingLeft() - getPaddingRight());
    }

    private float availableHeight() {
        return Math.max(1, getHeight() - getPaddingTop() - getPaddingBottom() - topOffset);
    }

    private float baseScale() {
        // The whole page fits. A 1080×1800 view and a 595×842 page give min(1.815, 2.138) = 1.815.
        return Math.min(availableWidth() / pageWidth, availableHeight() / pageHeight);
    }

    /** View pixels per page unit. */
    public float getScale() {
        return baseScale() * zoom;
    }

    private float originX() {
        // This centres the page in the free space, then shifts it by the pan.
        return getPaddingLeft() + (availableWidth() - pageWidth * getScale()) / 2 + panX;
    }

    private float originY() {
        return getPaddingTop() + topOffset + (availableHeight() - pageHeight * getScale()) / 2 + panY;
    }

    public float toViewX(float pageX) {
        return originX() + pageX * getScale();
    }

    public float toViewY(float pageY) {
        return originY() + pageY * getScale();
    }

    public float toPageX(float viewX) {
        return (viewX - originX()) / getScale();
    }

    public float toPageY(float viewY) {
        return (viewY - originY()) / getScale();
    }

    private RectF toViewRect(float left, float top, float right, float bottom) {
        return new RectF(toViewX(left), toViewY(top), toViewX(right), toViewY(bottom));
    }

    private void clampPan() {
        // Pan is limited to half the overflow, so a page edge never moves inside the view. A page
        // 2160 px wide in a 1080 px view gives ±540.
        float maxX = Math.max(0, (pageWidth * getScale() - availableWidth()) / 2);
        float maxY = Math.max(0, (pageHeight * getScale() - availableHeight()) / 2);
        panX = Math.max(-maxX, Math.min(maxX, panX));
        panY = Math.max(-maxY, Math.min(maxY, panY));
    }

    // ---------- Drawing

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The new size changes the base scale, so the page is rendered again.
        bitmap = null;
        clampPan();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (page == null || editing) {
            return;
        }
        if (bitmap == null) {
            // The bitmap is rendered at the base scale only. A zoomed page stretches it instead of
            // rendering again.
            int width = Math.max(1, Math.round(pageWidth * baseScale()));
            int height = Math.max(1, Math.round(pageHeight * baseScale()));
            bitmap = page.render(width, height);
        }
        canvas.drawBitmap(bitmap, null, toViewRect(0, 0, pageWidth, pageHeight), null);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x66FFEB3B);
        for (Word hit : searchHits) {
            canvas.drawRect(toViewRect(hit.getLeft(), hit.getTop(), hit.getRight(), hit.getBottom()), paint);
        }

        if (controller != null) {
            for (AnnotationEntry entry : controller.getAnnotations()) {
                drawAnnotation(canvas, entry);
            }
        }

        if (selectionStart >= 0 && selectionEnd >= 0) {
            int start = Math.min(selectionStart, selectionEnd);
            int end = Math.max(selectionStart, selectionEnd);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0x553F51B5);
            // The size check guards against indices left from a page with more words.
            for (int i = start; i <= end && i < words.size(); i++) {
                canvas.drawRect(wordRect(words.get(i)), paint);
            }
            drawHandles(canvas, start, end);
        }

        if (state == State.SELECT_ANNOTATION && currentAnnotation != null && currentAnnotation.isSelected()) {
            int[] range = rangeOnPage(currentAnnotation.getPlace());
            if (range != null) {
                drawHandles(canvas, range[0], range[1]);
            }
        }

        if (DefaultsProvider.getInstance().isDrawingEnabled()) {
            for (AnnotationRank item : getDrawnItems()) {
                drawItem(canvas, item);
            }
        }
    }

    private RectF wordRect(Word word) {
        return toViewRect(word.getLeft(), word.getTop(), word.getRight(), word.getBottom());
    }

    private void drawAnnotation(Canvas canvas, AnnotationEntry entry) {
        Annotation annotation = entry.getAnnotation();
        // Bookmarks have no drawn range.
        if (annotation == null || annotation.getType() == null
                || annotation.getType() == Annotation.AnnotationType.AnnotTypeBookmark) {
            return;
        }
        int[] range = rangeOnPage(entry.getPlace());
        if (range == null) {
            return;
        }
        int color = colorOf(annotation.getColor());
        // rangeOnPage clamps the range to the words, so get(i) stays in bounds.
        for (int i = range[0]; i <= range[1]; i++) {
            RectF rect = wordRect(words.get(i));
            switch (annotation.getType()) {
                case Mark:
                    paint.setStyle(Paint.Style.FILL);
                    // A mark keeps the hue and uses a fixed translucent alpha.
                    paint.setColor((color & 0x00FFFFFF) | 0x66000000);
                    canvas.drawRect(rect, paint);
                    break;
                case Underline:
                    paint.setStyle(Paint.Style.STROKE);
                    // Lines are a tenth of the word height, and at least 2 px.
                    paint.setStrokeWidth(Math.max(2, rect.height() / 10));
                    paint.setColor(color);
                    canvas.drawLine(rect.left, rect.bottom, rect.right, rect.bottom, paint);
                    break;
                case Crossed:
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(Math.max(2, rect.height() / 10));
                    paint.setColor(color);
                    canvas.drawLine(rect.left, rect.centerY(), rect.right, rect.centerY(), paint);
                    break;
                default:
                    break;
            }
            if (entry.isSelected()) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(2);
                paint.setColor(0xFF3F51B5);
                canvas.drawRect(rect, paint);
            }
        }
    }

    private static int colorOf(Annotation.AnnotationColor color) {
        if (color == null) {
            return 0xFFFFEB3B;
        }
        switch (color) {
            case Green:
                return 0xFF4CAF50;
            case Red:
                return 0xFFF44336;
            case Blue:
                return 0xFF2196F3;
            case Yellow:
            default:
                return 0xFFFFEB3B;
        }
    }

    private void drawHandles(Canvas canvas, int start, int end) {
        // Handles are skipped when the indices fall outside the words.
        if (start < 0 || end >= words.size()) {
            return;
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFF3F51B5);
        RectF first = wordRect(words.get(start));
        RectF last = wordRect(words.get(end));
        // The start handle sits at the first word's bottom left, the end handle at the last word's
        // bottom right.
        canvas.drawCircle(first.left, first.bottom, handleRadius / 2, paint);
        canvas.drawCircle(last.right, last.bottom, handleRadius / 2, paint);
    }

    private void drawItem(Canvas canvas, AnnotationRank item) {
        float scale = getScale();
        if (item instanceof PathAnnotation) {
            PathAnnotation pathItem = (PathAnnotation) item;
            float[] points = pathItem.getPoints();
            if (points.length < 2) {
                return;
            }
            Path path = new Path();
            // Points are x,y pairs in page units.
            path.moveTo(toViewX(points[0]), toViewY(points[1]));
            for (int i = 2; i + 1 < points.length; i += 2) {
                path.lineTo(toViewX(points[i]), toViewY(points[i + 1]));
            }
            // A single point gets a 0.1 px segment so the round cap draws a dot.
            if (points.length == 2) {
                path.lineTo(toViewX(points[0]) + 0.1f, toViewY(points[1]));
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            // The stroke width is in page units, at least 1, and scales with zoom.
            paint.setStrokeWidth(Math.max(1, pathItem.getStrokeWidth()) * scale);
            paint.setColor(pathItem.getStrokeColor());
            canvas.drawPath(path, paint);
        } else if (item instanceof TextAnnotation) {
            TextAnnotation text = (TextAnnotation) item;
            RectF box = toViewRect(text.getLeft(), text.getTop(), text.getRight(), text.getBottom());
            // Alpha is a transparency percentage: 0 is opaque and 100 invisible. For example, 25
            // gives opacity 191.
            int opacity = Math.round(255 * (100 - text.getAlpha()) / 100f);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(withOpacity(text.getFillColor(), opacity));
            canvas.drawRect(box, paint);
            String value = text.getText() != null ? text.getText() : "";
            // The -1 keeps trailing empty lines, so each line takes its share of the height.
            String[] lines = value.split("\n", -1);
            // Line spacing is in tenths of the text size; a spacing of 5 gives a factor of 1.5.
            float lineFactor = 1 + text.getLineSpacing() / 10f;
            // All lines fit the box. A 90 px box with 2 lines and factor 1.5 gives 30 px text.
            float textSize = box.height() / (lines.length * lineFactor);
            paint.setTextSize(textSize);
            float y = box.top;
            for (String line : lines) {
                float lineWidth = paint.measureText(line);
                if (Color.alpha(text.getTextBackground()) != 0) {
                    paint.setColor(withOpacity(text.getTextBackground(), opacity));
                    canvas.drawRect(box.left, y, box.left + lineWidth, y + textSize * lineFactor, paint);
                }
                paint.setColor(withOpacity(text.getTextColor(), opacity));
                canvas.drawText(line, box.left, y + textSize, paint);
                y += textSize * lineFactor;
            }
        }
    }

    private static int withOpacity(int color, int opacity) {
        // This scales the colour's own alpha. Alpha 255 with opacity 128 gives 128.
        return (color & 0x00FFFFFF) | (Math.round(Color.alpha(color) * opacity / 255f) << 24);
    }

    // ---------- Hit tests

    /** The words [start, end] of the place that lie on this page, or null. */
    private int[] rangeOnPage(AnnotationPlace place) {
        // Null when the place does not touch this page, or when the page has no words.
        if (place == null || words.isEmpty() || place.getStartPage() > pageIndex || place.getEndPage() < pageIndex) {
            return null;
        }
        // A place that starts on an earlier page begins at the first word. One that ends on a
        // later page runs to the last word.
        int start = place.getStartPage() < pageIndex ? 0 : place.getStartWord();
        int end = place.getEndPage() > pageIndex ? words.size() - 1 : place.getEndWord();
        start = Math.max(0, start);
        end = Math.min(words.size() - 1, end);
        // A range that is empty after clamping gives null.
        return start <= end ? new int[]{start, end} : null;
    }

    private int wordAt(float x, float y) {
        float px = toPageX(x);
        float py = toPageY(y);
        for (int i = 0; i < words.size(); i++) {
            Word word = words.get(i);
            // The first word in list order whose box holds the point wins.
            if (px >= word.getLeft() && px <= word.getRight() && py >= word.getTop() && py <= word.getBottom()) {
                return i;
            }
        }
        return -1;
    }

    /** The word under the point or, beside the words, the nearest one. */
    private int nearestWord(float x, float y) {
        int index = wordAt(x, y);
        if (index >= 0 || words.isEmpty()) {
            return index;
        }
        float px = toPageX(x);
        float py = toPageY(y);
        float best = Float.MAX_VALUE;
        for (int i = 0; i < words.size(); i++) {
            Word word = words.get(i);
            float dx = Math.max(0, Math.max(word.getLeft() - px, px - word.getRight()));
            float dy = Math.max(0, Math.max(word.getTop() - py, py - word.getBottom()));
            // Vertical distance counts double, so the nearest word prefers the same line.
            float distance = dx * dx + dy * dy * 4;
            if (distance < best) {
                best = distance;
                index = i;
            }
        }
        return index;
    }

    private LinkInfo linkAt(float x, float y) {
        float px = toPageX(x);
        float py = toPageY(y);
        for (LinkInfo link : links) {
            if (px >= link.getLeft() && px <= link.getRight() && py >= link.getTop() && py <= link.getBottom()) {
                return link;
            }
        }
        return null;
    }

    private AnnotationEntry annotationAt(int wordIndex) {
        if (controller == null || wordIndex < 0) {
            return null;
        }
        for (AnnotationEntry entry : controller.getAnnotations()) {
            Annotation annotation = entry.getAnnotation();
            if (annotation == null || annotation.getType() == Annotation.AnnotationType.AnnotTypeBookmark) {
                continue;
            }
            int[] range = rangeOnPage(entry.getPlace());
            // With overlapping annotations, the first in the controller's order wins.
            if (range != null && wordIndex >= range[0] && wordIndex <= range[1]) {
                return entry;
            }
        }
        return null;
    }

    private AnnotationEntry findSelectedAnnotation() {
        if (controller == null) {
            return null;
        }
        for (AnnotationEntry entry : controller.getAnnotations()) {
            if (entry.isSelected()) {
                return entry;
            }
        }
        return null;
    }

    /** 1 or 2 when the point is on the start or end handle of the shown selection, else 0. */
    private int handleAt(float x, float y) {
        int start;
        int end;
        if (state == State.SELECT_TEXT && selectionStart >= 0) {
            start = Math.min(selectionStart, selectionEnd);
            end = Math.max(selectionStart, selectionEnd);
        } else if (state == State.SELECT_ANNOTATION && currentAnnotation != null && currentAnnotation.isSelected()
                && currentAnnotation.isEditable()) {
            int[] range = rangeOnPage(currentAnnotation.getPlace());
            if (range == null) {
                return 0;
            }
            start = range[0];
            end = range[1];
        } else {
            return 0;
        }
        if (start < 0 || end >= words.size()) {
            return 0;
        }
        RectF first = wordRect(words.get(start));
        RectF last = wordRect(words.get(end));
        // The start handle is tested first, so it wins where both hit areas overlap.
        if (Math.hypot(x - first.left, y - first.bottom) <= handleRadius * 2) {
            return 1;
        }
        if (Math.hypot(x - last.right, y - last.bottom) <= handleRadius * 2) {
            return 2;
        }
        return 0;
    }

    // ---------- Touch

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || page == null) {
            return false;
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // Handles are tested only on the down event. A drag then lasts until up or cancel.
            dragging = handleAt(event.getX(), event.getY());
            if (dragging != 0) {
                startHandleDrag();
            }
        }
        if (dragging != 0) {
            if (action == MotionEvent.ACTION_MOVE) {
                dragTo(event.getX(), event.getY());
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                endDrag();
            }
            // While dragging, events do not reach the detectors, so there is no tap, pan or zoom.
            return true;
        }
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        if (isZoomed()) {
            // While zoomed, the parent does not intercept, so pans stay with the page.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return true;
    }

    private void startHandleDrag() {
        getParent().requestDisallowInterceptTouchEvent(true);
        if (state == State.SELECT_ANNOTATION && currentAnnotation != null) {
            AnnotationPlace place = currentAnnotation.getPlace();
            // This is a field-by-field copy, so later changes to the place leave the snapshot as
            // it was.
            placeBeforeDrag = new AnnotationPlace();
            placeBeforeDrag.setVersionId(place.getVersionId());
            placeBeforeDrag.setStartPage(place.getStartPage());
            placeBeforeDrag.setStartWord(place.getStartWord());
            placeBeforeDrag.setEndPage(place.getEndPage());
            placeBeforeDrag.setEndWord(place.getEndWord());
            placeBeforeDrag.setAnnotatedText(place.getAnnotatedText());
        } else {
            // A text selection: the dragged handle becomes the moving end.
            int start = Math.min(selectionStart, selectionEnd);
            int end = Math.max(selectionStart, selectionEnd);
            // For example, a selection 10..4 is ordered as 4..10. Dragging the start handle makes
            // 10 the anchor, and 4 moves.
            selectionStart = dragging == 1 ? end : start;
            selectionEnd = dragging == 1 ? start : end;
        }
    }

    private void dragTo(float x, float y) {
        int index = nearestWord(x, y);
        if (index < 0) {
            return;
        }
        // A long-press drag, or a text selection, moves only the moving end.
        if (dragging == 3 || state == State.SELECT_TEXT) {
            if (index != selectionEnd) {
                selectionEnd = index;
                invalidate();
                notifyWordsSelected();
            }
        } else if (currentAnnotation != null) {
            AnnotationPlace place = currentAnnotation.getPlace();
            int[] range = rangeOnPage(place);
            if (range == null) {
                return;
            }
            // Only an end that lies on this page moves, and never past the other end.
            if (dragging == 1 && place.getStartPage() == pageIndex && index <= range[1]) {
                place.setStartWord(index);
            } else if (dragging == 2 && place.getEndPage() == pageIndex && index >= range[0]) {
                place.setEndWord(index);
            }
            invalidate();
        }
    }

    private void endDrag() {
        boolean resized = dragging != 3 && state == State.SELECT_ANNOTATION && currentAnnotation != null;
        dragging = 0;
        if (resized && placeBeforeDrag != null) {
            AnnotationPlace place = currentAnnotation.getPlace();
            // A resize is reported only when a word index changed; the old place is kept on the
            // entry.
            if (place.getStartWord() != placeBeforeDrag.getStartWord()
                    || place.getEndWord() != placeBeforeDrag.getEndWord()) {
                currentAnnotation.setPreviousPlace(placeBeforeDrag);
                if (annotationListener != null) {
                    annotationListener.onAnnotationResized(currentAnnotation);
                }
            }
        }
        placeBeforeDrag = null;
    }

    private void notifyWordsSelected() {
        if (textListener == null) {
            return;
        }
        int start = Math.min(selectionStart, selectionEnd);
        int end = Math.max(selectionStart, selectionEnd);
        // This is a copy of the inclusive range, so the listener's list does not follow later
        // selection changes.
        textListener.onWordsSelected(new ArrayList<>(words.subList(start, end + 1)));
    }

    private void onTap(float x, float y) {
        // Links come before annotations, and annotations before words.
        LinkInfo link = linkAt(x, y);
        if (link != null) {
            if (textListener != null) {
                textListener.onLinkClicked(link);
            }
            return;
        }
        int index = wordAt(x, y);
        AnnotationEntry entry = annotationAt(index);
        if (entry != null) {
            state = State.NORMAL;
            selectionStart = -1;
            selectionEnd = -1;
            currentAnnotation = entry;
            if (annotationListener != null) {
                annotationListener.onAnnotationClicked(entry);
            }
            return;
        }
        // A tap on a word while something is selected drops the selection; any other tap is a tap
        // on the page.
        boolean selecting = state != State.NORMAL;
        state = State.NORMAL;
        if (textListener != null) {
            if (index >= 0 && selecting) {
                textListener.onWordClicked(words.get(index));
            } else {
                textListener.onEmptySpaceClicked();
            }
        }
        invalidate();
    }

    private void onLongPress(float x, float y) {
        int index = wordAt(x, y);
        if (index < 0) {
            return;
        }
        AnnotationEntry entry = annotationAt(index);
        if (entry != null) {
            currentAnnotation = entry;
            if (annotationListener != null) {
                annotationListener.onAnnotationLongClicked(entry);
            }
            invalidate();
            return;
        }
        // Setting dragging to 3 makes later moves extend the selection until the finger lifts.
        getParent().requestDisallowInterceptTouchEvent(true);
        currentAnnotation = null;
        state = State.SELECT_TEXT;
        selectionStart = index;
        selectionEnd = index;
        dragging = 3;
        invalidate();
        notifyWordsSelected();
    }

    private final GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true on down lets the detector report the taps, scrolls and long presses
            // that follow.
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            onTap(e.getX(), e.getY());
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // A double tap toggles between 1× and 2×.
            setZoom(isZoomed() ? 1f : 2f);
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // An unzoomed page does not pan, so the parent may handle the scroll.
            if (!isZoomed()) {
                return false;
            }
            panX -= distanceX;
            panY -= distanceY;
            clampPan();
            invalidate();
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            PdfView.this.onLongPress(e.getX(), e.getY());
        }
    };

    private final ScaleGestureDetector.SimpleOnScaleGestureListener scaleListener =
            new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override
                public boolean onScale(ScaleGestureDetector detector) {
                    // Each pinch step multiplies the current zoom; setZoom clamps the result.
                    setZoom(zoom * detector.getScaleFactor());
                    return true;
                }
            };
}
