/*
 * Stand-in for the page API of the PDF rendering SDK (com.radaee.pdf; a renderer, not rebuilt here).
 * It opens a page file (any bytes), reports the page size and draws a plain page: white with a thin
 * border. Words, links and contents come from the page data the server sends, not from here.
 */
package com.radaee.pdf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class Page {

    /** A4 in points: the size of a page whose page data gives none. */
    public static final float A4_WIDTH = 595f;
    public static final float A4_HEIGHT = 842f;

    private final float width;
    private final float height;

    private Page(float width, float height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Opens a page file. width and height come from the page data; when it gives none (0 or less),
     * the page is A4.
     */
    public static Page open(File file, float width, float height) throws IOException {
        // This only checks that the file can be opened; a missing file throws, but its bytes are
        // never parsed, so any content gives a page.
        new FileInputStream(file).close();
        return width > 0 && height > 0 ? new Page(width, height) : new Page(A4_WIDTH, A4_HEIGHT);
    }

    /** Opens a page file as an A4 page. */
    public static Page open(File file) throws IOException {
        return open(file, 0, 0);
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    /** Draws the page into the canvas from its origin, filling width x height pixels. */
    public void draw(Canvas canvas, int width, int height) {
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        canvas.drawRect(0, 0, width, height, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
        paint.setColor(Color.GRAY);
        canvas.drawRect(0.5f, 0.5f, width - 0.5f, height - 0.5f, paint);
    }

    /** The page drawn into a new bitmap of width x height pixels. */
    public Bitmap render(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        draw(new Canvas(bitmap), width, height);
        return bitmap;
    }
}
