package com.softproduct.mylbw.model;

/**
 * A library category: one of the server's, or one the user made ({@link #isCustom()}).
 */
public class Category {
    private long id;
    private String name;
    /**
     * False by default, also after the two-argument constructor.
     */
    private boolean custom;

    public Category() {
    }

    /**
     * Leaves custom false, so it gives a server category unless setCustom(true) follows.
     */
    public Category(long id, String name) {
        this.id = id;
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isCustom() {
        return custom;
    }

    public void setCustom(boolean custom) {
        this.custom = custom;
    }
}
