package com.softproduct.mylbw.model;

import com.softproduct.mylbw.model.docinfo.LinkInfo;
import com.softproduct.mylbw.model.docinfo.Word;
import java.util.List;

/**
 * The data of one page from the server: its label, its words and its links.
 */
public class PageData {
    private String label;
    /**
     * Both lists are null on a new object and are stored as given, not copied; changing a passed
     * list changes this page.
     */
    private List<Word> words;
    private List<LinkInfo> links;

    public PageData() {
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public List<Word> getWords() {
        return words;
    }

    public void setWords(List<Word> words) {
        this.words = words;
    }

    public List<LinkInfo> getLinks() {
        return links;
    }

    public void setLinks(List<LinkInfo> links) {
        this.links = links;
    }
}
