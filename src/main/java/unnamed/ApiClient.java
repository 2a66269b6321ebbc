package unnamed;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Client of the publisher's server: JSON over HTTP. Calls are synchronous (run them off the main thread) and
 * fail with an ApiException that carries the server's error code. See notes/api-contract.md.
 */
public class ApiClient {

    public static final String SERVER_NOT_AVAILABLE = "server.not.available";
    public static final String CLIENT_NOT_FOUND = "client.not.found";
    public static final String RESOURCE_ERROR = "resource.error";
    public static final String SOMETHING_WENT_WRONG = "something.went.wrong";

    private static final int CONNECT_TIMEOUT = 15000;
    /**
     * The read timeout applies to each blocking read, not to the whole transfer, so long downloads
     * can take longer than 60 s in total.
     */
    private static final int READ_TIMEOUT = 60000;

    private final String baseUrl;
    private final String clientId;
    private final ApiSession session;
    private final ApiFileManager fileManager;
    private String deviceName;
    private String deviceOs;
    private String deviceType;
    private String devicePlatform;

    public ApiClient(String baseUrl, String clientId, File filesDir) {
        // A trailing slash is dropped so that baseUrl + "/path" never yields "//"; a base ending
        // in "/api/" becomes ".../api".
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
        this.clientId = clientId;
        // baseUrl and clientId are assigned before this object is handed to the session and file
        // manager.
        this.session = new ApiSession(this);
        this.fileManager = new ApiFileManager(this, filesDir);
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getClientId() {
        return clientId;
    }

    public ApiSession getSession() {
        return session;
    }

    public ApiFileManager getFileManager() {
        return fileManager;
    }

    /**
     * The device description the server lists among the devices of a PAK or reader.
     */
    public void setDeviceInfo(String name, String os, String type, String platform) {
        this.deviceName = name;
        this.deviceOs = os;
        this.deviceType = type;
        this.devicePlatform = platform;
    }

    // ---- sign-in ----

    public JSONObject loginReader(String login, String password) throws ApiException {
        return postObject("/reader/login", body("login", login, "password", password));
    }

    public void logoutReader() throws ApiException {
        postObject("/reader/logout", new JSONObject());
    }

    public JSONObject loginPak(String code, String password) throws ApiException {
        return postObject("/paks/login", body("code", code, "password", password));
    }

    public void logoutPak(String code) throws ApiException {
        postObject("/paks/logout", body("code", code));
    }

    public JSONArray getPaks() throws ApiException {
        return array(call("GET", "/paks", null));
    }

    // ---- library ----

    public JSONObject syncLibrary() throws ApiException {
        return object(call("GET", "/library", null));
    }

    public JSONObject getVersionInfo(long versionId) throws ApiException {
        return object(call("GET", "/versions/" + versionId + "/info", null));
    }

    /**
     * Page file of the version (page 0-based).
     */
    public void downloadPage(long versionId, int page, File target) throws ApiException {
        download("/versions/" + versionId + "/pages/" + page, target);
    }

    public JSONObject getPageData(long versionId, int page) throws ApiException {
        return object(call("GET", "/versions/" + versionId + "/pages/" + page + "/data", null));
    }

    public void downloadVersionCover(long versionId, File target) throws ApiException {
        download("/versions/" + versionId + "/cover", target);
    }

    public void downloadDocumentCover(long documentId, File target) throws ApiException {
        download("/documents/" + documentId + "/cover", target);
    }

    public void downloadMedia(long mediaId, File target) throws ApiException {
        download("/media/" + mediaId, target);
    }

    public JSONObject getOffers(long versionId) throws ApiException {
        return object(call("GET", "/versions/" + versionId + "/offers", null));
    }

    public JSONObject getPrintShopPrice(long versionId) throws ApiException {
        return object(call("GET", "/versions/" + versionId + "/printshop", null));
    }

    public String getPrintShopPayUrl(long versionId) throws ApiException {
        // optString returns an empty string, not null, when "url" is missing.
        return postObject("/versions/" + versionId + "/printshop/order", new JSONObject()).optString("url");
    }

    public JSONObject getPageShare(long versionId, int page) throws ApiException {
        return object(call("GET", "/versions/" + versionId + "/pages/" + page + "/share", null));
    }

    // ---- accounts ----

    public void registerReader(String login, String password, String email, String name) throws ApiException {
        postObject("/reader/register", body("login", login, "password", password, "email", email, "name", name));
    }

    public void resetPassword(String loginOrEmail) throws ApiException {
        postObject("/reader/password/reset", body("login", loginOrEmail));
    }

    public void changePassword(String login, String oldPassword, String newPassword) throws ApiException {
        postObject("/reader/password/change",
                body("login", login, "oldPassword", oldPassword, "newPassword", newPassword));
    }

    public JSONArray getProviders() throws ApiException {
        return array(call("GET", "/providers", null));
    }

    public void downloadProviderIcon(String providerId, File target) throws ApiException {
        // The provider id becomes a path segment, so it is percent-encoded.
        download("/providers/" + encode(providerId) + "/icon", target);
    }

    public JSONArray getPakDevices(String code, String password) throws ApiException {
        // Sent as POST because the body carries the credentials; it still goes through call and
        // needs a session token.
        return array(call("POST", "/paks/devices", body("code", code, "password", password)));
    }

    public void removePakDevice(String code, String password, String ifv) throws ApiException {
        postObject("/paks/devices/remove", body("code", code, "password", password, "ifv", ifv));
    }

    public JSONArray getReaderDevices(String login, String password, String provider) throws ApiException {
        return array(call("POST", "/reader/devices",
                body("login", login, "password", password, "provider", provider)));
    }

    public void removeReaderDevice(String login, String password, String provider, String ifv) throws ApiException {
        postObject("/reader/devices/remove",
                body("login", login, "password", password, "provider", provider, "ifv", ifv));
    }

    public JSONObject takeReadingSlot(long versionId) throws ApiException {
        return postObject("/reading/take", versionBody(versionId));
    }

    public void releaseReadingSlot(long versionId) throws ApiException {
        postObject("/reading/release", versionBody(versionId));
    }

    public void terminateReadingSlot(long versionId) throws ApiException {
        postObject("/reading/terminate", versionBody(versionId));
    }

    public JSONObject getReadingSlotStatus(long versionId) throws ApiException {
        return object(call("GET", "/reading/status?versionId=" + versionId, null));
    }

    // ---- annotations, groups, push, news ----

    public JSONObject syncAnnotations(long since, JSONArray changed, JSONArray deletedUuids) throws ApiException {
        JSONObject body = new JSONObject();
        try {
            body.put("since", since);
            // Null lists go out as empty arrays, so the body always holds both keys.
            body.put("annotations", changed != null ? changed : new JSONArray());
            body.put("deleted", deletedUuids != null ? deletedUuids : new JSONArray());
        } catch (JSONException e) {
            throw new ApiException(SOMETHING_WENT_WRONG, e);
        }
        return postObject("/annotations/sync", body);
    }

    public JSONArray getGroups() throws ApiException {
        return array(call("GET", "/groups", null));
    }

    public JSONObject createGroup(String uuid, String name) throws ApiException {
        return postObject("/groups", body("uuid", uuid, "name", name));
    }

    public JSONObject updateGroup(String uuid, String name) throws ApiException {
        return postObject("/groups/" + encode(uuid), body("name", name));
    }

    public void deleteGroup(String uuid) throws ApiException {
        postObject("/groups/" + encode(uuid) + "/delete", new JSONObject());
    }

    public String shareGroup(String uuid, String shareName) throws ApiException {
        return postObject("/groups/" + encode(uuid) + "/share", body("shareName", shareName)).optString("url");
    }

    public void unshareGroup(String uuid) throws ApiException {
        postObject("/groups/" + encode(uuid) + "/unshare", new JSONObject());
    }

    public void leaveGroup(String uuid) throws ApiException {
        postObject("/groups/" + encode(uuid) + "/leave", new JSONObject());
    }

    public JSONObject subscribeGroup(String link) throws ApiException {
        return postObject("/groups/subscribe", body("link", link));
    }

    public JSONArray getGroupMembers(String uuid) throws ApiException {
        return array(call("GET", "/groups/" + encode(uuid) + "/members", null));
    }

    public JSONObject getGroupRights(String uuid) throws ApiException {
        return object(call("GET", "/groups/" + encode(uuid) + "/rights", null));
    }

    public void registerPushToken(String token) throws ApiException {
        postObject("/push/register", body("token", token));
    }

    public JSONArray getNews() throws ApiException {
        return array(call("GET", "/news", null));
    }

    public void downloadNewsPackage(long newsId, File targetZip) throws ApiException {
        download("/news/" + newsId + "/package", targetZip);
    }

    // ---- transport ----

    /**
     * POST /session; returns the new token.
     */
    String openSession() throws ApiException {
        // Each field the caller never set falls back to a value from the device or a fixed
        // default.
        JSONObject device = body("name", deviceName != null ? deviceName : android.os.Build.MODEL,
                "os", deviceOs != null ? deviceOs : android.os.Build.VERSION.RELEASE,
                "type", deviceType != null ? deviceType : "phone",
                "platform", devicePlatform != null ? devicePlatform : "android");
        JSONObject request = body("clientId", clientId);
        try {
            request.put("device", device);
        } catch (JSONException e) {
            throw new ApiException(SOMETHING_WENT_WRONG, e);
        }
        // Goes straight to exchange without a token, because call needs a session token first.
        // optString with a null default yields null when "token" is missing.
        String token = object(exchange("POST", "/session", request, null, null)).optString("token", null);
        if (token == null) {
            throw new ApiException(SOMETHING_WENT_WRONG);
        }
        return token;
    }

    private JSONObject postObject(String path, JSONObject body) throws ApiException {
        return object(call("POST", path, body));
    }

    private JSONObject versionBody(long versionId) throws ApiException {
        JSONObject body = new JSONObject();
        try {
            body.put("versionId", versionId);
        } catch (JSONException e) {
            throw new ApiException(SOMETHING_WENT_WRONG, e);
        }
        return body;
    }

    /**
     * Sends the call with the session token; an unknown token (server restarted) opens a new session once.
     */
    private byte[] call(String method, String path, JSONObject body) throws ApiException {
        return call(method, path, body, null);
    }

    private byte[] call(String method, String path, JSONObject body, File target) throws ApiException {
        String token = session.requireToken();
        try {
            return exchange(method, path, body, token, target);
        } catch (ApiException e) {
            // ApiException carries the server's error code as its message. Only an unknown session
            // is retried, and only once; a second failure reaches the caller.
            if (!CLIENT_NOT_FOUND.equals(e.getMessage())) {
                throw e;
            }
            // The failed token is dropped before a new one is asked for, and the same body is sent
            // again.
            session.invalidate(token);
            return exchange(method, path, body, session.requireToken(), target);
        }
    }

    void download(String path, File target) throws ApiException {
        call("GET", path, null, target);
    }

    /**
     * One HTTP exchange. With a target file the answer body goes to the file (written to a temp file, then renamed)
     * and null is returned.
     */
    private byte[] exchange(String method, String path, JSONObject body, String token, File target)
            throws ApiException {
        HttpURLConnection connection = null;
        try {
            // The path is appended as it is; callers encode any caller-supplied segment.
            connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            connection.setRequestMethod(method);
            connection.setRequestProperty("X-Client-Id", clientId);
            if (token != null) {
                connection.setRequestProperty("X-Session", token);
            }
            if (body != null) {
                // The length is counted in UTF-8 bytes, not characters, since a non-ASCII
                // character takes two or more bytes.
                byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                // The declared length must equal the bytes written below, or the request fails.
                connection.setFixedLengthStreamingMode(data.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(data);
                }
            }
            int status = connection.getResponseCode();
            if (status >= 400) {
                InputStream error = connection.getErrorStream();
                // Without an error body the empty array fails to parse and the code becomes
                // SOMETHING_WENT_WRONG.
                throw new ApiException(errorCode(error != null ? readAll(error) : new byte[0]));
            }
            try (InputStream in = connection.getInputStream()) {
                if (target == null) {
                    return readAll(in);
                }
                save(in, target);
                return null;
            }
        } catch (IOException e) {
            throw new ApiException(SERVER_NOT_AVAILABLE, e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Read errors are the server's (IOException, reported as not available), write errors are ours.
     */
    private static void save(InputStream in, File target) throws IOException, ApiException {
        // The temp file sits beside the target, so the rename stays in one directory and the
        // target is untouched until the whole body has arrived.
        File temp = new File(target.getPath() + ".part");
        File parent = target.getAbsoluteFile().getParentFile();
        // A parent folder that cannot be created is a local failure, reported as RESOURCE_ERROR.
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new ApiException(RESOURCE_ERROR);
        }
        OutputStream out;
        try {
            out = new FileOutputStream(temp);
        } catch (IOException e) {
            throw new ApiException(RESOURCE_ERROR, e);
        }
        try {
            byte[] buffer = new byte[16384];
            int count;
            while ((count = in.read(buffer)) != -1) {
                // The inner catch tells local write failures (RESOURCE_ERROR) apart from read
                // failures, which leave as IOException and become SERVER_NOT_AVAILABLE.
                try {
                    out.write(buffer, 0, count);
                } catch (IOException e) {
                    throw new ApiException(RESOURCE_ERROR, e);
                }
            }
        } finally {
            try {
                out.close();
            } catch (IOException ignored) {
                // closing after a failure
            }
        }
        // File.renameTo may fail when the target exists on some platforms; the old file is deleted
        // and the rename tried once more. If that fails too, the temp file is removed.
        if (!temp.renameTo(target)) {
            target.delete();
            if (!temp.renameTo(target)) {
                temp.delete();
                throw new ApiException(RESOURCE_ERROR);
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    private static String errorCode(byte[] data) {
        try {
            // The error body is expected as an object with an "error" string; anything else maps
            // to SOMETHING_WENT_WRONG.
            return new JSONObject(new String(data, StandardCharsets.UTF_8)).getString("error");
        } catch (JSONException e) {
            return SOMETHING_WENT_WRONG;
        }
    }

    private static JSONObject object(byte[] data) throws ApiException {
        try {
            return new JSONObject(new String(data, StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new ApiException(SOMETHING_WENT_WRONG, e);
        }
    }

    private static JSONArray array(byte[] data) throws ApiException {
        try {
            return new JSONArray(new String(data, StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new ApiException(SOMETHING_WENT_WRONG, e);
        }
    }

    /**
     * Name/value pairs; null values are left out.
     */
    private static JSONObject body(Object... pairs) throws ApiException {
        JSONObject body = new JSONObject();
        try {
            // Pairs alternate key and value; an odd count fails on the missing value. A null value
            // leaves its key out, so an absent provider is not sent.
            for (int i = 0; i < pairs.length; i += 2) {
                if (pairs[i + 1] != null) {
                    body.put((String) pairs[i], pairs[i + 1]);
                }
            }
        } catch (JSONException e) {
            throw new ApiException(SOMETHING_WENT_WRONG, e);
        }
        return body;
    }

    static String encode(String value) {
        try {
            // URLEncoder produces form encoding, with "+" for a space, which is wrong in a path
            // segment: "a b" becomes "a%20b". A literal "+" was already encoded as %2B, so the
            // replace leaves it alone.
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
