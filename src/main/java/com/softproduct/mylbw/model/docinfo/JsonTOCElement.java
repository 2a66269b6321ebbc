package com.softproduct.mylbw.model.docinfo;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An entry of a table of contents; {@link #getPageDst()} is 1-based.
 */
public class JsonTOCElement {
    private String title;
    /**
     * 1-based, so 1 is the first page, while AnnotationPlace counts pages from 0.
     */
    private int pageDst;
    private JsonTOCElement[] children;

    public JsonTOCElement() {
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getPageDst() {
        return pageDst;
    }

    public void setPageDst(int pageDst) {
        this.pageDst = pageDst;
    }

    public JsonTOCElement[] getChildren() {
        return children;
    }

    public void setChildren(JsonTOCElement[] children) {
        this.children = children;
    }

    /** Reads a tocElements array (entries with "title", "pageDst" and "children"); null gives an empty array. */
    public static JsonTOCElement[] fromJson(JSONArray array) {
        // A null array gives length 0, so the loop does not run and the result is empty.
        JsonTOCElement[] elements = new JsonTOCElement[array == null ? 0 : array.length()];
        for (int i = 0; i < elements.length; i++) {
            JSONObject json = array.optJSONObject(i);
            JsonTOCElement element = new JsonTOCElement();
            element.setTitle(json.isNull("title") ? null : json.optString("title"));
            // A missing "pageDst" gives 0, which lies outside the 1-based range.
            element.setPageDst(json.optInt("pageDst"));
            // Recurses once per nesting level; a leaf gets an empty children array, never null.
            element.setChildren(fromJson(json.optJSONArray("children")));
            elements[i] = element;
        }
        return elements;
    }
}
