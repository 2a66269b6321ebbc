package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A text box drawn on a page: its text and box (page coordinates), colors, transparency and line spacing.
 */
public class TextAnnotation extends AnnotationRank {

    private String text;
    private float left;
    private float top;
    private float right;
    private float bottom;
    private int textColor;
    private int textBackground;
    private int fillColor;
    private int alpha;
    private int lineSpacing;

    @Override
    public Type getType() {
        return Type.TEXT;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setBox(float left, float top, float right, float bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public float getLeft() {
        return left;
    }

    public float getTop() {
        return top;
    }

    public float getRight() {
        return right;
    }

    public float getBottom() {
        return bottom;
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

    public int getAlpha() {
        return alpha;
    }

    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    public int getLineSpacing() {
        return lineSpacing;
    }

    public void setLineSpacing(int lineSpacing) {
        this.lineSpacing = lineSpacing;
    }

    @Override
    void writeData(JSONObject data) throws JSONException {
        data.put("text", text);
        data.put("left", (double) left);
        data.put("top", (double) top);
        data.put("right", (double) right);
        data.put("bottom", (double) bottom);
        data.put("textColor", textColor);
        data.put("textBackground", textBackground);
        data.put("fillColor", fillColor);
        data.put("alpha", alpha);
        data.put("lineSpacing", lineSpacing);
    }

    @Override
    void readData(JSONObject data) {
        text = data.isNull("text") ? null : data.optString("text");
        left = (float) data.optDouble("left");
        top = (float) data.optDouble("top");
        right = (float) data.optDouble("right");
        bottom = (float) data.optDouble("bottom");
        textColor = data.optInt("textColor");
        textBackground = data.optInt("textBackground");
        fillColor = data.optInt("fillColor");
        alpha = data.optInt("alpha");
        lineSpacing = data.optInt("lineSpacing");
    }
}
