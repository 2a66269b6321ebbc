// Stand-in for the publisher's server: its database. The catalogue, accounts and licences are read from the data
// folder (see README.md); what calls change (logins per installation, bound devices, reading slots, new accounts,
// annotations, groups) is kept in memory for the server's lifetime.
package stubserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class ServerData {

    /** One app installation (client id = device): who is signed in there and its device description. */
    static final class Installation {
        final String clientId;
        Map<String, Object> device = new LinkedHashMap<>();
        String reader;
        final Set<String> paks = new LinkedHashSet<>();
        String pushToken;

        Installation(String clientId) {
            this.clientId = clientId;
        }
    }

    /** A read right of an installation on a version, from a PAK (pak != null) or the reader account. */
    static final class Right {
        final long versionId;
        final boolean owner;
        final LocalDate endDate;
        final String pak;

        Right(long versionId, boolean owner, LocalDate endDate, String pak) {
            this.versionId = versionId;
            this.owner = owner;
            this.endDate = endDate;
            this.pak = pak;
        }

        boolean isActive() {
            return endDate == null || !today().isAfter(endDate);
        }
    }

    final Path dir;
    final Map<String, Map<String, Object>> readers = new LinkedHashMap<>();
    final Map<String, Map<String, Object>> paks = new LinkedHashMap<>();
    final Map<Long, Map<String, Object>> documents = new LinkedHashMap<>();
    final Map<Long, Map<String, Object>> versions = new LinkedHashMap<>();
    final Map<Long, Map<String, Object>> categories = new LinkedHashMap<>();
    final Map<String, Map<String, Object>> providers = new LinkedHashMap<>();
    final Map<String, Map<String, Object>> groups = new LinkedHashMap<>();
    final Map<Long, Map<String, Object>> news = new LinkedHashMap<>();

    final Map<String, String> sessions = new HashMap<>();
    final Map<String, Installation> installations = new HashMap<>();
    /** PAK code -> client ids of the devices it is activated on. */
    final Map<String, Set<String>> pakDevices = new HashMap<>();
    /** Reader login -> client ids of the devices it is signed in on. */
    final Map<String, Set<String>> readerDevices = new HashMap<>();
    /** "pak/versionId" -> client id -> lease end (millis). */
    final Map<String, Map<String, Long>> slots = new HashMap<>();
    /** Annotation uuid -> annotation (server fields: owner, serverTime, deleted). */
    final Map<String, Map<String, Object>> annotations = new LinkedHashMap<>();

    private long clock;

    ServerData(Path dir) throws IOException {
        this.dir = dir;
        for (Map<String, Object> reader : list("readers.json")) {
            readers.put(Json.str(reader, "login"), reader);
        }
        for (Map<String, Object> pak : list("paks.json")) {
            paks.put(Json.str(pak, "code"), pak);
        }
        for (Map<String, Object> document : list("documents.json")) {
            documents.put(Json.lng(document, "documentId", 0), document);
        }
        for (Map<String, Object> version : list("versions.json")) {
            versions.put(Json.lng(version, "versionId", 0), version);
        }
        for (Map<String, Object> category : list("categories.json")) {
            categories.put(Json.lng(category, "id", 0), category);
        }
        for (Map<String, Object> provider : list("providers.json")) {
            providers.put(Json.str(provider, "providerId"), provider);
        }
        for (Map<String, Object> group : list("groups.json")) {
            groups.put(Json.str(group, "uuid"), group);
        }
        for (Map<String, Object> item : list("news.json")) {
            news.put(Json.lng(item, "id", 0), item);
        }
        for (Map<String, Object> annotation : list("annotations.json")) {
            annotation.put("serverTime", tick());
            annotations.put(Json.str(annotation, "uuid"), annotation);
        }
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> list(String name) throws IOException {
        Path file = dir.resolve(name);
        List<Map<String, Object>> result = new ArrayList<>();
        if (!Files.isRegularFile(file)) {
            return result;
        }
        for (Object item : Json.parseArray(new String(Files.readAllBytes(file), StandardCharsets.UTF_8))) {
            result.add((Map<String, Object>) item);
        }
        return result;
    }

    /**
     * A strictly increasing server time (millis) for change tracking.
     */
    long tick() {
        clock = Math.max(clock + 1, System.currentTimeMillis());
        return clock;
    }

    static LocalDate today() {
        return LocalDate.now(ZoneOffset.UTC);
    }

    /**
     * "yyyy-MM-dd" (or null/empty) from the data files.
     */
    static LocalDate date(Object value) {
        if (value == null || value.toString().isEmpty()) {
            return null;
        }
        return LocalDate.parse(value.toString());
    }

    /**
     * A date as millis: noon UTC, so that the day shows the same in every time zone near UTC.
     */
    static Long millis(LocalDate date) {
        return date == null ? null : date.atTime(12, 0).toInstant(ZoneOffset.UTC).toEpochMilli();
    }

    static LocalDate earlier(LocalDate a, LocalDate b) {
        if (a == null) {
            return b;
        }
        if (b == null) {
            return a;
        }
        return a.isBefore(b) ? a : b;
    }

    Installation installation(String clientId) {
        return installations.computeIfAbsent(clientId, Installation::new);
    }

    static boolean isExpired(Map<String, Object> pak) {
        LocalDate expires = date(pak.get("expires"));
        return expires != null && today().isAfter(expires);
    }

    /**
     * Every read right of the installation: the signed-in reader's own and those of its PAKs that are not
     * blocked. A right of an expired PAK ends with the PAK.
     */
    List<Right> rights(Installation installation) {
        List<Right> result = new ArrayList<>();
        if (installation.reader != null) {
            Map<String, Object> reader = readers.get(installation.reader);
            if (reader != null) {
                for (Map<String, Object> right : Json.objects(reader, "rights")) {
                    result.add(new Right(Json.lng(right, "versionId", 0), Json.bool(right, "owner"),
                            date(right.get("endDate")), null));
                }
            }
        }
        for (String code : installation.paks) {
            Map<String, Object> pak = paks.get(code);
            if (pak == null || Json.bool(pak, "blocked")) {
                continue;
            }
            LocalDate expires = date(pak.get("expires"));
            for (Map<String, Object> right : Json.objects(pak, "rights")) {
                result.add(new Right(Json.lng(right, "versionId", 0), Json.bool(right, "owner"),
                        earlier(date(right.get("endDate")), expires), code));
            }
        }
        return result;
    }

    List<Right> rights(Installation installation, long versionId) {
        List<Right> result = new ArrayList<>();
        for (Right right : rights(installation)) {
            if (right.versionId == versionId) {
                result.add(right);
            }
        }
        return result;
    }

    Map<String, Object> version(long versionId) {
        Map<String, Object> version = versions.get(versionId);
        if (version == null) {
            throw ApiError.notFound("version.not.found");
        }
        return version;
    }

    /**
     * The version's page indices readable in trial (0-based).
     */
    static List<Integer> trialPages(Map<String, Object> version) {
        List<Integer> pages = new ArrayList<>();
        for (Object page : Json.list(version, "trialPages")) {
            pages.add(((Number) page).intValue());
        }
        return pages;
    }
}
