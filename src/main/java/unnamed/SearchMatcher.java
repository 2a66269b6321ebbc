package unnamed;

import com.softproduct.mylbw.model.SearchQuery;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Finds a query in the words of a page. SUBSTRING: the text (any case) in the page's words joined by
 * single spaces. EXPRESSION: words (any case, wildcards * and ?, fuzzy term~ or term~N edits, boost ^N
 * ignored), "phrases", ( ), ! to exclude, + to require, && and || (words side by side: all of them).
 * A hit is a range of word indices {first, last}.
 */
final class SearchMatcher {

    private final SearchQuery.SearchType type;
    private final String substring;
    private final Node expression;

    SearchMatcher(SearchQuery.SearchType type, String query) {
        this.type = type;
        if (type == SearchQuery.SearchType.EXPRESSION) {
            this.substring = null;
            this.expression = new Parser(query).parse();
        } else {
            // Query spaces are collapsed to one, matching how the page's words are joined. For
            // example, "the   cat" finds "The" followed by "cat".
            this.substring = query.trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
            this.expression = null;
        }
    }

    /** The hits on a page, in page order; empty when the page doesn't match. */
    List<int[]> find(List<String> words) {
        List<int[]> hits = new ArrayList<>();
        if (type == SearchQuery.SearchType.EXPRESSION) {
            List<String> normalized = new ArrayList<>(words.size());
            for (String word : words) {
                normalized.add(normalize(word));
            }
            // A null expression (a query with no word) never matches.
            if (expression == null || !expression.eval(normalized, hits)) {
                return new ArrayList<>();
            }
        } else {
            findSubstring(words, hits);
        }
        // Branches of an expression may report the same range. Sorting brings equal ranges
        // together, so comparing each hit with the previous one drops every duplicate.
        hits.sort(Comparator.<int[]>comparingInt(h -> h[0]).thenComparingInt(h -> h[1]));
        List<int[]> distinct = new ArrayList<>();
        for (int[] hit : hits) {
            int[] last = distinct.isEmpty() ? null : distinct.get(distinct.size() - 1);
            if (last == null || last[0] != hit[0] || last[1] != hit[1]) {
                distinct.add(hit);
            }
        }
        return distinct;
    }

    private void findSubstring(List<String> words, List<int[]> hits) {
        // An empty query would match at every offset; it gives no hits instead.
        if (substring.isEmpty()) {
            return;
        }
        StringBuilder text = new StringBuilder();
        int[] starts = new int[words.size()];
        for (int i = 0; i < words.size(); i++) {
            if (i > 0) {
                text.append(' ');
            }
            starts[i] = text.length();
            text.append(words.get(i).toLowerCase(Locale.ROOT));
        }
        String page = text.toString();
        // The search resumes at at + 1, so overlapping hits count: "aa" in "aaa" gives two.
        for (int at = page.indexOf(substring); at >= 0; at = page.indexOf(substring, at + 1)) {
            int end = at + substring.length() - 1;
            // For example, words [the, cat] have starts [0, 4]; "e c" at 2..4 gives {0, 1}.
            hits.add(new int[]{wordAt(starts, at), wordAt(starts, end)});
        }
    }

    private static int wordAt(int[] starts, int offset) {
        int word = 0;
        // An offset on the space between two words belongs to the word before it.
        while (word + 1 < starts.length && starts[word + 1] <= offset) {
            word++;
        }
        return word;
    }

    /** A word as the expression compares it: lower case, without punctuation around it. */
    static String normalize(String word) {
        int start = 0;
        int end = word.length();
        // Only leading and trailing characters are stripped, e.g. "(Word)," gives "word". A word
        // of punctuation alone gives "", which no term equals.
        while (start < end && !Character.isLetterOrDigit(word.charAt(start))) {
            start++;
        }
        while (end > start && !Character.isLetterOrDigit(word.charAt(end - 1))) {
            end--;
        }
        return word.substring(start, end).toLowerCase(Locale.ROOT);
    }

    // ---- expression ----

    private interface Node {
        /** True when the page matches; adds the node's hits then. */
        boolean eval(List<String> words, List<int[]> hits);
    }

    /** One word: exact, with wildcards, or fuzzy. */
    private static final class Term {
        private final String text;
        private final Pattern pattern;
        private final int maxEdits;

