package com.softproduct.mylbw.model;

import java.util.Date;

/**
 * The content of an annotation attachment: its note (text, URL or a file's display name).
 */
public class AnnotationContent {
    private String note;
    /**
     * setNote does not update it; the caller sets it.
     */
    private Date updateTime;

    public AnnotationContent() {
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    /**
     * This class stores no ContentType, so a note's kind is known only to whoever holds it.
     */
    public enum ContentType {
        Text,
        URL,
        Image,
        Sound,
        PDF
    }
}
