package unnamed;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A freehand path drawn on a page: its points (x, y pairs in page coordinates), stroke color and width.
 */
public class PathAnnotation extends AnnotationRank {

    private float[] points = new float[0];
    private int strokeColor;
    private int strokeWidth;
    private int fontSize;

    @Override
    public Type getType() {
        return Type.PATH;
    }

    public float[] getPoints() {
        return points;
    }

    public void setPoints(float[] points) {
        this.points = points;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public void setStrokeColor(int strokeColor) {
        this.strokeColor = strokeColor;
    }

    public int getStrokeWidth() {
        return strokeWidth;
    }

    public void setStrokeWidth(int strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    public int getFontSize() {
        return fontSize;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    @Override
    void writeData(JSONObject data) throws JSONException {
        JSONArray array = new JSONArray();
        for (float point : points) {
            array.put((double) point);
        }
        data.put("points", array);
        data.put("strokeColor", strokeColor);
        data.put("strokeWidth", strokeWidth);
        data.put("fontSize", fontSize);
    }

    @Override
    void readData(JSONObject data) {
        JSONArray array = data.optJSONArray("points");
        points = new float[array == null ? 0 : array.length()];
        for (int i = 0; i < points.length; i++) {
            points[i] = (float) array.optDouble(i);
        }
        strokeColor = data.optInt("strokeColor");
        strokeWidth = data.optInt("strokeWidth");
        fontSize = data.optInt("fontSize");
    }
}