        Term(String text, int maxEdits) {
            this.text = text;
            this.maxEdits = maxEdits;
            // Wildcards take precedence, so a term with both * and ~N ignores the edits.
            if (text.indexOf('*') >= 0 || text.indexOf('?') >= 0) {
                StringBuilder regex = new StringBuilder();
                for (char c : text.toCharArray()) {
                    if (c == '*') {
                        regex.append(".*");
                    } else if (c == '?') {
                        regex.append('.');
                    } else {
                        // Every other character is quoted, so dots and brackets in a word match
                        // only themselves.
                        regex.append(Pattern.quote(String.valueOf(c)));
                    }
                }
                pattern = Pattern.compile(regex.toString());
            } else {
                pattern = null;
            }
        }

        boolean matches(String word) {
            if (pattern != null) {
                // matches() needs the whole word: "re*" matches "read" but not "bread".
                return pattern.matcher(word).matches();
            }
            if (maxEdits > 0) {
                return distance(text, word) <= maxEdits;
            }
            return text.equals(word);
        }

        private static int distance(String a, String b) {
            // Edit distance with two rows. For example, kitten to sitting is 3.
            int[] previous = new int[b.length() + 1];
            int[] current = new int[b.length() + 1];
            for (int j = 0; j <= b.length(); j++) {
                previous[j] = j;
            }
            for (int i = 1; i <= a.length(); i++) {
                current[0] = i;
                for (int j = 1; j <= b.length(); j++) {
                    int cost = a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1;
                    current[j] = Math.min(Math.min(current[j - 1] + 1, previous[j] + 1), previous[j - 1] + cost);
                }
                int[] swap = previous;
                previous = current;
                current = swap;
            }
            return previous[b.length()];
        }
    }

    /** Words one after the other (one word = a single term). */
    private static final class Sequence implements Node {
        private final List<Term> terms;

        Sequence(List<Term> terms) {
            this.terms = terms;
        }

        @Override
        public boolean eval(List<String> words, List<int[]> hits) {
            boolean found = false;
            // Every window is tried, so overlapping occurrences each give a hit covering i to i +
            // n - 1.
            for (int i = 0; i + terms.size() <= words.size(); i++) {
                boolean all = true;
                for (int t = 0; t < terms.size() && all; t++) {
                    all = terms.get(t).matches(words.get(i + t));
                }
                if (all) {
                    hits.add(new int[]{i, i + terms.size() - 1});
                    found = true;
                }
            }
            return found;
        }
    }

    private static final class Not implements Node {
        private final Node child;

        Not(Node child) {
            this.child = child;
        }

        @Override
        public boolean eval(List<String> words, List<int[]> hits) {
            // The child's hits are thrown away. A query made only of excluded words can match yet
            // give no hits, and find then returns an empty list.
            return !child.eval(words, new ArrayList<>());
        }
    }

    private static final class Group implements Node {
        private final List<Node> children;
        private final boolean all;

        Group(List<Node> children, boolean all) {
            this.children = children;
            this.all = all;
        }

        @Override
        public boolean eval(List<String> words, List<int[]> hits) {
            List<int[]> found = new ArrayList<>();
            boolean any = false;
            boolean every = true;
            for (Node child : children) {
                List<int[]> childHits = new ArrayList<>();
                if (child.eval(words, childHits)) {
                    any = true;
                    found.addAll(childHits);
                } else {
                    every = false;
                }
            }
            // An AND group needs every child; an OR group needs one. Hits of all matching children
            // are kept.
            boolean result = all ? every : any;
            if (result) {
                hits.addAll(found);
            }
            return result;
        }
    }

    private static final class Parser {
        private final List<String> tokens = new ArrayList<>();
        private int position;

        Parser(String query) {
            int i = 0;
            while (i < query.length()) {
                char c = query.charAt(i);
                if (Character.isWhitespace(c)) {
                    i++;
                } else if (c == '(' || c == ')' || c == '!' || c == '+') {
                    tokens.add(String.valueOf(c));
                    i++;
                } else if (query.startsWith("&&", i) || query.startsWith("||", i)) {
                    tokens.add(query.substring(i, i + 2));
                    i += 2;
                } else if (c == '"') {
                    int end = query.indexOf('"', i + 1);
                    end = end < 0 ? query.length() : end;
                    // The token keeps its opening quote as the marker that parseUnary looks for.
                    // An unclosed phrase runs to the end of the query.
                    tokens.add(query.substring(i, end));
                    i = end + 1;
                    // a proximity or boost after the phrase is not used
                    while (i < query.length() && (query.charAt(i) == '~' || query.charAt(i) == '^'
                            || Character.isDigit(query.charAt(i)) || query.charAt(i) == '.')) {
                        i++;
                    }
                } else {
                    int end = i;
                    // Inside a word, ! and + are ordinary characters: "a+b" is a single token,
                    // which normalizeTerm trims.
                    while (end < query.length() && !Character.isWhitespace(query.charAt(end))
                            && "()\"".indexOf(query.charAt(end)) < 0
                            && !query.startsWith("&&", end) && !query.startsWith("||", end)) {
                        end++;
                    }
                    tokens.add(query.substring(i, end));
                    i = end;
                }
            }
        }

