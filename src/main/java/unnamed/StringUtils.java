package unnamed;

import java.util.Locale;

public final class StringUtils {

    private StringUtils() {
    }

    /**
     * True when every word of the pattern occurs in the text, ignoring case.
     */
    public static boolean matches(CharSequence text, CharSequence pattern) {
        // A null pattern matches anything. A null text counts as empty, so it matches only a
        // pattern without words.
        if (pattern == null) {
            return true;
        }
        String haystack = text == null ? "" : text.toString().toLowerCase(Locale.ROOT);
        // Words are matched as substrings in any order. "foo bar" matches "Bar of Foo", and "ann"
        // matches "Hannover". Empty words from a blank pattern are skipped.
        for (String word : pattern.toString().toLowerCase(Locale.ROOT).trim().split("\\s+")) {
            if (!word.isEmpty() && !haystack.contains(word)) {
                return false;
            }
        }
        return true;
    }

    public static boolean equals(CharSequence a, CharSequence b) {
        if (a == null || b == null) {
            // Two nulls are equal; one null is never equal to text.
            return a == b;
        }
        return a.toString().contentEquals(b);
    }

    /**
     * false for null text or when no chars are given.
     */
    public static boolean containsAny(CharSequence text, char... chars) {
        if (text == null) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            for (char c : chars) {
                if (text.charAt(i) == c) {
                    return true;
                }
            }
        }
        return false;
    }

    public static int countOccurrences(String text, String part) {
        if (text == null || part == null || part.isEmpty()) {
            return 0;
        }
        int count = 0;
        // This counts without overlap, because each search starts after the previous hit. "aa"
        // occurs twice in "aaaa", not three times.
        for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + part.length())) {
            count++;
        }
        return count;
    }
}
