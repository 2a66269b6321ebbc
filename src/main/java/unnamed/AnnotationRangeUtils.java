package unnamed;

import com.softproduct.mylbw.model.AnnotationPlace;
import com.softproduct.mylbw.model.PageData;
import com.softproduct.mylbw.model.docinfo.Word;

import java.util.List;

/**
 * Word ranges of annotations: a range runs from (start page, start word) to (end page, end word),
 * both ends included.
 */
public final class AnnotationRangeUtils {

    private AnnotationRangeUtils() {
    }

    /** True when the two ranges share at least one word. */
    public static boolean overlaps(AnnotationPlace a, AnnotationPlace b) {
        return compare(a.getStartPage(), a.getStartWord(), b.getEndPage(), b.getEndWord()) <= 0
                && compare(b.getStartPage(), b.getStartWord(), a.getEndPage(), a.getEndWord()) <= 0;
    }

    /** The text of the place's words on the given page (the place lies on that page). */
    public static String getText(AnnotationPlace place, PageData page) {
        List<Word> words = page.getWords();
        int start = Math.max(0, place.getStartWord());
        int end = Math.min(words.size() - 1, place.getEndWord());
        if (start > end) {
            return "";
        }
        return WordTextJoiner.join(words.subList(start, end + 1));
    }

    private static int compare(int page1, int word1, int page2, int word2) {
        return page1 != page2 ? Integer.compare(page1, page2) : Integer.compare(word1, word2);
    }
}
