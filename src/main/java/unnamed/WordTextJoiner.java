package unnamed;

import com.softproduct.mylbw.model.docinfo.Word;

import java.util.List;

public final class WordTextJoiner {

    private WordTextJoiner() {
    }

    /**
     * The words' texts in list order, separated by single spaces.
     */
    public static String join(List<Word> words) {
        StringBuilder text = new StringBuilder();
        for (Word word : words) {
            if (text.length() > 0)
                text.append(' ');
            text.append(word.getText());
        }
        return text.toString();
    }
}
