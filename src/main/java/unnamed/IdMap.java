package unnamed;

import android.util.LongSparseArray;

/**
 * A map keyed by long ids, kept in key order.
 */
public class IdMap<T> {

    /**
     * LongSparseArray keeps its keys sorted, so lookups are binary searches and keyAt(0) is the
     * smallest id.
     */
    private final LongSparseArray<T> values = new LongSparseArray<>();

    public T get(long id) {
        return values.get(id);
    }

    public T get(long id, T defaultValue) {
        return values.get(id, defaultValue);
    }

    public T getOrDefault(long id, T defaultValue) {
        return values.get(id, defaultValue);
    }

    public void put(long id, T value) {
        values.put(id, value);
    }

    public int size() {
        return values.size();
    }

    /**
     * The index runs from 0 to size() - 1 in ascending key order, not in insertion order.
     */
    public long keyAt(int index) {
        return values.keyAt(index);
    }
}
