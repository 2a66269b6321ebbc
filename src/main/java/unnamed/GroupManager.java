package unnamed;

import android.util.Log;

import com.softproduct.mylbw.model.Annotation;
import com.softproduct.mylbw.model.Group;

import de.welralia.lookup.App;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

/**
 * The annotation groups of this device and their server side: create, rename, delete, share (the server
 * gives the link), unshare, leave, subscribe by link, members, and the group's read right (valid, ended,
 * removed). The calls that reach the server run one after the other in the background and report to the
 * {@link ReadRightsListener}s, on that thread. A group made here is kept as new until the server has it.
 * The app's one is {@code App.getAnnotationManager()}; LoginStore hands its calls on to it.
 */
public class GroupManager {

    private static final String TAG = "GroupManager";
    private static final String GROUP_NOT_FOUND = "annotation.group.not.found";

    /**
     * Suppliers are read at each call, so the app's objects are looked up when used, not when this
     * is built.
     */
    private final Supplier<AnnotationStore> store;
    private final Supplier<ApiClient> api;
    private final Supplier<AnnotationSync> sync;
    private final Supplier<? extends Collection<ReadRightsListener>> listeners;
    private final Supplier<Notifier> notifier;
    /**
     * One thread: server calls run in the order given, never two at once, and listeners are called
     * on it.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /** The app's groups: its store, server client and sync; LoginStore's listeners; the app's notifier. */
    public GroupManager() {
        this(App::getAnnotationStore, App::getApiClient, () -> App.getTaskStore().getAnnotationSync(),
                () -> App.getLoginStore().getRightsListeners(), App::getNotifier);
    }

    public GroupManager(Supplier<AnnotationStore> store, Supplier<ApiClient> api, Supplier<AnnotationSync> sync,
                        Supplier<? extends Collection<ReadRightsListener>> listeners, Supplier<Notifier> notifier) {
        this.store = store;
        this.api = api;
        this.sync = sync;
        this.listeners = listeners;
        this.notifier = notifier;
    }

    /** A member of a group. */
    public static class Member {
        public final String login;
        public final String name;
        public final boolean master;

        Member(String login, String name, boolean master) {
            this.login = login;
            this.name = name;
            this.master = master;
        }
    }

    private interface Event {
        void send(ReadRightsListener listener);
    }

    private void fire(Event event) {
        // The listener collection is fetched anew for each event.
        for (ReadRightsListener listener : listeners.get()) {
            event.send(listener);
        }
    }

    // ---- local ----

    public List<Group> getGroups() {
        return store.get().getGroups();
    }

    public Group findGroupByUuid(String uuid) {
        return store.get().getGroup(uuid);
    }

    /** The group's link while it is shared, else null. */
    public String getShareUrl(String uuid) {
        return store.get().getShareUrl(uuid);
    }

    /** The annotation's groups (none = personal); the sync takes them to the server. */
    public void updateGroups(Annotation annotation, List<String> groupUuids) {
        store.get().setGroups(annotation.getUuid(), groupUuids);
        sync.get().requestSync();
    }

    // ---- with the server ----

    /** Stores a new group of this reader (gives it its uuid) and takes it to the server. */
    public void createGroup(Group group) {
        // A uuid given by the caller is kept; only a missing one is made here.
        if (group.getUuid() == null) {
            group.setUuid(UUID.randomUUID().toString());
        }
        group.setMaster(true);
        // Stored as master and new before the server call, so a failed push leaves it new.
        // pushNewGroups then retries it, and loadGroups never drops it.
        group.setNew(true);
        store.get().putGroup(group, null);
        executor.execute(() -> {
            try {
                push(store.get(), api.get(), group);
            } catch (ApiException e) {
                // A failed create is only logged; no listener hears of it.
                Log.w(TAG, "group kept here: " + e.getMessage());
            }
        });
    }

    /** Stores the group's new name, on the server too. */
    public void updateGroup(Group group) {
        AnnotationStore local = store.get();
        // The stored share link is passed back in, rather than null, when the name changes.
        local.putGroup(group, local.getShareUrl(group.getUuid()));
        executor.execute(() -> {
            try {
                // A group still new is created under its new name rather than renamed. Only the
                // master renames on the server; a member's rename stays on this device.
                if (group.isNew()) {
                    push(local, api.get(), group);
                } else if (group.isMaster()) {
                    api.get().updateGroup(group.getUuid(), group.getName());
                }
            } catch (ApiException e) {
                fire(l -> l.onRemoteError(group.getUuid(), e));
            }
        });
    }

