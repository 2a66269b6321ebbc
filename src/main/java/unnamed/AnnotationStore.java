package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.softproduct.mylbw.model.Annotation;
import com.softproduct.mylbw.model.Annotation.AnnotationColor;
import com.softproduct.mylbw.model.Annotation.AnnotationType;
import com.softproduct.mylbw.model.AnnotationContent.ContentType;
import com.softproduct.mylbw.model.AnnotationPlace;
import com.softproduct.mylbw.model.Group;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import unnamed.AnnotationEntry.AnnotationAttachment;

/**
 * The local store of one device's annotations (with their attachments and groups), annotation groups and
 * drawn items: SQLite, attachment files under {@code <filesDir>/annotations/<uuid>/}. Local changes are
 * counted per annotation ({@code dirty}) and deletions kept until AnnotationSync has sent them.
 * The app's store is {@link AnnotationRepository#getStore()}.
 */
public class AnnotationStore extends SQLiteOpenHelper implements DocumentStore.PageMarks {

    private static final int DB_VERSION = 1;

    private static final String BOOKMARK = AnnotationType.AnnotTypeBookmark.name();

    private final File filesDir;

    public AnnotationStore(Context context, String name, File filesDir) {
        super(context, name, null, DB_VERSION);
        this.filesDir = filesDir;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE annotations (uuid TEXT PRIMARY KEY, version_id INTEGER NOT NULL, type TEXT,"
                + " color TEXT, start_page INTEGER, start_word INTEGER, end_page INTEGER, end_word INTEGER,"
                + " annotated_text TEXT, update_time INTEGER, owner TEXT, editable INTEGER NOT NULL DEFAULT 1,"
                + " dirty INTEGER NOT NULL DEFAULT 0)");
        db.execSQL("CREATE TABLE annotation_groups (annotation_uuid TEXT NOT NULL, group_uuid TEXT NOT NULL,"
                + " PRIMARY KEY (annotation_uuid, group_uuid))");
        db.execSQL("CREATE TABLE attachments (id INTEGER PRIMARY KEY AUTOINCREMENT, annotation_uuid TEXT NOT NULL,"
                + " type TEXT NOT NULL, note TEXT, file TEXT, update_time INTEGER)");
        db.execSQL("CREATE TABLE deleted_annotations (uuid TEXT PRIMARY KEY)");
        db.execSQL("CREATE TABLE group_list (uuid TEXT PRIMARY KEY, name TEXT, master INTEGER, personal INTEGER,"
                + " shared INTEGER, share_name TEXT, share_url TEXT, is_new INTEGER)");
        db.execSQL("CREATE TABLE drawings (id INTEGER PRIMARY KEY AUTOINCREMENT, uuid TEXT, version_id INTEGER,"
                + " page INTEGER, kind TEXT, data TEXT, update_time INTEGER)");
        db.execSQL("CREATE TABLE meta (key TEXT PRIMARY KEY, value TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    private SQLiteDatabase db() {
        return getWritableDatabase();
    }

    // ---- annotations: local changes ----

    /** Stores a new annotation: gives it a uuid and the time, and stores its unsaved attachments. */
    public void insert(AnnotationEntry entry) {
        Annotation annotation = entry.getAnnotation();
        if (annotation.getUuid() == null) {
            annotation.setUuid(UUID.randomUUID().toString());
        }
        annotation.setUpdateTime(new Date());
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            ContentValues values = annotationValues(entry);
            values.put("uuid", annotation.getUuid());
            values.put("owner", entry.getOwner());
            values.put("editable", 1);
            values.put("dirty", 1);
            db.insertWithOnConflict("annotations", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            writeGroups(db, annotation.getUuid(), entry.getGroups());
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        for (AnnotationAttachment attachment : entry.getAttachments()) {
            if (attachment.getId() == 0) {
                saveAttachment(entry, attachment);
            }
        }
    }

    /** Stores the changed data, place and groups of a stored annotation. */
    public void update(AnnotationEntry entry) {
        if (entry.getUuid() == null) {
            insert(entry);
            return;
        }
        entry.getAnnotation().setUpdateTime(new Date());
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            db.update("annotations", annotationValues(entry), "uuid = ?", new String[]{entry.getUuid()});
            markChanged(db, entry.getUuid());
            writeGroups(db, entry.getUuid(), entry.getGroups());
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** Stores a changed place of the annotation that holds it. */
    public void updatePlace(AnnotationPlace place) {
        AnnotationEntry entry = AnnotationEntry.ofPlace(place);
        if (entry == null || entry.getUuid() == null) {
            return;
        }
        ContentValues values = new ContentValues();
        putPlace(values, place);
        values.put("update_time", System.currentTimeMillis());
        SQLiteDatabase db = db();
        db.update("annotations", values, "uuid = ?", new String[]{entry.getUuid()});
        markChanged(db, entry.getUuid());
    }

    /** The annotation's groups (none = personal). */
    public void setGroups(String uuid, List<String> groupUuids) {
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            writeGroups(db, uuid, groupUuids);
            markChanged(db, uuid);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void delete(AnnotationEntry entry) {
        if (entry != null && entry.getUuid() != null) {
            deleteAnnotation(entry.getUuid());
        }
    }

    /** Deletes an annotation with its attachments; an own one is remembered so the server deletes it too. */
    public void deleteAnnotation(String uuid) {
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            try (Cursor c = db.rawQuery("SELECT editable FROM annotations WHERE uuid = ?", new String[]{uuid})) {
                if (c.moveToFirst() && c.getInt(0) != 0) {
                    ContentValues values = new ContentValues();
                    values.put("uuid", uuid);
                    db.insertWithOnConflict("deleted_annotations", null, values, SQLiteDatabase.CONFLICT_IGNORE);
                }
            }
            removeRows(db, uuid);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        deleteFiles(uuid);
    }

    /** Deletes the bookmarks of a version on the place's start page. */
    public void deleteBookmark(long versionId, AnnotationPlace place) {
        for (String uuid : uuids("SELECT uuid FROM annotations WHERE version_id = ? AND type = ? AND start_page = ?",
                String.valueOf(versionId), BOOKMARK, String.valueOf(place.getStartPage()))) {
            deleteAnnotation(uuid);
        }
    }

    // ---- attachments ----

    /**
     * A new attachment added to the entry's list; stored now only when {@code persist} (else by
     * {@link #saveAttachment}).
     */
    public AnnotationAttachment createAttachment(AnnotationEntry entry, ContentType type, String note, File file,
                                                 boolean persist) {
        AnnotationAttachment attachment = new AnnotationAttachment(type);
        attachment.getContent().setNote(note);
        attachment.getContent().setUpdateTime(new Date());
        attachment.setFile(file);
        entry.getAttachments().add(attachment);
        if (persist) {
            saveAttachment(entry, attachment);
        }
        return attachment;
    }

    /**
     * Stores the attachment with the annotation (which is stored first if it is new); its file is copied
     * into the annotation's folder, so the caller may delete the given one.
     */
    public void saveAttachment(AnnotationEntry entry, AnnotationAttachment attachment) {
        if (entry.getUuid() == null) {
            insert(entry);
            if (attachment.getId() != 0) {
                return;
            }
        }
        File source = attachment.getFile();
        ContentValues values = new ContentValues();
        values.put("annotation_uuid", entry.getUuid());
        values.put("type", attachment.getContentType().name());
        values.put("note", attachment.getContent().getNote());
        Date time = attachment.getContent().getUpdateTime();
        values.put("update_time", time != null ? time.getTime() : System.currentTimeMillis());
        SQLiteDatabase db = db();
        if (attachment.getId() == 0) {
            attachment.setId(db.insert("attachments", null, values));
        }
        if (source != null) {
            File target = new File(annotationDir(entry.getUuid()),
                    attachment.getId() + "." + extension(attachment.getContentType()));
            if (!target.equals(source)) {
                try {
                    FileUtils.copyFile(source, target);
                } catch (IOException e) {
                    db.delete("attachments", "id = ?", new String[]{String.valueOf(attachment.getId())});
                    attachment.setId(0);
                    throw new IllegalStateException("attachment not stored", e);
                }
            }
            attachment.setFile(target);
            values.put("file", target.getAbsolutePath());
        }
        db.update("attachments", values, "id = ?", new String[]{String.valueOf(attachment.getId())});
        markChanged(db, entry.getUuid());
    }

    /** A new attachment, stored at once (a copy of {@code source} when given). */
    public AnnotationAttachment addAttachment(AnnotationEntry entry, ContentType type, String note, File source) {
        return createAttachment(entry, type, note, source, true);
    }

    /** Stores an attachment's changed note. */
    public void updateAttachment(AnnotationEntry entry, AnnotationAttachment attachment) {
        attachment.getContent().setUpdateTime(new Date());
        saveAttachment(entry, attachment);
    }

    public void deleteAttachment(AnnotationEntry entry, AnnotationAttachment attachment) {
        entry.getAttachments().remove(attachment);
        if (attachment.getId() != 0) {
            SQLiteDatabase db = db();
            db.delete("attachments", "id = ?", new String[]{String.valueOf(attachment.getId())});
            markChanged(db, entry.getUuid());
        }
        if (attachment.getFile() != null && attachment.getFile().getParentFile() != null
                && attachment.getFile().getParentFile().equals(annotationDir(entry.getUuid()))) {
            attachment.getFile().delete();
        }
    }

    // ---- annotations: queries ----

    public AnnotationEntry getAnnotation(String uuid) {
        List<AnnotationEntry> list = query("uuid = ?", uuid);
        return list.isEmpty() ? null : list.get(0);
    }

    /** A version's annotations, bookmarks not included. */
    public List<AnnotationEntry> getAnnotations(long versionId) {
        return query("version_id = ? AND type != ?", String.valueOf(versionId), BOOKMARK);
    }

    public List<AnnotationEntry> getBookmarks(long versionId) {
        return query("version_id = ? AND type = ?", String.valueOf(versionId), BOOKMARK);
    }

    /** The annotations and bookmarks of a version that touch a page (0-based). */
    public List<AnnotationEntry> getPageAnnotations(long versionId, int page) {
        return query("version_id = ? AND start_page <= ? AND end_page >= ?", String.valueOf(versionId),
                String.valueOf(page), String.valueOf(page));
    }

    public List<AnnotationEntry> getGroupAnnotations(String groupUuid) {
        return query("uuid IN (SELECT annotation_uuid FROM annotation_groups WHERE group_uuid = ?)", groupUuid);
    }

    /** The start page, 1-based; 0 when the annotation is not stored. */
    public int getStartPage(String uuid) {
        return page("start_page", uuid);
    }

    /** The end page, 1-based; 0 when the annotation is not stored. */
    public int getEndPage(String uuid) {
        return page("end_page", uuid);
    }

    @Override
    public List<Integer> getBookmarkedPages(long versionId) {
        return pages("SELECT DISTINCT start_page FROM annotations WHERE version_id = ? AND type = ?"
                + " ORDER BY start_page", String.valueOf(versionId), BOOKMARK);
    }

    @Override
    public List<Integer> getAnnotatedPages(long versionId) {
        return pages("SELECT DISTINCT start_page FROM annotations WHERE version_id = ? AND type != ?"
                + " ORDER BY start_page", String.valueOf(versionId), BOOKMARK);
    }

    // ---- drawn items ----

    /** Stores a new drawn item or its changes. */
    public void saveDrawing(AnnotationRank item) {
        if (item.getAnnotation() == null) {
            Annotation annotation = new Annotation();
            annotation.setUuid(UUID.randomUUID().toString());
            item.setAnnotation(annotation);
        }
        item.getAnnotation().setUpdateTime(new Date());
        JSONObject data = new JSONObject();
        try {
            item.writeData(data);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        ContentValues values = new ContentValues();
        values.put("uuid", item.getAnnotation().getUuid());
        values.put("version_id", item.getVersionId());
        values.put("page", item.getPage());
        values.put("kind", item.getType().name());
        values.put("data", data.toString());
        values.put("update_time", item.getAnnotation().getUpdateTime().getTime());
        if (item.getId() == 0) {
            item.setId(db().insert("drawings", null, values));
        } else {
            db().update("drawings", values, "id = ?", new String[]{String.valueOf(item.getId())});
        }
    }

    public void deleteDrawing(AnnotationRank item) {
        db().delete("drawings", "id = ?", new String[]{String.valueOf(item.getId())});
    }

    /** The drawn items of a page, in their order. */
    public List<AnnotationRank> getDrawings(long versionId, int page) {
        List<AnnotationRank> result = new ArrayList<>();
        try (Cursor c = db().rawQuery("SELECT id, uuid, kind, data, update_time FROM drawings"
                + " WHERE version_id = ? AND page = ? ORDER BY id", new String[]{String.valueOf(versionId),
                String.valueOf(page)})) {
            while (c.moveToNext()) {
                AnnotationRank item = AnnotationRank.Type.TEXT.name().equals(c.getString(2))
                        ? new TextAnnotation() : new PathAnnotation();
                item.setId(c.getLong(0));
                item.setVersionId(versionId);
                item.setPage(page);
                Annotation annotation = new Annotation();
                annotation.setUuid(c.getString(1));
                annotation.setUpdateTime(new Date(c.getLong(4)));
                item.setAnnotation(annotation);
                try {
                    item.readData(new JSONObject(c.getString(3)));
                } catch (JSONException e) {
                    continue;
                }
                result.add(item);
            }
        }
        return result;
    }

    // ---- groups ----

    public List<Group> getGroups() {
        return groups(null);
    }

    public Group getGroup(String uuid) {
        List<Group> list = groups(uuid);
        return list.isEmpty() ? null : list.get(0);
    }

    /** Stores a group's data (shareUrl: the link while shared, else null). */
    public void putGroup(Group group, String shareUrl) {
        ContentValues values = new ContentValues();
        values.put("uuid", group.getUuid());
        values.put("name", group.getName());
        values.put("master", group.isMaster() ? 1 : 0);
        values.put("personal", group.isPersonal() ? 1 : 0);
        values.put("shared", group.isShared() ? 1 : 0);
        values.put("share_name", group.getShareName());
        values.put("share_url", shareUrl);
        values.put("is_new", group.isNew() ? 1 : 0);
        db().insertWithOnConflict("group_list", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public String getShareUrl(String groupUuid) {
        try (Cursor c = db().rawQuery("SELECT share_url FROM group_list WHERE uuid = ?", new String[]{groupUuid})) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /**
     * Drops a group: the own annotations lose it (and go to the server again), the other members'
     * annotations of it are removed from this device.
     */
    public void removeGroup(String groupUuid) {
        List<String> others = uuids("SELECT annotation_uuid FROM annotation_groups JOIN annotations"
                + " ON annotation_uuid = uuid WHERE group_uuid = ? AND editable = 0", groupUuid);
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            for (String uuid : others) {
                removeRows(db, uuid);
            }
            // the own ones go up again without the group
            db.execSQL("UPDATE annotations SET dirty = dirty + 1 WHERE editable = 1 AND uuid IN"
                    + " (SELECT annotation_uuid FROM annotation_groups WHERE group_uuid = ?)", new Object[]{groupUuid});
            db.delete("annotation_groups", "group_uuid = ?", new String[]{groupUuid});
            db.delete("group_list", "uuid = ?", new String[]{groupUuid});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        for (String uuid : others) {
            deleteFiles(uuid);
        }
    }

    // ---- for AnnotationSync ----

    /** A changed own annotation with the change count that was read. */
    static final class Change {
        final AnnotationEntry entry;
        final int count;

        Change(AnnotationEntry entry, int count) {
            this.entry = entry;
            this.count = count;
        }
    }

    List<Change> getChanges() {
        List<Change> result = new ArrayList<>();
        for (AnnotationEntry entry : query("dirty > 0 AND editable = 1")) {
            try (Cursor c = db().rawQuery("SELECT dirty FROM annotations WHERE uuid = ?",
                    new String[]{entry.getUuid()})) {
                if (c.moveToFirst()) {
                    result.add(new Change(entry, c.getInt(0)));
                }
            }
        }
        return result;
    }

    /** Clears the change mark unless the annotation changed again since it was read. */
    void markSent(Change change) {
        db().execSQL("UPDATE annotations SET dirty = 0 WHERE uuid = ? AND dirty = ?",
                new Object[]{change.entry.getUuid(), change.count});
    }

    List<String> getDeletedUuids() {
        return uuids("SELECT uuid FROM deleted_annotations");
    }

    void clearDeleted(List<String> uuids) {
        for (String uuid : uuids) {
            db().delete("deleted_annotations", "uuid = ?", new String[]{uuid});
        }
    }

    /** Stores an annotation as the server has it, unless it has local changes not yet sent. */
    void putRemote(AnnotationEntry entry) {
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            try (Cursor c = db.rawQuery("SELECT dirty FROM annotations WHERE uuid = ?",
                    new String[]{entry.getUuid()})) {
                if (c.moveToFirst() && c.getInt(0) > 0) {
                    return;
                }
            }
            db.delete("annotation_groups", "annotation_uuid = ?", new String[]{entry.getUuid()});
            // text notes and links come with the annotation; stored files stay
            db.delete("attachments", "annotation_uuid = ? AND file IS NULL", new String[]{entry.getUuid()});
            ContentValues values = annotationValues(entry);
            values.put("uuid", entry.getUuid());
            values.put("owner", entry.getOwner());
            values.put("editable", entry.isEditable() ? 1 : 0);
            values.put("dirty", 0);
            db.insertWithOnConflict("annotations", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            writeGroups(db, entry.getUuid(), entry.getGroups());
            for (AnnotationAttachment attachment : entry.getAttachments()) {
                ContentValues row = new ContentValues();
                row.put("annotation_uuid", entry.getUuid());
                row.put("type", attachment.getContentType().name());
                row.put("note", attachment.getContent().getNote());
                Date time = attachment.getContent().getUpdateTime();
                row.put("update_time", time != null ? time.getTime() : null);
                attachment.setId(db.insert("attachments", null, row));
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** Removes an annotation the server has deleted (nothing to send back). */
    void removeRemote(String uuid) {
        SQLiteDatabase db = db();
        removeRows(db, uuid);
        db.delete("deleted_annotations", "uuid = ?", new String[]{uuid});
        deleteFiles(uuid);
    }

    String getMeta(String key) {
        try (Cursor c = db().rawQuery("SELECT value FROM meta WHERE key = ?", new String[]{key})) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    void setMeta(String key, String value) {
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("value", value);
        db().insertWithOnConflict("meta", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    // ---- rows ----

    private static ContentValues annotationValues(AnnotationEntry entry) {
        Annotation annotation = entry.getAnnotation();
        ContentValues values = new ContentValues();
        values.put("version_id", entry.getPlace().getVersionId());
        values.put("type", annotation.getType() != null ? annotation.getType().name() : null);
        values.put("color", annotation.getColor() != null ? annotation.getColor().name() : null);
        putPlace(values, entry.getPlace());
        values.put("update_time", annotation.getUpdateTime() != null ? annotation.getUpdateTime().getTime()
                : System.currentTimeMillis());
        return values;
    }

    private static void putPlace(ContentValues values, AnnotationPlace place) {
        values.put("start_page", place.getStartPage());
        values.put("start_word", place.getStartWord());
        values.put("end_page", place.getEndPage());
        values.put("end_word", place.getEndWord());
        values.put("annotated_text", place.getAnnotatedText());
    }

    private static void markChanged(SQLiteDatabase db, String uuid) {
        db.execSQL("UPDATE annotations SET dirty = dirty + 1 WHERE uuid = ? AND editable = 1", new Object[]{uuid});
    }

    private static void writeGroups(SQLiteDatabase db, String uuid, List<String> groupUuids) {
        db.delete("annotation_groups", "annotation_uuid = ?", new String[]{uuid});
        for (String groupUuid : groupUuids) {
            ContentValues values = new ContentValues();
            values.put("annotation_uuid", uuid);
            values.put("group_uuid", groupUuid);
            db.insertWithOnConflict("annotation_groups", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        }
    }

    private static void removeRows(SQLiteDatabase db, String uuid) {
        String[] args = {uuid};
        db.delete("annotations", "uuid = ?", args);
        db.delete("annotation_groups", "annotation_uuid = ?", args);
        db.delete("attachments", "annotation_uuid = ?", args);
    }

    private File annotationDir(String uuid) {
        return new File(new File(filesDir, "annotations"), uuid);
    }

    private void deleteFiles(String uuid) {
        File dir = annotationDir(uuid);
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
        dir.delete();
    }

    private static String extension(ContentType type) {
        switch (type) {
            case Image:
                return "jpg";
            case PDF:
                return "pdf";
            case Sound:
                return "m4a";
            default:
                return "dat";
        }
    }

    private List<AnnotationEntry> query(String where, String... args) {
        List<AnnotationEntry> result = new ArrayList<>();
        SQLiteDatabase db = db();
        try (Cursor c = db.rawQuery("SELECT uuid, version_id, type, color, start_page, start_word, end_page,"
                + " end_word, annotated_text, update_time, owner, editable FROM annotations WHERE " + where
                + " ORDER BY start_page, start_word", args)) {
            while (c.moveToNext()) {
                AnnotationEntry entry = new AnnotationEntry();
                Annotation annotation = new Annotation();
                annotation.setUuid(c.getString(0));
                annotation.setType(c.isNull(2) ? AnnotationType.None : AnnotationType.valueOf(c.getString(2)));
                annotation.setColor(c.isNull(3) ? null : AnnotationColor.valueOf(c.getString(3)));
                annotation.setUpdateTime(new Date(c.getLong(9)));
                entry.setAnnotation(annotation);
                AnnotationPlace place = new AnnotationPlace();
                place.setVersionId(c.getLong(1));
                place.setStartPage(c.getInt(4));
                place.setStartWord(c.getInt(5));
                place.setEndPage(c.getInt(6));
                place.setEndWord(c.getInt(7));
                place.setAnnotatedText(c.getString(8));
                entry.setPlace(place);
                entry.setAnnotatedText(place.getAnnotatedText());
                entry.setOwner(c.getString(10));
                entry.setEditable(c.getInt(11) != 0);
                result.add(entry);
            }
        }
        for (AnnotationEntry entry : result) {
            entry.setGroups(uuids("SELECT group_uuid FROM annotation_groups WHERE annotation_uuid = ?"
                    + " ORDER BY group_uuid", entry.getUuid()));
            try (Cursor c = db.rawQuery("SELECT id, type, note, file, update_time FROM attachments"
                    + " WHERE annotation_uuid = ? ORDER BY id", new String[]{entry.getUuid()})) {
                while (c.moveToNext()) {
                    AnnotationAttachment attachment = new AnnotationAttachment(ContentType.valueOf(c.getString(1)));
                    attachment.setId(c.getLong(0));
                    attachment.getContent().setNote(c.getString(2));
                    attachment.setFile(c.isNull(3) ? null : new File(c.getString(3)));
                    attachment.getContent().setUpdateTime(c.isNull(4) ? null : new Date(c.getLong(4)));
                    entry.getAttachments().add(attachment);
                }
            }
        }
        return result;
    }

    private List<Group> groups(String uuid) {
        List<Group> result = new ArrayList<>();
        String sql = "SELECT uuid, name, master, personal, shared, share_name, is_new FROM group_list";
        try (Cursor c = uuid == null ? db().rawQuery(sql + " ORDER BY name", null)
                : db().rawQuery(sql + " WHERE uuid = ?", new String[]{uuid})) {
            while (c.moveToNext()) {
                Group group = new Group();
                group.setUuid(c.getString(0));
                group.setName(c.getString(1));
                group.setMaster(c.getInt(2) != 0);
                group.setPersonal(c.getInt(3) != 0);
                group.setShared(c.getInt(4) != 0);
                group.setShareName(c.getString(5));
                group.setNew(c.getInt(6) != 0);
                result.add(group);
            }
        }
        return result;
    }

    private List<String> uuids(String sql, String... args) {
        List<String> result = new ArrayList<>();
        try (Cursor c = db().rawQuery(sql, args)) {
            while (c.moveToNext()) {
                result.add(c.getString(0));
            }
        }
        return result;
    }

    private List<Integer> pages(String sql, String... args) {
        List<Integer> result = new ArrayList<>();
        try (Cursor c = db().rawQuery(sql, args)) {
            while (c.moveToNext()) {
                result.add(c.getInt(0));
            }
        }
        return result;
    }

    private int page(String column, String uuid) {
        try (Cursor c = db().rawQuery("SELECT " + column + " FROM annotations WHERE uuid = ?", new String[]{uuid})) {
            return c.moveToFirst() ? c.getInt(0) + 1 : 0;
        }
    }
}
