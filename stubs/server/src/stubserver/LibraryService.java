// Stand-in for the publisher's server: the library part (catalogue sync, version info, page files and page data,
// covers, media, purchase offers, print shop, page sharing, the about page), with the read-right rules:
// owner reads every page, trial reads the trial pages only, an ended right is refused.
package stubserver;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class LibraryService {

    enum Access { OWNER, TRIAL }

    private static final String[] DOCUMENT_FIELDS = {"documentId", "title", "titleshort", "authors", "isbn",
            "description", "documentType", "singleCover", "archive", "shop", "format", "languageCodes", "sign",
            "series", "categoryIds"};
    private static final String[] VERSION_FIELDS = {"versionId", "documentId", "edition", "editionShort",
            "titleshort", "subtitle", "isbn", "authors", "publisherName", "description", "documentType", "size",
            "trialSize", "pageCount", "trialPages", "shop"};

    private final ServerData data;

    LibraryService(ServerData data) {
        this.data = data;
    }

    /**
     * The installation's access to a version: owner before trial; no right or only ended rights are refused.
     */
    Access access(ServerData.Installation installation, long versionId) {
        data.version(versionId);
        List<ServerData.Right> rights = data.rights(installation, versionId);
        if (rights.isEmpty()) {
            throw ApiError.forbidden("no.rights");
        }
        boolean trial = false;
        for (ServerData.Right right : rights) {
            if (right.isActive()) {
                if (right.owner) {
                    return Access.OWNER;
                }
                trial = true;
            }
        }
        if (!trial) {
            throw ApiError.forbidden("actually.date.problem.for.readrights");
        }
        return Access.TRIAL;
    }

    /**
     * A page the installation may read: inside the version, and a trial page when only a trial is held.
     */
    Map<String, Object> checkPage(ServerData.Installation installation, long versionId, int page) {
        Map<String, Object> version = data.version(versionId);
        if (page < 0 || page >= Json.lng(version, "pageCount", 0)) {
            throw ApiError.notFound("page.doesn't.associated.with.version");
        }
        if (access(installation, versionId) == Access.TRIAL
                && !ServerData.trialPages(version).contains(page)) {
            throw ApiError.forbidden("no.rights");
        }
        return version;
    }

    Reply library(Call call) {
        Map<Long, List<ServerData.Right>> byVersion = new LinkedHashMap<>();
        for (ServerData.Right right : data.rights(call.installation)) {
            if (data.versions.containsKey(right.versionId)) {
                byVersion.computeIfAbsent(right.versionId, id -> new ArrayList<>()).add(right);
            }
        }
        List<Object> versions = new ArrayList<>();
        List<Object> readRights = new ArrayList<>();
        Map<Long, Integer> versionCounts = new LinkedHashMap<>();
        for (Map.Entry<Long, List<ServerData.Right>> entry : byVersion.entrySet()) {
            Map<String, Object> source = data.versions.get(entry.getKey());
            long documentId = Json.lng(source, "documentId", 0);
            boolean owner = false;
            boolean trial = false;
            for (ServerData.Right right : entry.getValue()) {
                if (right.isActive()) {
                    owner |= right.owner;
                    trial |= !right.owner;
                }
            }
            trial &= !owner;
            LocalDate endDate = latestEnd(entry.getValue(), owner, trial);
            Map<String, Object> version = copy(source, VERSION_FIELDS);
            version.put("trialPageCount", ServerData.trialPages(source).size());
            version.put("printShop", source.get("printShop") != null);
            version.put("owner", owner);
            version.put("trialReading", trial);
            version.put("expired", !owner && !trial);
            version.put("readRightEndDate", ServerData.millis(endDate));
            version.put("coverUrl", call.root + "/api/versions/" + entry.getKey() + "/cover");
            versions.add(version);
            readRights.add(Json.obj("documentId", documentId, "versionId", entry.getKey(), "owner", owner,
                    "readRightEndDate", ServerData.millis(endDate), "active", owner || trial));
            versionCounts.merge(documentId, 1, Integer::sum);
        }
        List<Object> documents = new ArrayList<>();
        Set<Long> categoryIds = new LinkedHashSet<>();
        for (Map.Entry<Long, Integer> entry : versionCounts.entrySet()) {
            Map<String, Object> source = data.documents.get(entry.getKey());
            if (source == null) {
                continue;
            }
            Map<String, Object> document = copy(source, DOCUMENT_FIELDS);
            document.put("versionCount", entry.getValue());
            document.put("coverUrl", call.root + "/api/documents/" + entry.getKey() + "/cover");
            documents.add(document);
            for (Object id : Json.list(source, "categoryIds")) {
                categoryIds.add(((Number) id).longValue());
            }
        }
        List<Object> categories = new ArrayList<>();
        for (Long id : categoryIds) {
            Map<String, Object> category = data.categories.get(id);
            if (category != null) {
                categories.add(Json.obj("id", id, "name", category.get("name"),
                        "custom", Json.bool(category, "custom")));
            }
        }
        return Reply.json(Json.obj("time", System.currentTimeMillis(), "documents", documents,
                "versions", versions, "categories", categories, "readRights", readRights));
    }

    /**
     * The end of the right that counts: of the active owner rights, else the active trial rights, else of all
     * (ended) rights; null when a counting right has no end.
     */
    private static LocalDate latestEnd(List<ServerData.Right> rights, boolean owner, boolean trial) {
        LocalDate latest = null;
        for (ServerData.Right right : rights) {
            boolean counts = owner ? right.owner && right.isActive()
                    : trial ? !right.owner && right.isActive() : true;
            if (!counts) {
                continue;
            }
            if (right.endDate == null) {
                return null;
            }
            if (latest == null || right.endDate.isAfter(latest)) {
                latest = right.endDate;
            }
        }
        return latest;
    }

    private static Map<String, Object> copy(Map<String, Object> source, String[] fields) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (String field : fields) {
            if (source.containsKey(field)) {
                result.put(field, source.get(field));
            }
        }
        return result;
    }

    Reply versionInfo(Call call) {
        long versionId = call.longParam("v");
        Map<String, Object> version = data.version(versionId);
        access(call.installation, versionId);
        return Reply.json(Json.obj("versionId", versionId, "pageCount", Json.lng(version, "pageCount", 0),
                "pageLabels", pageLabels(version), "trialPages", ServerData.trialPages(version),
                "tocElements", Json.list(version, "toc")));
    }

    private static List<Object> pageLabels(Map<String, Object> version) {
        List<Object> labels = new ArrayList<>(Json.list(version, "pageLabels"));
        for (int i = labels.size(); i < Json.lng(version, "pageCount", 0); i++) {
            labels.add(String.valueOf(i + 1));
        }
        return labels;
    }

    private Path versionDir(long versionId) {
        return data.dir.resolve("versions").resolve(String.valueOf(versionId));
    }

    Reply page(Call call) {
        long versionId = call.longParam("v");
        int page = call.intParam("p");
        checkPage(call.installation, versionId, page);
        Path file = versionDir(versionId).resolve("pages").resolve(page + ".pdf");
        if (!Files.isRegularFile(file)) {
            throw ApiError.notFound("resource.error");
        }
        return Reply.file(file, "application/pdf");
    }

    Reply pageData(Call call) throws java.io.IOException {
        long versionId = call.longParam("v");
        int page = call.intParam("p");
        Map<String, Object> version = checkPage(call.installation, versionId, page);
        Path file = versionDir(versionId).resolve("pages").resolve(page + ".json");
        Map<String, Object> result = Json.obj("versionId", versionId, "page", page,
                "label", pageLabels(version).get(page), "width", 595L, "height", 842L,
                "words", new ArrayList<>(), "links", new ArrayList<>());
        if (Files.isRegularFile(file)) {
            result.putAll(Json.parseObject(Files.readString(file)));
            result.put("versionId", versionId);
            result.put("page", page);
        }
        return Reply.json(result);
    }

    Reply versionCover(Call call) throws java.io.IOException {
        long versionId = call.longParam("v");
        data.version(versionId);
        return image(versionDir(versionId));
    }

    Reply documentCover(Call call) throws java.io.IOException {
        long documentId = call.longParam("d");
        if (!data.documents.containsKey(documentId)) {
            throw ApiError.notFound("document.not.found");
        }
        return image(data.dir.resolve("documents").resolve(String.valueOf(documentId)));
    }

    private static Reply image(Path dir) throws java.io.IOException {
        for (String name : new String[]{"cover.jpg", "cover.png"}) {
            Path file = dir.resolve(name);
            if (Files.isRegularFile(file)) {
                return Reply.file(file, name.endsWith("png") ? "image/png" : "image/jpeg");
            }
        }
        throw ApiError.notFound("no.picture");
    }

    Reply media(Call call) {
        long mediaId = call.longParam("id");
        for (Map.Entry<Long, Map<String, Object>> entry : data.versions.entrySet()) {
            for (Map<String, Object> media : Json.objects(entry.getValue(), "media")) {
                if (Json.lng(media, "id", -1) == mediaId) {
                    access(call.installation, entry.getKey());
                    Path file = versionDir(entry.getKey()).resolve(Json.str(media, "file"));
                    if (!Files.isRegularFile(file)) {
                        throw ApiError.notFound("resource.error");
                    }
                    return Reply.file(file, "application/octet-stream");
                }
            }
        }
        throw ApiError.notFound("resource.error");
    }

    Reply offers(Call call) {
        long versionId = call.longParam("v");
        Map<String, Object> version = data.version(versionId);
        String shopUrl = Json.str(version, "shopUrl");
        return Reply.json(Json.obj("versionId", versionId,
                "shopUrl", shopUrl != null ? shopUrl : call.root + "/shop/versions/" + versionId,
                "offers", Json.bool(version, "shop") ? Json.list(version, "offers") : new ArrayList<>()));
    }

    private Map<String, Object> printShop(Call call, long versionId) {
        Map<String, Object> version = data.version(versionId);
        access(call.installation, versionId);
        Map<String, Object> printShop = Json.object(version, "printShop");
        if (printShop == null) {
            throw ApiError.bad("printshop.product.not.available");
        }
        return printShop;
    }

    Reply printShopPrice(Call call) {
        long versionId = call.longParam("v");
        Map<String, Object> printShop = printShop(call, versionId);
        return Reply.json(Json.obj("versionId", versionId, "amount", printShop.get("amount"),
                "currency", printShop.get("currency")));
    }

    Reply printShopOrder(Call call) {
        long versionId = call.longParam("v");
        printShop(call, versionId);
        return Reply.json(Json.obj("url", call.root + "/printshop/pay/" + versionId + "/" + data.tick()));
    }

    Reply pageShare(Call call) {
        long versionId = call.longParam("v");
        int page = call.intParam("p");
        Map<String, Object> version = checkPage(call.installation, versionId, page);
        // the app puts the document's title before this text itself
        String label = String.valueOf(pageLabels(version).get(page));
        return Reply.json(Json.obj("url", call.root + "/share/" + versionId + "/" + (page + 1),
                "text", "Page " + label));
    }

    Reply about(Call call) {
        String lang = call.query.getOrDefault("lang", "");
        if (!lang.matches("[a-zA-Z]{2,3}")) {
            throw ApiError.bad("string.is.empty");
        }
        Path file = data.dir.resolve("about").resolve("about_" + lang.toLowerCase() + ".html");
        if (!Files.isRegularFile(file)) {
            throw ApiError.notFound("resource.error");
        }
        return Reply.file(file, "text/html; charset=utf-8");
    }
}
