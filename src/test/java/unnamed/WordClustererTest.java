package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.softproduct.mylbw.model.docinfo.Word;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A paragraph takes words on its lines and on the next line close below; lines are told apart by
 * their base lines.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WordClustererTest {

    /**
     * Coordinates grow downward, so bottom is the word's base line.
     */
    private static Word word(String text, float left, float top, float right, float bottom) {
        Word word = new Word();
        word.setText(text);
        word.setLeft(left);
        word.setTop(top);
        word.setRight(right);
        word.setBottom(bottom);
        return word;
    }

    @Test
    public void wordsOnOneBaseLineMakeALineAndTheNextLineJoinsTheParagraph() {
        WordClusterer paragraph = new WordClusterer();
        assertTrue(paragraph.add(word("first", 10, 10, 40, 20)));
        assertTrue(paragraph.add(word("line", 45, 10, 70, 20)));
        // 14 below the line of height 10: within 1.8 line heights, same font size and left edge
        assertTrue(paragraph.add(word("second", 10, 24, 50, 34)));

        assertEquals("first line second", paragraph.toString());
        // firstValue and lastValue are the base lines of the first and last lines: 20 and 34.
        assertEquals(20f, paragraph.firstValue(), 0f);
        assertEquals(34f, paragraph.lastValue(), 0f);

        // a merge takes a line of height 12 unchecked; the common line height stays 10
        WordClusterer other = new WordClusterer();
        other.add(word("below", 30, 88, 60, 100));
        WordClusterer last = new WordClusterer();
        last.add(word("end", 10, 150, 30, 160));
        paragraph.mergeFrom(other);
        paragraph.mergeFrom(last);
        assertEquals("first line second below end", paragraph.toString());
        assertEquals(160f, paragraph.lastValue(), 0f);
        // Line heights are 10, 10, 12 and 10, so the most common is 10.
        assertEquals(10, paragraph.mostCommonLevel());
    }

    @Test
    public void paragraphRefusesFarLinesOtherFontSizesAndIndentedLines() {
        WordClusterer paragraph = new WordClusterer();
        paragraph.add(word("first", 10, 10, 40, 20));

        assertFalse(paragraph.add(word("far", 10, 30, 40, 40)));
        // Height 16 instead of 10 means a different font size.
        assertFalse(paragraph.add(word("large", 10, 18, 60, 34)));
        // Left edge 30 instead of 10.
        assertFalse(paragraph.add(word("indented", 30, 24, 60, 34)));
        assertEquals("first", paragraph.toString());
    }
}