    /** Deletes the group with its annotations, on the server too. */
    public void deleteGroup(String uuid) {
        AnnotationStore local = store.get();
        Group group = local.getGroup(uuid);
        if (group == null) {
            return;
        }
        // Editable annotations are deleted; the others go through removeRemote.
        for (AnnotationEntry entry : local.getGroupAnnotations(uuid)) {
            if (entry.isEditable()) {
                local.deleteAnnotation(entry.getUuid());
            } else {
                local.removeRemote(entry.getUuid());
            }
        }
        // The group goes here before the server call, so a failed server delete is reported by
        // onRemoteError with the group already gone locally.
        local.removeGroup(uuid);
        // A new group was never on the server, so no call is made.
        if (!group.isNew()) {
            executor.execute(() -> {
                try {
                    api.get().deleteGroup(uuid);
                } catch (ApiException e) {
                    fire(l -> l.onRemoteError(uuid, e));
                }
            });
        }
    }

    /**
     * Checks the group's read right: onRightsValid, onRightsExpired (the right has ended), onRightsRemoved
     * (the reader is no longer in the group: it is dropped here) or onRightsCheckFailed. A group not yet
     * on the server is taken there first.
     */
    public void refreshGroup(String uuid) {
        executor.execute(() -> {
            AnnotationStore local = store.get();
            // Looked up on the worker thread: a group deleted in the meantime is skipped without
            // any event.
            Group group = local.getGroup(uuid);
            if (group == null) {
                return;
            }
            try {
                if (group.isNew()) {
                    push(local, api.get(), group);
                }
                JSONObject rights = api.get().getGroupRights(uuid);
                // A missing "valid" counts as false and reports onRightsExpired.
                if (rights.optBoolean("valid")) {
                    fire(l -> l.onRightsValid(uuid));
                } else {
                    fire(l -> l.onRightsExpired(uuid));
                }
            } catch (ApiException e) {
                // Only this server message means the reader lost the group; any other error leaves
                // it stored.
                if (GROUP_NOT_FOUND.equals(e.getMessage())) {
                    local.removeGroup(uuid);
                    fire(l -> l.onRightsRemoved(uuid));
                } else if (!group.isNew()) {
                    fire(l -> l.onRightsCheckFailed(uuid, e));
                }
            }
        });
    }

    /**
     * Takes the new groups to the server and loads the reader's groups from it (groups the reader is no
     * longer in are dropped here: onRightsRemoved); then onGroupLoaded, or onLoadFailed.
     */
    public void syncGroups() {
        executor.execute(() -> {
            try {
                loadGroups();
                // onGroupLoaded only after the whole load, pruning included, has succeeded.
                fire(ReadRightsListener::onGroupLoaded);
            } catch (ApiException e) {
                fire(l -> l.onLoadFailed(e));
            }
        });
    }

    /**
     * Takes the group to the server (a new one, or the new name of an own one), then tells its share state
     * from the server: onShareUpdated(uuid, link or null when not shared, share name), or onRemoteError.
     */
    public void saveGroup(Group group) {
        executor.execute(() -> {
            AnnotationStore local = store.get();
            try {
                if (group.isNew()) {
                    push(local, api.get(), group);
                } else if (group.isMaster()) {
                    api.get().updateGroup(group.getUuid(), group.getName());
                }
                // If the server list has no entry with this uuid, the link stays null, the local
                // share name is kept and nothing is stored.
                String url = null;
                String shareName = group.getShareName();
                JSONArray groups = api.get().getGroups();
                for (int i = 0; i < groups.length(); i++) {
                    JSONObject json = groups.getJSONObject(i);
                    if (group.getUuid().equals(json.optString("uuid"))) {
                        Group stored = fromJson(json);
                        url = string(json, "shareUrl");
                        shareName = stored.getShareName();
                        local.putGroup(stored, url);
                    }
                }
                // Copied into final locals so the lambda can capture them.
                String link = url;
                String name = shareName;
                fire(l -> l.onShareUpdated(group.getUuid(), link, name));
            } catch (ApiException e) {
                fire(l -> l.onRemoteError(group.getUuid(), e));
            } catch (JSONException e) {
                // Malformed server JSON reaches listeners as SOMETHING_WENT_WRONG.
                fire(l -> l.onRemoteError(group.getUuid(), new ApiException(ApiClient.SOMETHING_WENT_WRONG, e)));
            }
        });
    }

    /** Shares the group under the name: onShareCreated(uuid, link), or onShareFailed. */
    public void shareGroup(Group group, String shareName) {
        executor.execute(() -> {
            AnnotationStore local = store.get();
            try {
                if (group.isNew()) {
                    push(local, api.get(), group);
                }
                String url = api.get().shareGroup(group.getUuid(), shareName);
                // Local share state changes only after the server call returns.
                group.setShared(true);
                // The server gets the share name as given; locally, a null or empty one falls back
                // to the group's name.
                group.setShareName(shareName == null || shareName.isEmpty() ? group.getName() : shareName);
                local.putGroup(group, url);
                fire(l -> l.onShareCreated(group.getUuid(), url));
            } catch (ApiException e) {
                fire(l -> l.onShareFailed(group.getUuid(), e));
            }
        });
    }

