package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import de.welralia.lookup.App;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import stubserver.StubServer;

/**
 * Page access after a library sync: owners read every page, trial readers only the trial pages.
 */
@RunWith(RobolectricTestRunner.class)
public class DocumentUtilsTest {

    /**
     * The data folder lives here and is removed after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private StubServer server;

    /**
     * Each test starts from a fresh full sync, so isPageAccessible reads only what this data
     * grants.
     */
    @Before
    public void syncLibrary() throws Exception {
        Path data = folder.newFolder("data").toPath();
        // PAK1 owns version 11, reads 12 on trial, and its right on 13 has ended.
        write(data, "paks.json", "[{'code':'PAK1','rights':[{'versionId':11,'owner':true},"
                + "{'versionId':12,'owner':false},{'versionId':13,'owner':true,'endDate':'2020-01-31'}]}]");
        write(data, "documents.json", "[{'documentId':1,'documentType':1},{'documentId':2,'documentType':1},"
                + "{'documentId':3,'documentType':1}]");
        write(data, "versions.json", "[{'versionId':11,'documentId':1,'pageCount':3},"
                + "{'versionId':12,'documentId':2,'pageCount':6,'trialPages':[0,2]},"
                + "{'versionId':13,'documentId':3,'pageCount':2}]");
        server = new StubServer(data);
        Preferences.setServerUrl(server.start());
        App.getApiClient().loginPak("PAK1", null);

        // A one-element array, because the lambda can only change a field of an effectively final
        // variable.
        final boolean[] done = {false};
        App.getDocumentStore().update(true, e -> done[0] = true);
        // Waits up to 20 seconds. Work queued on the Robolectric main looper runs only when the
        // looper is idled here.
        long end = System.currentTimeMillis() + 20000;
        while (!done[0] && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // The loop also ends on timeout, so this tells a finished sync from a timed-out one.
        assertTrue("sync finished", done[0]);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void ownersReadPagesBelowThePageCountTrialReadersOnlyTrialPages() {
        assertTrue(DocumentUtils.isPageAccessible(11, 0));
        assertTrue(DocumentUtils.isPageAccessible(11, 2));
        // Pages count from 0, so index 3 equals pageCount 3 and lies past the end.
        assertFalse(DocumentUtils.isPageAccessible(11, 3));

        assertTrue(DocumentUtils.isPageAccessible(12, 0));
        assertFalse(DocumentUtils.isPageAccessible(12, 1));
        assertTrue(DocumentUtils.isPageAccessible(12, 2));

        // owner is true on the server, but the right has an end date, so no page is readable.
        assertFalse(DocumentUtils.isPageAccessible(13, 0));
    }

    private static void write(Path dir, String name, String json) throws Exception {
        // Single quotes stand for double quotes, which keeps the JSON readable, so no value may
        // contain an apostrophe.
        Files.write(dir.resolve(name), json.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
    }
}
