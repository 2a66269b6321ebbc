/*
 * Groups words, in the order they are added, into a sequence of clusters. A word must first pass
 * the checks chosen by flag bits against the last word and the last cluster: bit 1 for equal
 * height, bit 2 for a baseline within 1.8 line heights, bit 4 for the same baseline or left edge.
 * It is then offered to the last cluster, and a new cluster is started if that one refuses it. add
 * applies all three checks; mergeFrom applies none.
 */
package unnamed;

import android.util.SparseIntArray;

import com.softproduct.mylbw.model.docinfo.Word;

import de.welralia.lookup.App;
import de.welralia.lookup.R;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class WordClusterer {
    /**
     * 7 sets bits 1, 2 and 4, so add runs every check.
     */
    private int flagMask = 7;

    private List<Cluster> clusters = new ArrayList<>();

    /**
     * A word that fails the flag checks is dropped and false is returned; any word that passes is
     * stored somewhere and true is returned.
     */
    private boolean addWord(Word word, int aggFlags) {
        if (!fitsFlags(word, aggFlags))
            return false;

        Cluster c;
        if (clusters.isEmpty()) {
            c = new Cluster();
        } else if (lastCluster().add(word)) {
            return true;
        } else {
            c = new Cluster();
        }

        // The new cluster's own add result is ignored, so a passing word is always stored.
        c.add(word);
        clusters.add(c);

        return true;
    }

    private Cluster lastCluster() {
        if (clusters.isEmpty())
            return null;
        else
            return clusters.get(clusters.size() - 1);
    }

    private Word lastWord() {
        // Rebuilds the full word list on every call, so each check costs time in proportion to all
        // stored words.
        List<Word> words = getWords();
        if (words.isEmpty())
            return null;
        else
            return words.get(words.size() - 1);
    }

    /**
     * @return absolute difference; 0 is a perfect match
     */
    private float distanceTo(Cluster cluster, Word word) {
        // Compares against the cluster's baseline, not the last word's.
        float clusterValue = cluster.getBaseline();
        float wordValue = WordUtils.getBaseline(word);

        return Math.abs(wordValue - clusterValue);
    }

    private boolean fitsFlags(Word word, int aggFlags) {
        boolean pass = true;

        if (checksHeight(aggFlags))
            pass &= sameGroup(word);

        if (checksDistance(aggFlags))
            pass &= withinDistance(word);

        if (checksLeftEdge(aggFlags))
            pass &= sameEdition(word);

        return pass;
    }

    private boolean sameGroup(Word word) {
        Word last = lastWord();

        // With no previous word the check passes; otherwise the heights must be exactly equal.
        return last == null
          || WordUtils.getHeight(last) == WordUtils.getHeight(word);
    }

    private boolean sameEdition(Word word) {
        Word last = lastWord();

        if (last == null)
            return true;

        Cluster cluster = lastCluster();
        float clusterValue = cluster.getBaseline();
        float value = WordUtils.getBaseline(word);

        // A word on the cluster's exact baseline passes. Otherwise its left edge must equal the
        // cluster's left edge, as when a new line starts at the same margin.
        if (value == clusterValue)
            return true;
        else
            return WordUtils.getLeftEdge(word) == cluster.getLeftEdge();
    }

    /**
     * Checks if given word can be joined to this paragraph
     */
    private boolean withinDistance(Word word) {
        Word last = lastWord();

        if (last == null)
            return true;

        Cluster cluster = lastCluster();
        int typical = cluster.getLineHeight();
        float distance = distanceTo(cluster, word);

        // With a typical line height of 10, the threshold is 18: a baseline 15 away joins, one 20
        // away is rejected.
        return distance <= typical * 1.8f;
    }

    public void mergeFrom(WordClusterer other) {
        // Flags 0 skip every check, so all of the other clusterer's words are kept, in order, and
        // still grouped by the last-cluster rule.
        for (Word word : other.getWords())
            addWord(word, 0);
    }

    public boolean add(Word word) {
        return addWord(word, flagMask);
    }

    public float firstValue() {
        // 0 for an empty clusterer, which cannot be told apart from a real baseline of 0.
        return clusters.isEmpty() ? 0f : clusters.get(0).getBaseline();
    }

    public float lastValue() {
        return clusters.isEmpty() ? 0f : clusters.get(clusters.size()-1).getBaseline();
    }

    public int mostCommonLevel() {
        SparseIntArray counts = new SparseIntArray();
        for (Cluster c : clusters) {
            int l = c.getLineHeight();
            // SparseIntArray returns 0 for a missing key, so the first cluster of each height
            // counts as 1.
            int v = counts.get(l);
            counts.put(l, v+1);
        }
        return ClusterStats.mostFrequentKey(counts);
    }

    public List<Word> getWords() {
        // LinkedHashSet keeps cluster order and drops a word that appears in more than one
        // cluster.
        Set<Word> result = new LinkedHashSet<>();
        for (Cluster c : clusters)
            result.addAll(c.getWords());

        return new ArrayList<>(result);
    }

    public boolean isEmpty() {
        return clusters.isEmpty();
    }

    public boolean checksHeight(int mergeFlags) {
        // Bit 1 selects the height check, bit 2 the distance check, bit 4 the left-edge check; for
        // example 5 enables height and left edge.
        return (mergeFlags & 1) == 1;
    }

    public boolean checksLeftEdge(int mergeFlags) {
        return ((mergeFlags >> 2) & 1) == 1;
    }

    public boolean checksDistance(int mergeFlags) {
        return ((mergeFlags >> 1) & 1) == 1;
    }

    public String describe() {
        String content = toString();
        int similar = mostCommonLevel();

        // The format receives the most common line height, a literal 0 and the joined text.
        return App.getInstance().getResources().getString(R.string.paragraph_group_format, similar, 0, content);
    }

    @Override
    public String toString() {
        return WordTextJoiner.join(getWords());
    }
}