        /** The whole expression, or null when it holds no word. */
        Node parse() {
            List<Node> parts = new ArrayList<>();
            add(parts, parseOr());
            // The parts left over after stray ")" tokens are all required, as if joined by &&.
            while (position < tokens.size()) {
                // a ")" without its "("
                position++;
                add(parts, parseOr());
            }
            return combine(parts, true);
        }

        /**
         * || binds looser than words side by side: "a b || c" means (a b) || c.
         */
        private Node parseOr() {
            List<Node> alternatives = new ArrayList<>();
            add(alternatives, parseAnd());
            while (position < tokens.size() && tokens.get(position).equals("||")) {
                position++;
                add(alternatives, parseAnd());
            }
            return combine(alternatives, false);
        }

        private Node parseAnd() {
            List<Node> parts = new ArrayList<>();
            while (position < tokens.size()) {
                String token = tokens.get(position);
                if (token.equals(")") || token.equals("||")) {
                    break;
                }
                if (token.equals("&&")) {
                    // && only separates; adjacent parts are required anyway.
                    position++;
                } else {
                    add(parts, parseUnary());
                }
            }
            return combine(parts, true);
        }

        private static void add(List<Node> nodes, Node node) {
            if (node != null) {
                nodes.add(node);
            }
        }

        private static Node combine(List<Node> nodes, boolean all) {
            return nodes.isEmpty() ? null : nodes.size() == 1 ? nodes.get(0) : new Group(nodes, all);
        }

        private Node parseUnary() {
            String token = tokens.get(position++);
            if (token.equals("!")) {
                // A trailing ! or + adds nothing.
                if (position >= tokens.size()) {
                    return null;
                }
                Node child = parseUnary();
                return child == null ? null : new Not(child);
            }
            if (token.equals("+")) {
                return position < tokens.size() ? parseUnary() : null;
            }
            if (token.equals("(")) {
                Node inner = parseOr();
                // A missing ")" is accepted; the group then runs to the end.
                if (position < tokens.size() && tokens.get(position).equals(")")) {
                    position++;
                }
                return inner;
            }
            if (token.startsWith("\"")) {
                List<Term> terms = new ArrayList<>();
                for (String word : token.substring(1).trim().split("\\s+")) {
                    String text = normalizeTerm(word);
                    if (!text.isEmpty()) {
                        // Phrase words get no edits, but wildcards in them still apply.
                        terms.add(new Term(text, 0));
                    }
                }
                return terms.isEmpty() ? null : new Sequence(terms);
            }
            return term(token);
        }

        /** A word with its ~N and ^N suffixes. */
        private static Node term(String token) {
            int maxEdits = 0;
            String text = token;
            boolean changed = true;
            // Suffixes are stripped in any order. For example, "roam~2^3" gives roam with 2 edits;
            // "roam~" and "roam~0.8" give 1 edit.
            while (changed) {
                changed = false;
                int boost = text.lastIndexOf('^');
                if (boost >= 0 && text.substring(boost + 1).matches("[\\d.]*")) {
                    text = text.substring(0, boost);
                    changed = true;
                }
                int fuzzy = text.lastIndexOf('~');
                if (fuzzy >= 0 && text.substring(fuzzy + 1).matches("[\\d.]*")) {
                    String edits = text.substring(fuzzy + 1);
                    maxEdits = edits.matches("\\d+") ? Integer.parseInt(edits) : 1;
                    text = text.substring(0, fuzzy);
                    changed = true;
                }
            }
            text = normalizeTerm(text);
            if (text.isEmpty()) {
                return null;
            }
            List<Term> terms = new ArrayList<>();
            terms.add(new Term(text, maxEdits));
            // It is wrapped in a one-term Sequence so that a word reports its hits as ranges like
            // a phrase.
            return new Sequence(terms);
        }

        /** Like a page word, but keeps the wildcards. */
        private static String normalizeTerm(String word) {
            int start = 0;
            int end = word.length();
            while (start < end && !isTermChar(word.charAt(start))) {
                start++;
            }
            while (end > start && !isTermChar(word.charAt(end - 1))) {
                end--;
            }
            return word.substring(start, end).toLowerCase(Locale.ROOT);
        }

        private static boolean isTermChar(char c) {
            return Character.isLetterOrDigit(c) || c == '*' || c == '?';
        }
    }
}
