package com.softproduct.mylbw.model;

import org.json.JSONObject;

/**
 * An OpenID sign-in provider offered by the server; its icon file, once downloaded, is {@link #getIconPath()}.
 */
public class ReaderProvider {
    private String providerId;
    private String name;
    /**
     * fromJson leaves this null, so a freshly read provider reports isIconDownloaded() false.
     */
    private String iconPath;

    public ReaderProvider() {
    }

    public String getProviderId() {
        return providerId;
    }

    public void setProviderId(String providerId) {
        this.providerId = providerId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIconPath() {
        return iconPath;
    }

    public void setIconPath(String iconPath) {
        this.iconPath = iconPath;
    }

    /** True once the icon file is set (downloaded). */
    public boolean isIconDownloaded() {
        // Only null counts as not downloaded; an empty path counts as downloaded.
        return iconPath != null;
    }

    /** Fills providerId and name from a provider object of the server; the icon file is set later. */
    public static ReaderProvider fromJson(JSONObject json) {
        ReaderProvider provider = new ReaderProvider();
        // A missing key or JSON null gives null, not "" or "null".
        provider.setProviderId(json.isNull("providerId") ? null : json.optString("providerId"));
        provider.setName(json.isNull("name") ? null : json.optString("name"));
        return provider;
    }
}
