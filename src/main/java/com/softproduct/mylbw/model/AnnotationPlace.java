package com.softproduct.mylbw.model;

/**
 * Where an annotation lies: word indices within the start and end pages (pages 0-based).
 */
public class AnnotationPlace {
    /**
     * The page and word indices refer to this version's pages only.
     */
    private long versionId;
    private int startPage;
    /**
     * This index is counted within startPage, not across the document; endWord is counted within
     * endPage in the same way.
     */
    private int startWord;
    private int endPage;
    private int endWord;
    /**
     * Kept as given. It is not derived from or checked against the indices, and nothing here
     * checks that the end lies after the start.
     */
    private String annotatedText;

    public AnnotationPlace() {
    }

    public long getVersionId() {
        return versionId;
    }

    public void setVersionId(long versionId) {
        this.versionId = versionId;
    }

    public int getStartPage() {
        return startPage;
    }

    public void setStartPage(int startPage) {
        this.startPage = startPage;
    }

    public int getStartWord() {
        return startWord;
    }

    public void setStartWord(int startWord) {
        this.startWord = startWord;
    }

    public int getEndPage() {
        return endPage;
    }

    public void setEndPage(int endPage) {
        this.endPage = endPage;
    }

    public int getEndWord() {
        return endWord;
    }

    public void setEndWord(int endWord) {
        this.endWord = endWord;
    }

    public String getAnnotatedText() {
        return annotatedText;
    }

    public void setAnnotatedText(String annotatedText) {
        this.annotatedText = annotatedText;
    }
}
