package unnamed;

import android.util.SparseIntArray;

public final class ClusterStats {

    private ClusterStats() {
    }

    /**
     * The key with the highest count; the smallest such key on a tie, 0 when there are none.
     */
    public static int mostFrequentKey(SparseIntArray counts) {
        int key = 0;
        int best = 0;
        for (int i = 0; i < counts.size(); i++) {
            // Strict > keeps the earlier key on a tie, and keys come in ascending order. Counts of
            // 0 or less never win.
            if (counts.valueAt(i) > best) {
                best = counts.valueAt(i);
                key = counts.keyAt(i);
            }
        }
        return key;
    }
}
