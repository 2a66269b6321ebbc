package unnamed;

/**
 * The library's sort settings packed in one int: bits 0-1 the order (0 title, 1 author, 2 date),
 * bit 2 "collapse items" (versions of one document stay together), bit 3 reversed.
 */
public final class SortOptions {

    private static final int ORDER_MASK = 0x3;
    private static final int GROUPED = 0x4;
    private static final int REVERSED = 0x8;

    private SortOptions() {
    }

    public static int getOrder(int options) {
        return options & ORDER_MASK;
    }

    public static int withOrder(int options, int order) {
        // The order is cut to two bits and the other bits are kept. For example, withOrder(13, 2)
        // gives (13 & ~3) | 2 = 14, and order 5 is stored as 1.
        return (options & ~ORDER_MASK) | (order & ORDER_MASK);
    }

    public static boolean isGrouped(int options) {
        return (options & GROUPED) != 0;
    }

    public static int withGrouped(int options, boolean grouped) {
        // For example, withGrouped(1, true) gives 5 and withGrouped(5, false) gives 1. Order and
        // reversed bits stay as they were.
        return grouped ? options | GROUPED : options & ~GROUPED;
    }

    public static boolean isReversed(int options) {
        return (options & REVERSED) != 0;
    }

    public static int withReversed(int options, boolean reversed) {
        return reversed ? options | REVERSED : options & ~REVERSED;
    }
}
