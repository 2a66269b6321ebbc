package unnamed;

import com.softproduct.mylbw.model.docinfo.Word;

import java.util.ArrayList;
import java.util.List;

/**
 * One line of words: words whose base lines lie within half a line height of the first word's.
 */
public class Cluster {

    private final List<Word> words = new ArrayList<>();

    /**
     * Takes the word if the line is empty or the word lies on it; false means it was refused.
     */
    public boolean add(Word word) {
        // The tolerance is half the current line height, so it grows as taller words join. For
        // example, a height of 20 accepts a baseline up to 10 away from the first word's.
        if (!words.isEmpty() && Math.abs(WordUtils.getBaseline(word) - getBaseline()) > getLineHeight() / 2f)
            return false;
        words.add(word);
        return true;
    }

    /**
     * The base line of the line's first word; 0 when empty.
     */
    public float getBaseline() {
        return words.isEmpty() ? 0f : WordUtils.getBaseline(words.get(0));
    }

    /**
     * The line height: the tallest word's rounded height.
     */
    public int getLineHeight() {
        // 0 when the line is empty.
        int level = 0;
        for (Word word : words)
            level = Math.max(level, WordUtils.getHeight(word));
        return level;
    }

    /**
     * The left edge where the line starts: that of its first word.
     */
    public int getLeftEdge() {
        return words.isEmpty() ? 0 : WordUtils.getLeftEdge(words.get(0));
    }

    public List<Word> getWords() {
        return words;
    }
}
