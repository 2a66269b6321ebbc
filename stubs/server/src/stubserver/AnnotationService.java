// Stand-in for the publisher's server: annotation sync of a reader account (own annotations and those of the
// shared groups the reader belongs to, deletions) and annotation groups (create, update, delete, share by link,
// unshare, leave, subscribe, members, group read rights with an end date).
package stubserver;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class AnnotationService {

    private static final Pattern LINK = Pattern.compile(".*/group/([A-Za-z0-9-]+)/?");
    private static final Set<String> SERVER_FIELDS = Set.of("owner", "serverTime", "deleted", "editable");

    private final ServerData data;

    AnnotationService(ServerData data) {
        this.data = data;
    }

    private static String reader(Call call) {
        if (call.installation.reader == null) {
            throw ApiError.forbidden("reader.not.logged.in");
        }
        return call.installation.reader;
    }

    // ---- annotations ----

    Reply sync(Call call) {
        String login = reader(call);
        long since = Math.max(0, call.number("since"));
        Set<String> touched = new HashSet<>();
        for (Map<String, Object> incoming : Json.objects(call.body, "annotations")) {
            String uuid = Json.str(incoming, "uuid");
            if (uuid == null || uuid.isEmpty()) {
                continue;
            }
            Map<String, Object> existing = data.annotations.get(uuid);
            if (existing != null && !login.equals(Json.str(existing, "owner"))) {
                continue;
            }
            String groupUuid = Json.str(incoming, "groupUuid");
            if (groupUuid != null && !isMember(data.groups.get(groupUuid), login)) {
                throw ApiError.notFound("annotation.group.not.found");
            }
            Map<String, Object> stored = new LinkedHashMap<>(incoming);
            stored.keySet().removeAll(SERVER_FIELDS);
            stored.put("owner", login);
            stored.put("deleted", false);
            stored.put("serverTime", data.tick());
            data.annotations.put(uuid, stored);
            touched.add(uuid);
        }
        for (Object uuid : Json.list(call.body, "deleted")) {
            Map<String, Object> existing = data.annotations.get(String.valueOf(uuid));
            if (existing != null && login.equals(Json.str(existing, "owner"))) {
                existing.put("deleted", true);
                existing.put("serverTime", data.tick());
                touched.add(String.valueOf(uuid));
            }
        }
        List<Object> changed = new ArrayList<>();
        List<Object> deleted = new ArrayList<>();
        for (Map<String, Object> annotation : data.annotations.values()) {
            String uuid = Json.str(annotation, "uuid");
            if (touched.contains(uuid) || Json.lng(annotation, "serverTime", 0) <= since
                    || !isVisible(annotation, login)) {
                continue;
            }
            if (Json.bool(annotation, "deleted")) {
                deleted.add(uuid);
            } else {
                Map<String, Object> out = new LinkedHashMap<>(annotation);
                out.remove("serverTime");
                out.remove("deleted");
                out.put("editable", login.equals(Json.str(annotation, "owner")));
                changed.add(out);
            }
        }
        return Reply.json(Json.obj("time", data.tick(), "annotations", changed, "deleted", deleted));
    }

    /**
     * Own annotations, and those of groups the reader belongs to while the group's read right lasts (the
     * group's master keeps them).
     */
    private boolean isVisible(Map<String, Object> annotation, String login) {
        if (login.equals(Json.str(annotation, "owner"))) {
            return true;
        }
        Map<String, Object> group = data.groups.get(Json.str(annotation, "groupUuid"));
        return isMember(group, login) && (login.equals(Json.str(group, "master")) || isValid(group));
    }

    // ---- groups ----

    private static boolean isMember(Map<String, Object> group, String login) {
        return group != null && (login.equals(Json.str(group, "master"))
                || Json.list(group, "members").contains(login));
    }

    private static boolean isValid(Map<String, Object> group) {
        LocalDate end = ServerData.date(group.get("endDate"));
        return end == null || !ServerData.today().isAfter(end);
    }

    private Map<String, Object> memberGroup(Call call, String login) {
        Map<String, Object> group = data.groups.get(call.params.get("u"));
        if (!isMember(group, login)) {
            throw ApiError.notFound("annotation.group.not.found");
        }
        return group;
    }

    private Map<String, Object> masterGroup(Call call, String login) {
        Map<String, Object> group = memberGroup(call, login);
        if (!login.equals(Json.str(group, "master"))) {
            throw ApiError.forbidden("reader.is.not.master");
        }
        return group;
    }

    private static Map<String, Object> groupJson(Call call, Map<String, Object> group, String login) {
        boolean shared = Json.bool(group, "shared");
        return Json.obj("uuid", group.get("uuid"), "name", group.get("name"),
                "master", login.equals(Json.str(group, "master")), "personal", Json.bool(group, "personal"),
                "shared", shared, "shareName", group.get("shareName"),
                "shareUrl", shared ? call.root + "/group/" + group.get("shareKey") : null,
                "endDate", ServerData.millis(ServerData.date(group.get("endDate"))));
    }

    Reply groups(Call call) {
        String login = reader(call);
        List<Object> result = new ArrayList<>();
        for (Map<String, Object> group : data.groups.values()) {
            if (isMember(group, login)) {
                result.add(groupJson(call, group, login));
            }
        }
        return Reply.json(result);
    }

    Reply create(Call call) {
        String login = reader(call);
        String uuid = call.text("uuid");
        if (uuid.isEmpty()) {
            uuid = UUID.randomUUID().toString();
        }
        Map<String, Object> group = data.groups.get(uuid);
        if (group != null) {
            if (!login.equals(Json.str(group, "master"))) {
                throw ApiError.forbidden("reader.is.not.master");
            }
            group.put("name", call.text("name"));
        } else {
            group = Json.obj("uuid", uuid, "name", call.text("name"), "master", login,
                    "members", new ArrayList<>(), "shared", false);
            data.groups.put(uuid, group);
        }
        return Reply.json(groupJson(call, group, login));
    }

    Reply update(Call call) {
        String login = reader(call);
        Map<String, Object> group = masterGroup(call, login);
        group.put("name", call.text("name"));
        return Reply.json(groupJson(call, group, login));
    }

    Reply delete(Call call) {
        String login = reader(call);
        Map<String, Object> group = masterGroup(call, login);
        data.groups.remove(Json.str(group, "uuid"));
        for (Map<String, Object> annotation : data.annotations.values()) {
            if (group.get("uuid").equals(annotation.get("groupUuid"))) {
                annotation.put("deleted", true);
                annotation.put("serverTime", data.tick());
            }
        }
        return Reply.json(Json.obj());
    }

    Reply share(Call call) {
        String login = reader(call);
        Map<String, Object> group = masterGroup(call, login);
        if (!Json.bool(group, "shared")) {
            group.put("shareKey", UUID.randomUUID().toString());
        }
        group.put("shared", true);
        String shareName = call.text("shareName");
        group.put("shareName", shareName.isEmpty() ? group.get("name") : shareName);
        return Reply.json(Json.obj("url", call.root + "/group/" + group.get("shareKey")));
    }

    /**
     * Stopping the share drops the link and the other members.
     */
    Reply unshare(Call call) {
        String login = reader(call);
        Map<String, Object> group = masterGroup(call, login);
        group.put("shared", false);
        group.remove("shareKey");
        group.put("members", new ArrayList<>());
        return Reply.json(Json.obj());
    }

    Reply leave(Call call) {
        String login = reader(call);
        Map<String, Object> group = memberGroup(call, login);
        if (login.equals(Json.str(group, "master"))) {
            throw ApiError.forbidden("reader.is.master");
        }
        Json.list(group, "members").remove(login);
        return Reply.json(Json.obj());
    }

    Reply subscribe(Call call) {
        String login = reader(call);
        Matcher matcher = LINK.matcher(call.text("link"));
        if (!matcher.matches()) {
            throw ApiError.bad("client.deep.link.format.error");
        }
        for (Map<String, Object> group : data.groups.values()) {
            if (Json.bool(group, "shared") && matcher.group(1).equals(Json.str(group, "shareKey"))) {
                if (login.equals(Json.str(group, "master"))) {
                    throw ApiError.bad("reader.is.master");
                }
                if (isMember(group, login)) {
                    throw ApiError.bad("annotation.group.subscribed");
                }
                List<Object> members = new ArrayList<>(Json.list(group, "members"));
                members.add(login);
                group.put("members", members);
                return Reply.json(groupJson(call, group, login));
            }
        }
        throw ApiError.notFound("client.deep.link.not.found");
    }

    Reply members(Call call) {
        String login = reader(call);
        Map<String, Object> group = memberGroup(call, login);
        List<Object> result = new ArrayList<>();
        List<Object> logins = new ArrayList<>();
        logins.add(Json.str(group, "master"));
        logins.addAll(Json.list(group, "members"));
        for (Object member : logins) {
            Map<String, Object> reader = data.readers.get(String.valueOf(member));
            result.add(Json.obj("login", member, "name", reader != null ? reader.get("name") : null,
                    "master", member.equals(group.get("master"))));
        }
        return Reply.json(result);
    }

    Reply rights(Call call) {
        String login = reader(call);
        Map<String, Object> group = memberGroup(call, login);
        return Reply.json(Json.obj("valid", isValid(group),
                "endDate", ServerData.millis(ServerData.date(group.get("endDate")))));
    }
}
