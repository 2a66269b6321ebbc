package unnamed;

/**
 * Layout rules of the library rows: header rows (type 1) and list rows (type 2) take a whole
 * line of the grid; grid cells (type 3) take one column.
 */
final class RowRules {

    private RowRules() {
    }

    static boolean isVisibleIn(LibraryAdapter.Row row, LibraryAdapter.ViewMode mode) {
        // True for every row type except a grid cell (3), i.e. the rows that take a whole line.
        return row.viewType(mode) != 3;
    }
}
