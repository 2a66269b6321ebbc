package com.softproduct.mylbw.model.docinfo;

import java.util.Objects;

/**
 * One word of a page's text layer, with its box in page coordinates.
 * Equal words (same text and box) count as one, as in the page's word list.
 */
public class Word {
    private String text;
    private float left;
    private float top;
    private float right;
    private float bottom;

    public Word() {
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public float getLeft() {
        return left;
    }

    public void setLeft(float left) {
        this.left = left;
    }

    public float getTop() {
        return top;
    }

    public void setTop(float top) {
        this.top = top;
    }

    public float getRight() {
        return right;
    }

    public void setRight(float right) {
        this.right = right;
    }

    public float getBottom() {
        return bottom;
    }

    public void setBottom(float bottom) {
        this.bottom = bottom;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Word)) {
            return false;
        }
        Word word = (Word) o;
        // Coordinates are compared with ==, so two words are equal only when every edge matches
        // exactly; there is no tolerance for rounding.
        return left == word.left && top == word.top && right == word.right && bottom == word.bottom
                && Objects.equals(text, word.text);
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares, so equal words hash alike and a hash
        // set keeps one of them.
        return Objects.hash(text, left, top, right, bottom);
    }
}
