package com.softproduct.mylbw.api.impl.dto;

/**
 * The language in which the server produces output for the user (e.g. an annotation export).
 */
public class Localization {
    private String language;

    public Localization() {
    }

    /**
     * Null on a new object; the field has no default language.
     */
    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }
}
