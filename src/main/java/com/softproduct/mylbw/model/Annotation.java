package com.softproduct.mylbw.model;

import java.util.Date;

/**
 * An annotation's own data; its place, attachments and groups are kept by the app's AnnotationEntry.
 * A new annotation has the type {@link AnnotationType#None} (no style chosen yet) and no color.
 */
public class Annotation {
    private String uuid;
    /**
     * A new object is never without a type, but setType does accept null.
     */
    private AnnotationType type = AnnotationType.None;
    private AnnotationColor color;
    /**
     * The setters never touch it. Whoever changes the type or color must set it too.
     */
    private Date updateTime;

    public Annotation() {
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public AnnotationType getType() {
        return type;
    }

    public void setType(AnnotationType type) {
        this.type = type;
    }

    public AnnotationColor getColor() {
        return color;
    }

    public void setColor(AnnotationColor color) {
        this.color = color;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    public enum AnnotationType {
        None,
        Mark,
        Underline,
        Crossed,
        AnnotTypeBookmark
    }

    /**
     * The color field is null until chosen, so null is a state besides these four.
     */
    public enum AnnotationColor {
        Yellow,
        Green,
        Red,
        Blue
    }
}
