package de.welralia.lookup.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.radaee.pdf.Page;

import java.util.ArrayList;
import java.util.List;

import unnamed.AnnotationRank;
import unnamed.PathAnnotation;
import unnamed.TextAnnotation;

/**
 * A thin bar beside a page with a mark at the height of each drawn item, so items are found on a
 * zoomed page. Hidden while the page has none.
 */
public class NavigationBar extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private List<AnnotationRank> items = new ArrayList<>();
    /**
     * This A4 height is the default until setPageHeight is called. Values of zero or less are
     * ignored, which keeps the division in onDraw defined.
     */
    private float pageHeight = Page.A4_HEIGHT;

    public NavigationBar(Context context) {
        this(context, null);
    }

    public NavigationBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0xFF3F51B5);
        // The bar stays GONE until refresh finds items.
        setVisibility(GONE);
    }

    /** The items in page order; the list is read again on each refresh. */
    public void setItems(List<AnnotationRank> items) {
        // The list is kept by reference. Changes show on the next refresh or draw.
        this.items = items != null ? items : new ArrayList<>();
    }

    public void setPageHeight(float pageHeight) {
        if (pageHeight > 0) {
            this.pageHeight = pageHeight;
        }
    }

    public void refresh() {
        setVisibility(items.isEmpty() ? GONE : VISIBLE);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A mark is half the bar's width and at least 2 px tall; a 12 px wide bar gives 6 px
        // marks.
        float markHeight = Math.max(2, getWidth() / 2f);
        for (AnnotationRank item : items) {
            float top = topOf(item);
            if (top < 0) {
                continue;
            }
            // Subtracting the mark height keeps a mark at the page bottom inside the bar. For
            // example, top 421 of 842 on a 506 px bar with 6 px marks gives y = 250.
            float y = top / pageHeight * (getHeight() - markHeight);
            canvas.drawRect(0, y, getWidth(), y + markHeight, paint);
        }
    }

    private static float topOf(AnnotationRank item) {
        if (item instanceof TextAnnotation) {
            return ((TextAnnotation) item).getTop();
        }
        if (item instanceof PathAnnotation) {
            float[] points = ((PathAnnotation) item).getPoints();
            float top = -1;
            // Odd indices hold the y values of the x,y pairs. With no points this returns -1, and
            // the item is skipped.
            for (int i = 1; i < points.length; i += 2) {
                top = top < 0 ? points[i] : Math.min(top, points[i]);
            }
            return top;
        }
        return -1;
    }
}
