// Stand-in for the publisher's server: the news feed (items with title and filters, each an HTML package served
// as a zip; only the items the installation may see) and push-token registration.
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class NewsService {

    private final ServerData data;
    private final LibraryService library;

    NewsService(ServerData data, LibraryService library) {
        this.data = data;
        this.library = library;
    }

    Reply registerPush(Call call) {
        String token = call.text("token");
        if (token.isEmpty()) {
            throw ApiError.bad("string.is.empty");
        }
        call.installation.pushToken = token;
        return Reply.json(Json.obj());
    }

    /**
     * An item is seen by installations holding one of its PAKs (if it names any), that may read its version
     * (if it names one) and that may read a document of its category (if it names one, by name or id).
     */
    private boolean isVisible(ServerData.Installation installation, Map<String, Object> item) {
        List<Object> paks = Json.list(item, "paks");
        if (!paks.isEmpty() && paks.stream().noneMatch(code -> installation.paks.contains(String.valueOf(code)))) {
            return false;
        }
        long versionId = Json.lng(item, "filterVersion", -1);
        if (versionId >= 0 && !mayRead(installation, versionId)) {
            return false;
        }
        String category = Json.str(item, "filterCategory");
        if (category == null || category.isEmpty()) {
            return true;
        }
        for (ServerData.Right right : data.rights(installation)) {
            Map<String, Object> version = data.versions.get(right.versionId);
            if (version == null || !mayRead(installation, right.versionId)) {
                continue;
            }
            Map<String, Object> document = data.documents.get(Json.lng(version, "documentId", 0));
            for (Object id : document != null ? Json.list(document, "categoryIds") : List.of()) {
                Map<String, Object> found = data.categories.get(((Number) id).longValue());
                if (String.valueOf(id).equals(category)
                        || (found != null && category.equals(Json.str(found, "name")))) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean mayRead(ServerData.Installation installation, long versionId) {
        try {
            library.access(installation, versionId);
            return true;
        } catch (ApiError e) {
            return false;
        }
    }

    Reply news(Call call) {
        List<Object> result = new ArrayList<>();
        for (Map<String, Object> item : data.news.values()) {
            if (isVisible(call.installation, item)) {
                result.add(Json.obj("id", Json.lng(item, "id", 0), "title", item.get("title"),
                        "date", ServerData.millis(ServerData.date(item.get("date"))),
                        "filterVersion", item.get("filterVersion"), "filterCategory", item.get("filterCategory")));
            }
        }
        return Reply.json(result);
    }

    Reply newsPackage(Call call) throws IOException {
        long id = call.longParam("id");
        Map<String, Object> item = data.news.get(id);
        Path dir = data.dir.resolve("news").resolve(String.valueOf(id));
        if (item == null || !Files.isDirectory(dir)) {
            throw ApiError.notFound("resource.error");
        }
        if (!isVisible(call.installation, item)) {
            throw ApiError.forbidden("no.rights");
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> files = Files.walk(dir)) {
            for (Path file : (Iterable<Path>) files.sorted()::iterator) {
                if (Files.isRegularFile(file)) {
                    zip.putNextEntry(new ZipEntry(dir.relativize(file).toString().replace('\\', '/')));
                    zip.write(Files.readAllBytes(file));
                    zip.closeEntry();
                }
            }
        }
        return Reply.bytes(bytes.toByteArray(), "application/zip");
    }
}
