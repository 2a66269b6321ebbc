// Stand-in for the publisher's server: sessions, reader accounts (login, register, passwords, devices), PAK
// licence codes (activation with blocked / expired / bound-to-reader / device-limit rules, devices) and
// concurrent-reading slots.
package stubserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

final class AccountService {

    private final ServerData data;
    private final LibraryService library;

    AccountService(ServerData data, LibraryService library) {
        this.data = data;
        this.library = library;
    }

    // ---- session ----

    Reply openSession(Call call, String headerClientId) {
        String clientId = call.text("clientId");
        if (clientId.isEmpty()) {
            clientId = headerClientId == null ? "" : headerClientId;
        }
        if (clientId.isEmpty()) {
            throw ApiError.bad("client.not.found");
        }
        ServerData.Installation installation = data.installation(clientId);
        Map<String, Object> device = Json.object(call.body, "device");
        if (device != null) {
            installation.device = device;
        }
        String token = UUID.randomUUID().toString();
        data.sessions.put(token, clientId);
        return Reply.json(Json.obj("token", token));
    }

    // ---- reader account ----

    private Map<String, Object> checkReader(String login, String password) {
        if (login.isEmpty()) {
            throw ApiError.bad("login.is.empty");
        }
        if (password.isEmpty()) {
            throw ApiError.bad("password.is.empty");
        }
        Map<String, Object> reader = data.readers.get(login);
        if (reader == null) {
            throw ApiError.notFound("reader.not.found");
        }
        if (Json.bool(reader, "deleted")) {
            throw ApiError.forbidden("reader.is.deleted");
        }
        if (!password.equals(Json.str(reader, "password"))) {
            throw ApiError.forbidden("reader.login.failed");
        }
        return reader;
    }

