package unnamed;

import android.util.Log;

import com.softproduct.mylbw.model.Annotation;
import com.softproduct.mylbw.model.Annotation.AnnotationColor;
import com.softproduct.mylbw.model.Annotation.AnnotationType;
import com.softproduct.mylbw.model.AnnotationContent.ContentType;
import com.softproduct.mylbw.model.AnnotationPlace;

import de.welralia.lookup.App;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import unnamed.AnnotationEntry.AnnotationAttachment;

/**
 * The annotation sync of one device with the server ({@code POST /annotations/sync}): the groups made here
 * go up first, then the own annotations changed here and the ones deleted here; what others changed or
 * deleted since the last sync (own ones from other devices, other members' ones of shared groups) comes
 * down. Text notes and links travel with the annotation; attached files stay on the device.
 * The app's one is {@code App.getTaskStore().getAnnotationSync()}.
 */
public class AnnotationSync {

    private static final String TAG = "AnnotationSync";
    private static final String KEY_SINCE = "sync_since";
    private static final String KEY_USER = "sync_user";

    public enum SyncState {
        IDLE,
        ANNOTATIONS_SYNCING,
        SYNCED,
        FAILED
    }

    private final Supplier<AnnotationStore> store;
    private final Supplier<ApiClient> api;
    private final Supplier<String> user;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final AtomicBoolean queued = new AtomicBoolean();
    private final List<Observable<AnnotationSync>> observers = new CopyOnWriteArrayList<>();

    private volatile SyncState state = SyncState.IDLE;
    private volatile ApiException error;

    /** The app's sync: the app's store and server client, the signed-in reader. */
    public AnnotationSync() {
        this(App::getAnnotationStore, App::getApiClient, () -> App.getLoginStore().getUserId());
    }

    /**
     * @param user the signed-in reader's login (null = none); the sync starts over when it changes
     */
    public AnnotationSync(Supplier<AnnotationStore> store, Supplier<ApiClient> api, Supplier<String> user) {
        this.store = store;
        this.api = api;
        this.user = user;
    }

    public SyncState getState() {
        return state;
    }

    /** The error of the last sync, or null. */
    public ApiException getError() {
        return error;
    }

