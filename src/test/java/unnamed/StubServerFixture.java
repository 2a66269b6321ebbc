package unnamed;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import stubserver.StubServer;

/**
 * Test data written into a temp folder and the server replacement on a free loopback port.
 * Use as a rule after a TemporaryFolder rule: write(...) the data in the test, then start() and client(...).
 */
public class StubServerFixture extends ExternalResource {

    /**
     * TemporaryFolder.getRoot fails before that rule has created the folder, so the folder rule
     * must be applied first.
     */
    private final TemporaryFolder folder;
    private StubServer server;
    private String url;

    public StubServerFixture(TemporaryFolder folder) {
        this.folder = folder;
    }

    /**
     * Creates the folder on demand; repeated calls keep it.
     */
    public Path dataDir() throws IOException {
        Path dir = folder.getRoot().toPath().resolve("data");
        Files.createDirectories(dir);
        return dir;
    }

    public StubServerFixture write(String name, String content) throws IOException {
        Path file = dataDir().resolve(name);
        Files.createDirectories(file.getParent());
        // ' is replaced by ", so content cannot hold a literal apostrophe.
        Files.write(file, content.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
        return this;
    }

    /**
     * A version of one document with the given number of page files.
     */
    public StubServerFixture version(long versionId, int pageCount, String trialPages) throws IOException {
        // Overwrites documents.json and versions.json, so only the last version written is kept.
        // trialPages is spliced in as raw JSON, for example "[0,2]".
        write("documents.json", "[{'documentId':1,'title':'Doc','categoryIds':[]}]");
        write("versions.json", "[{'versionId':" + versionId + ",'documentId':1,'pageCount':" + pageCount
                + ",'trialPages':" + trialPages + "}]");
        for (int page = 0; page < pageCount; page++) {
            write("versions/" + versionId + "/pages/" + page + ".pdf", "page " + page);
        }
        return this;
    }

    /**
     * Call after all data is written. url is null until this runs.
     */
    public void start() throws IOException {
        server = new StubServer(dataDir());
        url = server.start();
    }

    /** The server's base URL, for the app's server setting (Preferences.setServerUrl). */
    public String url() {
        return url;
    }

    public ApiClient client(String clientId) throws IOException {
        // Each client gets its own files folder. newFolder fails if the same clientId is used
        // twice.
        File files = folder.newFolder("files-" + clientId);
        ApiClient client = new ApiClient(url, clientId, files);
        client.setDeviceInfo("Device " + clientId, "14", "phone", "android");
        return client;
    }

    @Override
    protected void after() {
        // Nothing to stop if start was never called.
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Returns the ApiException's message for a failed call and null for a success. Other
     * exceptions pass through.
     */
    public static String code(ThrowingCall call) {
        try {
            call.run();
        } catch (ApiException e) {
            return e.getMessage();
        }
        return null;
    }

    public interface ThrowingCall {
        void run() throws ApiException;
    }
}
