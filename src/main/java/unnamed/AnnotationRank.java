package unnamed;

import com.softproduct.mylbw.model.Annotation;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A drawn item on a page (a freehand path or a text box), stored by the annotation store. Items sort by
 * page, then in the order they were stored; the page's navigation bar and the drawing toolbar use them.
 */
public abstract class AnnotationRank implements Comparable<AnnotationRank> {

    /** The kind of a drawn item. */
    public enum Type {
        PATH,
        TEXT
    }

    private long id;
    private long versionId;
    private int page;
    private Annotation annotation;

    public abstract Type getType();

    /** The item's own drawing data (stored as JSON). */
    abstract void writeData(JSONObject data) throws JSONException;

    abstract void readData(JSONObject data);

    /** The stored row's id; 0 until stored. */
    public long getId() {
        return id;
    }

    void setId(long id) {
        this.id = id;
    }

    public long getVersionId() {
        return versionId;
    }

    public void setVersionId(long versionId) {
        this.versionId = versionId;
    }

    /** The page, 0-based. */
    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    /** The stored item's annotation record (uuid, time); null while the item is not stored. */
    public Annotation getAnnotation() {
        return annotation;
    }

    void setAnnotation(Annotation annotation) {
        this.annotation = annotation;
    }

    @Override
    public int compareTo(AnnotationRank other) {
        int result = Integer.compare(page, other.page);
        return result != 0 ? result : Long.compare(id, other.id);
    }
}
