package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import de.welralia.lookup.App;

/**
 * The drawing tools' settings: whether drawings show on the pages, and the values a new drawing
 * starts with (colors as ARGB). Read once from the preferences file "drawing_defaults"; save
 * writes them back.
 */
public final class DefaultsProvider {

    private static final String FILE_NAME = "drawing_defaults";

    /**
     * One instance per process, created on first use under the class lock. Its values are read
     * from the file only then.
     */
    private static DefaultsProvider instance;

    private boolean drawingEnabled;
    private int strokeColor;
    private int strokeWidth;
    private int fontSize;
    private int textColor;
    private int textBackground;
    private int fillColor;
    private int textAlpha;
    private int lineSpacing;

    /**
     * Defaults for missing keys: drawing shown, black stroke 3 wide, font 24, black text on
     * transparent, white fill, 30 % transparency, line spacing 1.
     */
    private DefaultsProvider(SharedPreferences prefs) {
        drawingEnabled = prefs.getBoolean("drawing_enabled", true);
        strokeColor = prefs.getInt("stroke_color", Color.BLACK);
        strokeWidth = prefs.getInt("stroke_width", 3);
        fontSize = prefs.getInt("font_size", 24);
        textColor = prefs.getInt("text_color", Color.BLACK);
        textBackground = prefs.getInt("text_background", Color.TRANSPARENT);
        fillColor = prefs.getInt("fill_color", Color.WHITE);
        textAlpha = prefs.getInt("text_alpha", 30);
        lineSpacing = prefs.getInt("line_spacing", 1);
    }

    public static synchronized DefaultsProvider getInstance() {
        if (instance == null) {
            instance = new DefaultsProvider(prefs(App.getContext()));
        }
        return instance;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Setters change only this instance; nothing reaches the file until save. apply writes in the
     * background, while reads through this instance see new values at once.
     */
    public void save(Context context) {
        prefs(context).edit()
                .putBoolean("drawing_enabled", drawingEnabled)
                .putInt("stroke_color", strokeColor)
                .putInt("stroke_width", strokeWidth)
                .putInt("font_size", fontSize)
                .putInt("text_color", textColor)
                .putInt("text_background", textBackground)
                .putInt("fill_color", fillColor)
                .putInt("text_alpha", textAlpha)
                .putInt("line_spacing", lineSpacing)
                .apply();
    }

    /** True: the drawings show on the pages. */
    public boolean isDrawingEnabled() {
        return drawingEnabled;
    }

    public void setDrawingEnabled(boolean drawingEnabled) {
        this.drawingEnabled = drawingEnabled;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public void setStrokeColor(int strokeColor) {
        this.strokeColor = strokeColor;
    }

    /** 1..15. */
    public int getStrokeWidth() {
        return strokeWidth;
    }

    /**
     * Stores the value as given; the range above is not checked here.
     */
    public void setStrokeWidth(int strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    /** 10..100. */
    public int getFontSize() {
        return fontSize;
    }

    /**
     * Stores the value as given; the range above is not checked here.
     */
    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public int getTextBackground() {
        return textBackground;
    }

    public void setTextBackground(int textBackground) {
        this.textBackground = textBackground;
    }

    public int getFillColor() {
        return fillColor;
    }

    public void setFillColor(int fillColor) {
        this.fillColor = fillColor;
    }

    /** The transparency in percent, 8..48: of text boxes and of marker strokes. */
    public int getTextAlpha() {
        return textAlpha;
    }

    /**
     * Stores the value as given; the range above is not checked here.
     */
    public void setTextAlpha(int textAlpha) {
        this.textAlpha = textAlpha;
    }

    /** 1..15. */
    public int getLineSpacing() {
        return lineSpacing;
    }

    /**
     * Stores the value as given; the range above is not checked here.
     */
    public void setLineSpacing(int lineSpacing) {
        this.lineSpacing = lineSpacing;
    }
}