    Reply readerLogin(Call call) {
        String login = call.text("login");
        Map<String, Object> reader = checkReader(login, call.text("password"));
        if (Json.bool(reader, "blocked")) {
            throw ApiError.forbidden("reader.is.blocked");
        }
        if (!Json.bool(reader, "activated")) {
            throw ApiError.forbidden("reader.is.not.activated");
        }
        ServerData.Installation installation = call.installation;
        Set<String> devices = data.readerDevices.computeIfAbsent(login, key -> new LinkedHashSet<>());
        long limit = Json.lng(reader, "maxDevices", 0);
        if (!devices.contains(installation.clientId) && limit > 0 && devices.size() >= limit) {
            throw ApiError.forbidden("exceeded.limit.of.readers.gadget");
        }
        if (installation.reader != null && !installation.reader.equals(login)) {
            signOutReader(installation);
        }
        devices.add(installation.clientId);
        installation.reader = login;
        List<Object> paks = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> entry : data.paks.entrySet()) {
            if (login.equals(Json.str(entry.getValue(), "reader"))) {
                installation.paks.add(entry.getKey());
                data.pakDevices.computeIfAbsent(entry.getKey(), key -> new LinkedHashSet<>())
                        .add(installation.clientId);
                paks.add(pakJson(installation, entry.getKey()));
            }
        }
        return Reply.json(Json.obj("login", login, "userName", reader.get("name"), "email", reader.get("email"),
                "readerId", Json.lng(reader, "readerId", 0), "paks", paks));
    }

    Reply readerLogout(Call call) {
        if (call.installation.reader == null) {
            throw ApiError.forbidden("reader.not.logged.in");
        }
        signOutReader(call.installation);
        return Reply.json(Json.obj());
    }

    /**
     * The reader leaves the installation together with the PAKs bound to it.
     */
    private void signOutReader(ServerData.Installation installation) {
        String login = installation.reader;
        Set<String> devices = data.readerDevices.get(login);
        if (devices != null) {
            devices.remove(installation.clientId);
        }
        for (Iterator<String> it = installation.paks.iterator(); it.hasNext(); ) {
            String code = it.next();
            Map<String, Object> pak = data.paks.get(code);
            if (pak != null && login.equals(Json.str(pak, "reader"))) {
                it.remove();
                releaseDevice(code, installation.clientId);
            }
        }
        installation.reader = null;
    }

    Reply register(Call call) {
        String login = call.text("login");
        String password = call.text("password");
        String email = call.text("email");
        if (login.isEmpty()) {
            throw ApiError.bad("login.is.empty");
        }
        if (password.isEmpty()) {
            throw ApiError.bad("password.is.empty");
        }
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            throw ApiError.bad("email.is.invalid");
        }
        if (data.readers.containsKey(login)) {
            throw ApiError.bad("reader.login.already.exists");
        }
        for (Map<String, Object> reader : data.readers.values()) {
            if (email.equalsIgnoreCase(Json.str(reader, "email"))) {
                throw ApiError.bad("reader.not.unique.email");
            }
        }
        data.readers.put(login, Json.obj("login", login, "password", password, "email", email,
                "name", call.text("name"), "activated", true, "readerId", 1000L + data.readers.size(),
                "rights", new ArrayList<>()));
        return Reply.json(Json.obj());
    }

    Reply resetPassword(Call call) {
        String login = call.text("login");
        if (login.isEmpty()) {
            throw ApiError.bad("login.is.empty");
        }
        for (Map<String, Object> reader : data.readers.values()) {
            if (login.equals(Json.str(reader, "login")) || login.equalsIgnoreCase(Json.str(reader, "email"))) {
                System.out.println("stub server: password reset mail for " + reader.get("login"));
                return Reply.json(Json.obj());
            }
        }
        throw ApiError.notFound("reader.not.found");
    }

    Reply changePassword(Call call) {
        Map<String, Object> reader = checkReader(call.text("login"), call.text("oldPassword"));
        String newPassword = call.text("newPassword");
        if (newPassword.isEmpty()) {
            throw ApiError.bad("password.is.empty");
        }
        reader.put("password", newPassword);
        return Reply.json(Json.obj());
    }

    Reply providers(Call call) {
        List<Object> result = new ArrayList<>();
        for (Map<String, Object> provider : data.providers.values()) {
            String id = Json.str(provider, "providerId");
            result.add(Json.obj("providerId", id, "name", provider.get("name"),
                    "iconUrl", call.root + "/api/providers/" + id + "/icon"));
        }
        return Reply.json(result);
    }

    Reply providerIcon(Call call) {
        String id = call.params.get("id");
        if (!data.providers.containsKey(id)) {
            throw ApiError.notFound("no.picture");
        }
        java.nio.file.Path file = data.dir.resolve("providers").resolve(id + ".png");
        if (!java.nio.file.Files.isRegularFile(file)) {
            throw ApiError.notFound("no.picture");
        }
        return Reply.file(file, "image/png");
    }

    Reply readerDevices(Call call) {
        String login = call.text("login");
        checkReader(login, call.text("password"));
        return Reply.json(gadgets(data.readerDevices.get(login)));
    }

    Reply removeReaderDevice(Call call) {
        String login = call.text("login");
        checkReader(login, call.text("password"));
        String ifv = call.text("ifv");
        Set<String> devices = data.readerDevices.get(login);
        if (devices == null || !devices.contains(ifv)) {
            throw ApiError.notFound("gadget.not.exist");
        }
        ServerData.Installation installation = data.installation(ifv);
        if (login.equals(installation.reader)) {
            signOutReader(installation);
        }
        devices.remove(ifv);
        return Reply.json(Json.obj());
    }

    // ---- PAKs ----

    private Map<String, Object> checkPak(String code, String password) {
        if (code.isEmpty()) {
            throw ApiError.bad("license.is.empty");
        }
        Map<String, Object> pak = data.paks.get(code);
        if (pak == null) {
            throw ApiError.notFound("pak.doesnt.exist");
        }
        String expected = Json.str(pak, "password");
        if (expected != null && !expected.isEmpty() && !expected.equals(password)) {
            throw ApiError.forbidden("wrong.credentials");
        }
        return pak;
    }

    Map<String, Object> pakJson(ServerData.Installation installation, String code) {
        Map<String, Object> pak = data.paks.get(code);
        String reader = Json.str(pak, "reader");
        return Json.obj("login", code, "reader", reader != null && reader.equals(installation.reader),
                "blocked", Json.bool(pak, "blocked"), "valid", !ServerData.isExpired(pak),
                "activated", installation.paks.contains(code),
                "expires", ServerData.millis(ServerData.date(pak.get("expires"))),
                "concurrent", Json.lng(pak, "concurrentSlots", 0) > 0);
    }

    Reply pakLogin(Call call) {
        String code = call.text("code");
        Map<String, Object> pak = checkPak(code, call.text("password"));
        ServerData.Installation installation = call.installation;
        if (Json.bool(pak, "blocked")) {
            throw ApiError.forbidden("pak.is.blocked");
        }
        if (ServerData.isExpired(pak)) {
            throw ApiError.forbidden("actually.date.problem.for.readrights");
        }
        String boundReader = Json.str(pak, "reader");
        if (boundReader != null && !boundReader.equals(installation.reader)) {
            throw ApiError.forbidden("pak.is.bound.to.other.reader.account");
        }
        Set<String> devices = data.pakDevices.computeIfAbsent(code, key -> new LinkedHashSet<>());
        long limit = Json.lng(pak, "maxDevices", 0);
        if (!devices.contains(installation.clientId) && limit > 0 && devices.size() >= limit) {
            throw ApiError.forbidden("limit.of.mac.was.exceeded");
        }
        devices.add(installation.clientId);
        installation.paks.add(code);
        return Reply.json(pakJson(installation, code));
    }

    Reply pakLogout(Call call) {
        String code = call.text("code");
        if (!call.installation.paks.remove(code)) {
            throw ApiError.bad("pak.is.not.associated.with.installation");
        }
        releaseDevice(code, call.installation.clientId);
        return Reply.json(Json.obj());
    }

    private void releaseDevice(String code, String clientId) {
        Set<String> devices = data.pakDevices.get(code);
        if (devices != null) {
            devices.remove(clientId);
        }
        for (Map.Entry<String, Map<String, Long>> entry : data.slots.entrySet()) {
            if (entry.getKey().startsWith(code + "/")) {
                entry.getValue().remove(clientId);
            }
        }
    }

    Reply paks(Call call) {
        List<Object> result = new ArrayList<>();
        for (String code : call.installation.paks) {
            result.add(pakJson(call.installation, code));
        }
        return Reply.json(result);
    }

    Reply pakDevices(Call call) {
        String code = call.text("code");
        checkPak(code, call.text("password"));
        return Reply.json(gadgets(data.pakDevices.get(code)));
    }

    Reply removePakDevice(Call call) {
        String code = call.text("code");
        Map<String, Object> pak = checkPak(code, call.text("password"));
        if (Json.lng(pak, "concurrentSlots", 0) > 0) {
            throw ApiError.forbidden("concurrent.pak.deactivategadget.not.allowed");
        }
        String ifv = call.text("ifv");
        Set<String> devices = data.pakDevices.get(code);
        if (devices == null || !devices.contains(ifv)) {
            throw ApiError.notFound("gadget.not.exist");
        }
        data.installation(ifv).paks.remove(code);
        releaseDevice(code, ifv);
        return Reply.json(Json.obj());
    }

    private List<Object> gadgets(Set<String> clientIds) {
        List<Object> result = new ArrayList<>();
        if (clientIds == null) {
            return result;
        }
        for (String clientId : clientIds) {
            Map<String, Object> device = data.installation(clientId).device;
            String type = Objects.toString(device.get("type"), "");
            String platform = Objects.toString(device.get("platform"), "");
            result.add(Json.obj("ifv", clientId, "username", device.get("name"), "gadgetos", device.get("os"),
                    "gadgettype", type, "typePlatformName", platform));
        }
        return result;
    }

    // ---- concurrent reading ----

    /**
     * The PAKs whose owner rights let the installation read the version, when every active owner right comes
     * from a PAK with reading slots; empty when reading needs no slot.
     */
    private List<String> slotPaks(ServerData.Installation installation, long versionId) {
        if (library.access(installation, versionId) != LibraryService.Access.OWNER) {
            return new ArrayList<>();
        }
        List<String> result = new ArrayList<>();
        for (ServerData.Right right : data.rights(installation, versionId)) {
            if (!right.owner || !right.isActive()) {
                continue;
            }
            if (right.pak == null || Json.lng(data.paks.get(right.pak), "concurrentSlots", 0) <= 0) {
                return new ArrayList<>();
            }
            result.add(right.pak);
        }
        return result;
    }

    private Map<String, Long> holders(String code, long versionId) {
        Map<String, Long> holders = data.slots.computeIfAbsent(code + "/" + versionId, key -> new HashMap<>());
        long now = System.currentTimeMillis();
        holders.values().removeIf(end -> end < now);
        return holders;
    }

    Reply takeSlot(Call call) {
        long versionId = call.number("versionId");
        String clientId = call.installation.clientId;
        List<String> paks = slotPaks(call.installation, versionId);
        if (paks.isEmpty()) {
            return Reply.json(slotStatus(call.installation, versionId, paks));
        }
        for (String code : paks) {
            Map<String, Long> holders = holders(code, versionId);
            if (holders.containsKey(clientId)) {
                holders.put(clientId, leaseEnd(code));
                return Reply.json(slotStatus(call.installation, versionId, paks));
            }
        }
        for (String code : paks) {
            Map<String, Long> holders = holders(code, versionId);
            if (holders.size() < Json.lng(data.paks.get(code), "concurrentSlots", 0)) {
                holders.put(clientId, leaseEnd(code));
                return Reply.json(slotStatus(call.installation, versionId, paks));
            }
        }
        throw ApiError.forbidden("no.concurrent.slot");
    }

    private long leaseEnd(String code) {
        return System.currentTimeMillis() + Json.lng(data.paks.get(code), "slotMinutes", 30) * 60000L;
    }

    Reply releaseSlot(Call call) {
        long versionId = call.number("versionId");
        data.version(versionId);
        for (Map.Entry<String, Map<String, Long>> entry : data.slots.entrySet()) {
            if (entry.getKey().endsWith("/" + versionId)) {
                entry.getValue().remove(call.installation.clientId);
            }
        }
        return Reply.json(Json.obj());
    }

    Reply slotStatus(Call call) {
        long versionId;
        try {
            versionId = Long.parseLong(call.query.getOrDefault("versionId", ""));
        } catch (NumberFormatException e) {
            throw ApiError.bad("string.is.empty");
        }
        return Reply.json(slotStatus(call.installation, versionId, slotPaks(call.installation, versionId)));
    }

    private Map<String, Object> slotStatus(ServerData.Installation installation, long versionId,
                                           List<String> paks) {
        long total = 0;
        long free = 0;
        Long expires = null;
        for (String code : paks) {
            long slots = Json.lng(data.paks.get(code), "concurrentSlots", 0);
            Map<String, Long> holders = holders(code, versionId);
            total += slots;
            free += Math.max(0, slots - holders.size());
            if (holders.containsKey(installation.clientId)) {
                expires = holders.get(installation.clientId);
            }
        }
        return Json.obj("versionId", versionId, "required", !paks.isEmpty(), "held", expires != null,
                "free", free, "total", total, "expires", expires);
    }
}