    /** Observers are told each state change, on the thread of the sync. */
    public void addObserver(Observable<AnnotationSync> observer) {
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public void removeObserver(Observable<AnnotationSync> observer) {
        observers.remove(observer);
    }

    /** Runs a sync in the background (once, if one is already waiting). */
    public void start() {
        // At most one run waits at a time. The flag is cleared just before sync() runs, so a
        // change made during a running sync queues one more run.
        if (queued.compareAndSet(false, true)) {
            executor.execute(() -> {
                queued.set(false);
                try {
                    sync();
                } catch (ApiException e) {
                    Log.w(TAG, "annotation sync failed: " + e.getMessage());
                }
            });
        }
    }

    /** Starts a sync when a reader is signed in (after a local change). */
    public void requestSync() {
        if (user.get() != null) {
            start();
        }
    }

    /** Syncs now, on the calling thread (not the main thread). */
    public synchronized void sync() throws ApiException {
        setState(SyncState.ANNOTATIONS_SYNCING);
        try {
            AnnotationStore local = store.get();
            ApiClient client = api.get();
            // A missing reader becomes the string "null" here. Any login other than the one stored
            // at the last sync resets since to 0, so the whole set comes down again.
            String login = String.valueOf(user.get());
            long since = 0;
            if (login.equals(local.getMeta(KEY_USER)) && local.getMeta(KEY_SINCE) != null) {
                since = Long.parseLong(local.getMeta(KEY_SINCE));
            }

            // New groups go up before the annotations that may name them.
            GroupManager.pushNewGroups(local, client);

            List<AnnotationStore.Change> changes = local.getChanges();
            List<String> deleted = local.getDeletedUuids();
            JSONArray out = new JSONArray();
            for (AnnotationStore.Change change : changes) {
                out.put(toJson(change.entry, local));
            }
            JSONObject answer = client.syncAnnotations(since, out, new JSONArray(deleted));

            // Changes are marked sent and deletions cleared only after the server has answered. If
            // the call throws, they stay pending and go up again on the next sync.
            for (AnnotationStore.Change change : changes) {
                local.markSent(change);
            }
            local.clearDeleted(deleted);
            JSONArray annotations = answer.optJSONArray("annotations");
            for (int i = 0; annotations != null && i < annotations.length(); i++) {
                local.putRemote(fromJson(annotations.getJSONObject(i)));
            }
            JSONArray removed = answer.optJSONArray("deleted");
            for (int i = 0; removed != null && i < removed.length(); i++) {
                local.removeRemote(removed.getString(i));
            }
            // The login and since are written only after a complete sync, so a failed one starts
            // from the same point again.
            local.setMeta(KEY_USER, login);
            // The server's "time" becomes the next since, not the device clock. If the answer has
            // none, the old value stays.
            local.setMeta(KEY_SINCE, String.valueOf(answer.optLong("time", since)));
            error = null;
            setState(SyncState.SYNCED);
        } catch (ApiException e) {
            error = e;
            setState(SyncState.FAILED);
            throw e;
        } catch (JSONException | RuntimeException e) {
            error = new ApiException(ApiClient.SOMETHING_WENT_WRONG, e);
            setState(SyncState.FAILED);
            throw error;
        }
    }

    private void setState(SyncState state) {
        this.state = state;
        // The copy-on-write list lets an observer remove itself while being told.
        for (Observable<AnnotationSync> observer : observers) {
            observer.onSyncStateChanged(this);
        }
    }

    // ---- JSON of an annotation ----

    /**
     * The annotation as the server keeps it. Its groups known here go as {@code groups}, the first as
     * {@code groupUuid}; text notes and links as {@code attachments} (the first of each as note and url).
     */
    static JSONObject toJson(AnnotationEntry entry, AnnotationStore local) throws JSONException {
        Annotation annotation = entry.getAnnotation();
        AnnotationPlace place = entry.getPlace();
        JSONArray groups = new JSONArray();
        for (String groupUuid : entry.getGroups()) {
            // Groups not known in the local store are left out of the upload.
            if (local.getGroup(groupUuid) != null) {
                groups.put(groupUuid);
            }
        }
        JSONArray attachments = new JSONArray();
        String note = null;
        String url = null;
        for (AnnotationAttachment attachment : entry.getAttachments()) {
            ContentType type = attachment.getContentType();
            if (type == ContentType.Text || type == ContentType.URL) {
                String text = attachment.getContent().getNote();
                Date time = attachment.getContent().getUpdateTime();
                attachments.put(new JSONObject().put("type", type.name()).put("note", text)
                        .put("updateTime", time != null ? time.getTime() : JSONObject.NULL));
                // Only the first text note and the first link fill note and url. Later ones travel
                // in attachments only.
                if (type == ContentType.Text && note == null) {
                    note = text;
                } else if (type == ContentType.URL && url == null) {
                    url = text;
                }
            }
        }
        JSONObject json = new JSONObject();
        json.put("uuid", annotation.getUuid());
        json.put("versionId", place.getVersionId());
        // The first group also goes as the single groupUuid.
        json.put("groupUuid", groups.length() > 0 ? groups.get(0) : JSONObject.NULL);
        json.put("groups", groups);
        json.put("type", annotation.getType() != null ? annotation.getType().name() : JSONObject.NULL);
        json.put("color", annotation.getColor() != null ? annotation.getColor().name() : JSONObject.NULL);
        json.put("startPage", place.getStartPage());
        json.put("startWord", place.getStartWord());
        json.put("endPage", place.getEndPage());
        json.put("endWord", place.getEndWord());
        json.put("annotatedText", place.getAnnotatedText() != null ? place.getAnnotatedText() : JSONObject.NULL);
        json.put("note", note != null ? note : JSONObject.NULL);
        json.put("url", url != null ? url : JSONObject.NULL);
        json.put("attachments", attachments);
        // A missing update time is sent as the current time.
        json.put("updateTime", annotation.getUpdateTime() != null ? annotation.getUpdateTime().getTime()
                : System.currentTimeMillis());
        return json;
    }

    static AnnotationEntry fromJson(JSONObject json) throws JSONException {
        AnnotationEntry entry = new AnnotationEntry();
        Annotation annotation = new Annotation();
        annotation.setUuid(json.getString("uuid"));
        String type = string(json, "type");
        // A missing type becomes None. A missing color stays null.
        annotation.setType(type != null ? AnnotationType.valueOf(type) : AnnotationType.None);
        String color = string(json, "color");
        annotation.setColor(color != null ? AnnotationColor.valueOf(color) : null);
        // A missing updateTime gives the time 0, not now.
        annotation.setUpdateTime(new Date(json.optLong("updateTime")));
        entry.setAnnotation(annotation);
        AnnotationPlace place = new AnnotationPlace();
        place.setVersionId(json.optLong("versionId"));
        place.setStartPage(json.optInt("startPage"));
        place.setStartWord(json.optInt("startWord"));
        place.setEndPage(json.optInt("endPage"));
        place.setEndWord(json.optInt("endWord"));
        place.setAnnotatedText(string(json, "annotatedText"));
        entry.setPlace(place);
        entry.setAnnotatedText(place.getAnnotatedText());
        entry.setOwner(string(json, "owner"));
        entry.setEditable(json.optBoolean("editable"));
        List<String> groups = new ArrayList<>();
        // The groups array wins. Only without it does the single groupUuid count.
        JSONArray groupArray = json.optJSONArray("groups");
        if (groupArray != null) {
            for (int i = 0; i < groupArray.length(); i++) {
                groups.add(groupArray.getString(i));
            }
        } else if (string(json, "groupUuid") != null) {
            groups.add(string(json, "groupUuid"));
        }
        entry.setGroups(groups);
        // Attachments win. Only without them are note and url turned into attachments, dated with
        // the annotation's time.
        JSONArray attachments = json.optJSONArray("attachments");
        if (attachments != null) {
            for (int i = 0; i < attachments.length(); i++) {
                JSONObject item = attachments.getJSONObject(i);
                AnnotationAttachment attachment = new AnnotationAttachment(ContentType.valueOf(item.getString("type")));
                attachment.getContent().setNote(string(item, "note"));
                // isNull is also true for a missing key, so both cases give no time.
                attachment.getContent().setUpdateTime(item.isNull("updateTime") ? null
                        : new Date(item.optLong("updateTime")));
                entry.getAttachments().add(attachment);
            }
        } else {
            addNote(entry, ContentType.Text, string(json, "note"), annotation.getUpdateTime());
            addNote(entry, ContentType.URL, string(json, "url"), annotation.getUpdateTime());
        }
        return entry;
    }

    private static void addNote(AnnotationEntry entry, ContentType type, String note, Date time) {
        if (note != null) {
            AnnotationAttachment attachment = new AnnotationAttachment(type);
            attachment.getContent().setNote(note);
            attachment.getContent().setUpdateTime(time);
            entry.getAttachments().add(attachment);
        }
    }

    private static String string(JSONObject json, String key) {
        // Missing keys and JSON null both give null. optString alone would give "" or "null".
        return json.isNull(key) ? null : json.optString(key);
    }
}