    /** Stops sharing: the link ends and the other members leave; onShareUpdated(uuid, null, null). */
    public void unshareGroup(Group group) {
        executor.execute(() -> {
            try {
                api.get().unshareGroup(group.getUuid());
                // Cleared locally only once the server has accepted the unshare.
                group.setShared(false);
                group.setShareName(null);
                store.get().putGroup(group, null);
                fire(l -> l.onShareUpdated(group.getUuid(), null, null));
            } catch (ApiException e) {
                fire(l -> l.onRemoteError(group.getUuid(), e));
            }
        });
    }

    /** Leaves another reader's group: it and its other members' annotations go from this device. */
    public void leaveGroup(String uuid) {
        executor.execute(() -> {
            try {
                api.get().leaveGroup(uuid);
                store.get().removeGroup(uuid);
                // onGroupLoaded so the group lists are reloaded without the left group.
                fire(ReadRightsListener::onGroupLoaded);
            } catch (ApiException e) {
                fire(l -> l.onRemoteError(uuid, e));
            }
        });
    }

    /**
     * Joins the group of a share link (from a pushed message) in the background; a failure goes to the
     * notifier's listeners (onSubscriptionFailed with the error code).
     */
    public void subscribeGroup(String link) {
        executor.execute(() -> {
            try {
                subscribe(link);
            } catch (ApiException e) {
                // The exception message is the error code handed to the notifier.
                notifier.get().notifySubscriptionFailed(e.getMessage());
            }
        });
    }

    /** Joins the group of a share link now (not on the main thread); its annotations come with the next sync. */
    public Group subscribe(String link) throws ApiException {
        // Runs on the caller's thread, not the executor, so it can overlap with queued work.
        JSONObject json = api.get().subscribeGroup(link);
        Group group = fromJson(json);
        store.get().putGroup(group, string(json, "shareUrl"));
        // The group is stored before the sync starts, so the sync can fetch its annotations.
        sync.get().start();
        fire(ReadRightsListener::onGroupLoaded);
        return group;
    }

    /** The group's members from the server (not on the main thread). */
    public List<Member> getGroupMembers(String uuid) throws ApiException {
        JSONArray array = api.get().getGroupMembers(uuid);
        List<Member> members = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.optJSONObject(i);
            members.add(new Member(string(json, "login"), string(json, "name"), json.optBoolean("master")));
        }
        return members;
    }

    private void loadGroups() throws ApiException {
        AnnotationStore local = store.get();
        // Pushed before the list is fetched: a pushed group is no longer new, and it must be in
        // that list or the pruning below would drop it.
        pushNewGroups(local, api.get());
        JSONArray groups = api.get().getGroups();
        Set<String> known = new HashSet<>();
        try {
            for (int i = 0; i < groups.length(); i++) {
                JSONObject json = groups.getJSONObject(i);
                Group group = fromJson(json);
                known.add(group.getUuid());
                local.putGroup(group, string(json, "shareUrl"));
            }
        } catch (JSONException e) {
            throw new ApiException(ApiClient.SOMETHING_WENT_WRONG, e);
        }
        for (Group group : local.getGroups()) {
            // New groups are never pruned, since the server cannot know them yet.
            if (!group.isNew() && !known.contains(group.getUuid())) {
                local.removeGroup(group.getUuid());
                fire(l -> l.onRightsRemoved(group.getUuid()));
            }
        }
        sync.get().start();
    }

    /** Takes the groups made on this device to the server (AnnotationSync does it before each sync). */
    static void pushNewGroups(AnnotationStore local, ApiClient client) throws ApiException {
        for (Group group : local.getGroups()) {
            if (group.isNew()) {
                push(local, client, group);
            }
        }
    }

    private static void push(AnnotationStore local, ApiClient client, Group group) throws ApiException {
        client.createGroup(group.getUuid(), group.getName());
        // Marked not new only after createGroup returns, so a failure leaves the group to be
        // retried.
        group.setNew(false);
        local.putGroup(group, local.getShareUrl(group.getUuid()));
    }

    private static Group fromJson(JSONObject json) {
        Group group = new Group();
        group.setUuid(json.optString("uuid"));
        group.setName(string(json, "name"));
        // Absent flags read as false.
        group.setMaster(json.optBoolean("master"));
        group.setPersonal(json.optBoolean("personal"));
        group.setShared(json.optBoolean("shared"));
        group.setShareName(string(json, "shareName"));
        return group;
    }

    private static String string(JSONObject json, String key) {
        // A JSON null or absent key gives Java null rather than the text optString would return.
        return json.isNull(key) ? null : json.optString(key);
    }
}
