package unnamed;

import com.softproduct.mylbw.model.Category;
import com.softproduct.mylbw.model.Document;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * A section of the library: a category with its items, or a fixed section with a title resource
 * (uncategorized -12345, archive -23451, all -54321).
 */
public class CategoryNode {

    /**
     * Fixed section ids. A category with one of these ids would be taken for that section.
     */
    public static final long ID_UNCATEGORIZED = -12345;
    public static final long ID_ARCHIVE = -23451;
    public static final long ID_ALL = -54321;

    private final Category category;
    private final int titleRes;
    private final long id;
    private final List<DocumentItem> items;

    public CategoryNode(Category category, List<DocumentItem> items) {
        this.category = category;
        this.titleRes = 0;
        // The category must not be null, because its id is read here.
        this.id = category.getId();
        this.items = items;
    }

    public CategoryNode(int titleRes, long id, List<DocumentItem> items) {
        this.category = null;
        this.titleRes = titleRes;
        this.id = id;
        this.items = items;
    }

    /** A copy of the node holding other items. */
    public CategoryNode(CategoryNode node, List<DocumentItem> items) {
        this.category = node.category;
        this.titleRes = node.titleRes;
        this.id = node.id;
        this.items = items;
    }

    /** The archive stands apart from the categories. */
    public static boolean isStandalone(CategoryNode node) {
        return node.id == ID_ARCHIVE;
    }

    public boolean hasTitleRes() {
        // True only for fixed sections. Category nodes keep titleRes 0.
        return category == null;
    }

    public int getTitleRes() {
        return titleRes;
    }

    public Category getCategory() {
        return category;
    }

    /**
     * Returns a new box on each call, so compare ids with equals, not ==. Ids such as -12345 lie
     * outside the small-value box cache.
     */
    public Long getId() {
        return id;
    }

    public List<DocumentItem> getItems() {
        return items;
    }

    /**
     * Sorts the items by the sort settings (Preferences.getSortSettings(), see SortOptions): by
     * title, author or date (newest version id), optionally reversed; with "collapse items" the
     * versions of one document stay together.
     */
    public void prepare(DocumentRepository repository, int aggregatingMask) {
        final int options = Preferences.getSortSettings();
        final int order = SortOptions.getOrder(options);
        // Each comparison looks up both documents in the repository.
        Comparator<DocumentItem> comparator = (a, b) -> {
            Document da = repository.getDocument(a);
            Document db = repository.getDocument(b);
            int result;
            switch (order) {
                case 1:
                    result = text(da.getAuthors()).compareTo(text(db.getAuthors()));
                    break;
                case 2:
                    // Date order compares item ids, where a higher id means a newer version.
                    result = Long.compare(a.getItemId(), b.getItemId());
                    break;
                default:
                    result = text(da.getTitle()).compareTo(text(db.getTitle()));
                    break;
            }
            // Breaks ties by document id so versions of one document sit together. Without
            // grouping, tied items keep their input order because the sort is stable.
            if (result == 0 && SortOptions.isGrouped(options)) {
                result = Long.compare(a.getDocumentId(), b.getDocumentId());
            }
            return result;
        };
        if (SortOptions.isReversed(options)) {
            // The reversal also reverses the grouping tie-break.
            comparator = Collections.reverseOrder(comparator);
        }
        // Sorts a copy and then refills items in place, so items must be mutable and anyone
        // holding the list sees the new order.
        List<DocumentItem> sorted = new ArrayList<>(items);
        Collections.sort(sorted, comparator);
        items.clear();
        items.addAll(sorted);
    }

    private static String text(String s) {
        // A null sorts as an empty string, so it comes first. Locale.ROOT keeps the lowercasing
        // the same on every device locale.
        return s == null ? "" : s.toLowerCase(Locale.ROOT);
    }
}
