package unnamed;

import com.softproduct.mylbw.model.Annotation;
import com.softproduct.mylbw.model.AnnotationContent;
import com.softproduct.mylbw.model.AnnotationContent.ContentType;
import com.softproduct.mylbw.model.AnnotationPlace;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * An annotation as the screens hold it: its data, its place, its attachments, the groups it belongs to and
 * its selection on the page. Entries with a uuid (stored ones) are equal when their uuids are; a new entry
 * is equal only to itself. Entries sort by place (start page, then start word).
 */
public class AnnotationEntry implements Comparable<AnnotationEntry> {

    private Annotation annotation = new Annotation();
    private AnnotationPlace place = new AnnotationPlace();
    private AnnotationPlace previousPlace;
    private String annotatedText;
    private final List<AnnotationAttachment> attachments = new ArrayList<>();
    private List<String> groups = new ArrayList<>();
    private SelectionState selectionState = SelectionState.NONE;
    private boolean editable = true;
    private String owner;

    /** Which entry holds a place, so a changed place alone can be stored (AnnotationRepository.updatePlace). */
    private static final Map<AnnotationPlace, WeakReference<AnnotationEntry>> PLACES = new WeakHashMap<>();

    public AnnotationEntry() {
        register(place);
    }

    private void register(AnnotationPlace place) {
        if (place != null) {
            // WeakHashMap is not synchronized, so every access locks PLACES.
            synchronized (PLACES) {
                // The value is only a weak reference, so the map keeps neither the entry nor,
                // through the entry, its place alive. A place set earlier stays mapped to this
                // entry until that place is collected.
                PLACES.put(place, new WeakReference<>(this));
            }
        }
    }

    /** The entry that holds the place, or null. */
    static AnnotationEntry ofPlace(AnnotationPlace place) {
        synchronized (PLACES) {
            WeakReference<AnnotationEntry> ref = PLACES.get(place);
            // Null once the entry has been collected.
            return ref == null ? null : ref.get();
        }
    }

    public Annotation getAnnotation() {
        return annotation;
    }

    public void setAnnotation(Annotation annotation) {
        this.annotation = annotation;
    }

    public String getUuid() {
        // With no annotation or no uuid, the entry counts as new: it equals only itself, and it
        // hashes by identity.
        return annotation == null ? null : annotation.getUuid();
    }

    public AnnotationPlace getPlace() {
        return place;
    }

    public void setPlace(AnnotationPlace place) {
        this.place = place;
        register(place);
    }

    /** The range before a resize; the page view records it when a resize starts. */
    public AnnotationPlace getPreviousPlace() {
        return previousPlace;
    }

    public void setPreviousPlace(AnnotationPlace previousPlace) {
        this.previousPlace = previousPlace;
    }

    public String getAnnotatedText() {
        return annotatedText;
    }

    public void setAnnotatedText(String annotatedText) {
        this.annotatedText = annotatedText;
    }

    /** The live list: the panel adds and removes attachments in it. */
    public List<AnnotationAttachment> getAttachments() {
        return attachments;
    }

    public List<AnnotationAttachment> getAttachmentsOfType(ContentType type) {
        List<AnnotationAttachment> result = new ArrayList<>();
        for (AnnotationAttachment attachment : attachments) {
            if (attachment.getContentType() == type) {
                result.add(attachment);
            }
        }
        return result;
    }

    /** The uuids of the groups the annotation belongs to (none = personal). */
    public List<String> getGroups() {
        return groups;
    }

    public void setGroups(List<String> groups) {
        // Copies the list, so later changes to the caller's list do not reach the entry; null
        // becomes an empty list.
        this.groups = groups == null ? new ArrayList<>() : new ArrayList<>(groups);
    }

    public SelectionState getSelectionState() {
        return selectionState;
    }

    public void setSelectionState(SelectionState selectionState) {
        this.selectionState = selectionState;
    }

    public boolean isSelected() {
        // Any state other than NONE counts as selected.
        return selectionState != SelectionState.NONE;
    }

    /** False for another member's annotation of a shared group. */
    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    /** The login of the reader who made it; null for one made while nobody was signed in. */
    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    @Override
    public int compareTo(AnnotationEntry other) {
        // The order looks at the place only. Two entries with the same start page and start word
        // compare as 0 even when their uuids differ, so a sorted set keeps just one of them.
        int result = Integer.compare(place.getStartPage(), other.place.getStartPage());
        return result != 0 ? result : Integer.compare(place.getStartWord(), other.place.getStartWord());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AnnotationEntry)) {
            return false;
        }
        String uuid = getUuid();
        return uuid != null && uuid.equals(((AnnotationEntry) o).getUuid());
    }

    @Override
    public int hashCode() {
        String uuid = getUuid();
        // The hash changes when a uuid is assigned. An entry must not gain a uuid while it sits in
        // a hash-based collection.
        return uuid != null ? uuid.hashCode() : System.identityHashCode(this);
    }

    /**
     * An attachment of an annotation: a text note, a web link, or a file (image, voice note, PDF) whose
     * display name or note is in its content.
     */
    public static class AnnotationAttachment {

        private long id;
        private final ContentType contentType;
        private final AnnotationContent content = new AnnotationContent();
        private File file;

        public AnnotationAttachment(ContentType contentType) {
            this.contentType = contentType;
        }

        /** The stored row's id; 0 until saved. */
        public long getId() {
            return id;
        }

        void setId(long id) {
            this.id = id;
        }

        public ContentType getContentType() {
            return contentType;
        }

        public AnnotationContent getContent() {
            return content;
        }

        /** The attachment's file: a temporary one before saving, the stored copy after. */
        public File getFile() {
            return file;
        }

        public void setFile(File file) {
            this.file = file;
        }
    }

    /**
     * How an annotation is selected on the page. The order is kept in saved state (ordinal), NONE first.
     */
    public enum SelectionState {
        /**
         * The saved state stores the ordinal, so new states must go at the end.
         */
        NONE,
        WITH_CARRIAGES,
        WITHOUT_CARRIAGES
    }
}
