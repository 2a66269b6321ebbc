package com.softproduct.mylbw.model;

import com.softproduct.mylbw.model.docinfo.JsonTOCElement;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Information of a version from the server: its table of contents.
 */
public class VersionInfo {
    private JsonTOCElement[] tocElements;

    public VersionInfo() {
    }

    public JsonTOCElement[] getTocElements() {
        return tocElements;
    }

    public void setTocElements(JsonTOCElement[] tocElements) {
        this.tocElements = tocElements;
    }

    /** Fills the fields from a VersionInfoJson object. */
    public static VersionInfo fromJson(JSONObject json) {
        VersionInfo info = new VersionInfo();
        // A missing or null "tocElements" gives an empty array, never null.
        info.setTocElements(JsonTOCElement.fromJson(json.optJSONArray("tocElements")));
        return info;
    }
}
