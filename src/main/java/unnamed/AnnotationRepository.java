package unnamed;

import com.softproduct.mylbw.model.AnnotationContent.ContentType;
import com.softproduct.mylbw.model.AnnotationPlace;

import de.welralia.lookup.App;

import java.io.File;
import java.util.List;

import unnamed.AnnotationEntry.AnnotationAttachment;

/**
 * The app's annotations, as the screens call them: the one {@link AnnotationStore} of this device
 * ({@code annotations.db}, files under getExternalFilesDir(null)). A local change asks the annotation sync
 * to run when a reader is signed in.
 */
public final class AnnotationRepository {

    private AnnotationRepository() {
    }

    /** The app's store (App.getAnnotationStore()). */
    public static AnnotationStore getStore() {
        return App.getAnnotationStore();
    }

    private static void changed() {
        TaskStore tasks = App.getTaskStore();
        AnnotationSync sync = tasks != null ? tasks.getAnnotationSync() : null;
        if (sync != null) {
            sync.requestSync();
        }
    }

    /** Stores a new annotation (made by the signed-in reader); gives it its uuid. */
    public static void insert(AnnotationEntry entry) {
        if (entry.getOwner() == null) {
            entry.setOwner(App.getLoginStore().getUserId());
        }
        getStore().insert(entry);
        changed();
    }

    public static void update(AnnotationEntry entry) {
        getStore().update(entry);
        changed();
    }

    /** Stores the changed place of the annotation that holds it. */
    public static void updatePlace(AnnotationPlace place) {
        getStore().updatePlace(place);
        changed();
    }

    public static void delete(AnnotationEntry entry) {
        getStore().delete(entry);
        changed();
    }

    public static void deleteAnnotation(String uuid) {
        getStore().deleteAnnotation(uuid);
        changed();
    }

    public static void deleteBookmark(long versionId, AnnotationPlace place) {
        getStore().deleteBookmark(versionId, place);
        changed();
    }

    public static AnnotationAttachment createAttachment(AnnotationEntry entry, ContentType type, String note,
                                                        File file, boolean persist) {
        AnnotationAttachment attachment = getStore().createAttachment(entry, type, note, file, persist);
        if (persist) {
            changed();
        }
        return attachment;
    }

    /** Stores the attachment and a copy of its file (call off the main thread for files). */
    public static void saveAttachment(AnnotationEntry entry, AnnotationAttachment attachment) {
        getStore().saveAttachment(entry, attachment);
        changed();
    }

    public static AnnotationAttachment addAttachment(AnnotationEntry entry, ContentType type, String note,
                                                     File source) {
        AnnotationAttachment attachment = getStore().addAttachment(entry, type, note, source);
        changed();
        return attachment;
    }

    public static void updateAttachment(AnnotationEntry entry, AnnotationAttachment attachment) {
        getStore().updateAttachment(entry, attachment);
        changed();
    }

    public static void deleteAttachment(AnnotationEntry entry, AnnotationAttachment attachment) {
        getStore().deleteAttachment(entry, attachment);
        changed();
    }

    /** 1-based. */
    public static int getStartPage(String uuid) {
        return getStore().getStartPage(uuid);
    }

    /** 1-based. */
    public static int getEndPage(String uuid) {
        return getStore().getEndPage(uuid);
    }

    public static AnnotationEntry getAnnotation(String uuid) {
        return getStore().getAnnotation(uuid);
    }

    /** A version's annotations (bookmarks not included), by place. */
    public static List<AnnotationEntry> getAnnotations(long versionId) {
        return getStore().getAnnotations(versionId);
    }

    public static List<AnnotationEntry> getBookmarks(long versionId) {
        return getStore().getBookmarks(versionId);
    }

    /** The annotations and bookmarks that touch a page (0-based). */
    public static List<AnnotationEntry> getPageAnnotations(long versionId, int page) {
        return getStore().getPageAnnotations(versionId, page);
    }

    public static List<AnnotationEntry> getGroupAnnotations(String groupUuid) {
        return getStore().getGroupAnnotations(groupUuid);
    }

    public static void saveDrawing(AnnotationRank item) {
        getStore().saveDrawing(item);
    }

    public static void deleteDrawing(AnnotationRank item) {
        getStore().deleteDrawing(item);
    }

    public static List<AnnotationRank> getDrawings(long versionId, int page) {
        return getStore().getDrawings(versionId, page);
    }
}
