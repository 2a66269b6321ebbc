package unnamed;

import com.softproduct.mylbw.model.docinfo.Word;

/**
 * The measures of a word that the clustering compares.
 */
public final class WordUtils {

    private WordUtils() {
    }

    /**
     * The vertical position of the word's base line: its box bottom.
     */
    public static float getBaseline(Word word) {
        return word.getBottom();
    }

    /**
     * The word's height, rounded: words set in one font size share it.
     */
    public static int getHeight(Word word) {
        return Math.round(word.getBottom() - word.getTop());
    }

    /**
     * The word's left edge, rounded: the lines of one paragraph start at the same one.
     */
    public static int getLeftEdge(Word word) {
        return Math.round(word.getLeft());
    }
}
