package com.softproduct.mylbw.model;

/**
 * The file types of annotation attachments, with the file name extension of each.
 */
public enum MimeType {
    /**
     * The extension has no leading dot, e.g. "jpg", not ".jpg".
     */
    JPEG("jpg"),
    PDF("pdf");

    private final String extension;

    MimeType(String extension) {
        this.extension = extension;
    }

    public String getExtension() {
        return extension;
    }
}
