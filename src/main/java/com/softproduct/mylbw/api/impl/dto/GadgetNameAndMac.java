package com.softproduct.mylbw.api.impl.dto;

import org.json.JSONObject;

/**
 * A device bound to a PAK or reader account; {@link #getIfv()} is its installation id.
 */
public class GadgetNameAndMac {
    private String ifv;
    private String username;
    private String gadgetos;
    private String gadgettype;
    private String typePlatformName;

    public GadgetNameAndMac() {
    }

    public String getIfv() {
        return ifv;
    }

    public void setIfv(String ifv) {
        this.ifv = ifv;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getGadgetos() {
        return gadgetos;
    }

    public void setGadgetos(String gadgetos) {
        this.gadgetos = gadgetos;
    }

    public String getGadgettype() {
        return gadgettype;
    }

    public void setGadgettype(String gadgettype) {
        this.gadgettype = gadgettype;
    }

    public String getTypePlatformName() {
        return typePlatformName;
    }

    public void setTypePlatformName(String typePlatformName) {
        this.typePlatformName = typePlatformName;
    }

    /** Fills the fields from a GadgetJson object. */
    public static GadgetNameAndMac fromJson(JSONObject json) {
        // Every text field goes through str, so a missing key or a JSON null leaves the field
        // null, never "" or "null". Keys other than these five are ignored.
        GadgetNameAndMac gadget = new GadgetNameAndMac();
        gadget.setIfv(str(json, "ifv"));
        gadget.setUsername(str(json, "username"));
        gadget.setGadgetos(str(json, "gadgetos"));
        gadget.setGadgettype(str(json, "gadgettype"));
        gadget.setTypePlatformName(str(json, "typePlatformName"));
        return gadget;
    }

    /** A JSON null or a missing key gives null (optString would give "null" or ""). */
    private static String str(JSONObject json, String name) {
        // isNull is true both for a key that is absent and for one holding JSON null.
        return json.isNull(name) ? null : json.optString(name);
    }
}
