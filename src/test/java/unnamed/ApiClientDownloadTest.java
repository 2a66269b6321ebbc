package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;

/**
 * Read-right rules of page downloads, through the client.
 */
public class ApiClientDownloadTest {

    private final TemporaryFolder folder = new TemporaryFolder();
    private final StubServerFixture server = new StubServerFixture(folder);

    /**
     * The folder is the outer rule, so it exists before the fixture, which writes into it, starts,
     * and it outlives the fixture.
     */
    @Rule
    public final RuleChain rules = RuleChain.outerRule(folder).around(server);

    @Test
    public void versionWhoseReadRightEndedIsRefused() throws Exception {
        // The right's end date lies in the past. The library sync reports the version as expired
        // and not owned, and downloads are refused.
        server.version(7, 2, "[]")
                .write("paks.json", "[{'code':'OLD','rights':[{'versionId':7,'owner':true,'endDate':'2001-12-31'}]}]");
        server.start();
        ApiClient client = server.client("device-1");
        client.loginPak("OLD", null);

        JSONObject version = client.syncLibrary().getJSONArray("versions").getJSONObject(0);
        assertFalse(version.getBoolean("owner"));
        assertTrue(version.getBoolean("expired"));
        File target = folder.newFile();
        assertEquals("actually.date.problem.for.readrights",
                StubServerFixture.code(() -> client.downloadPage(7, 0, target)));
    }

    @Test
    public void trialDownloadGetsTrialPagesOnly() throws Exception {
        // The pak grants a non-owner right, so only the trial pages 0 and 2 of the three can be
        // downloaded.
        server.version(7, 3, "[0,2]")
                .write("paks.json", "[{'code':'TRY','rights':[{'versionId':7,'owner':false}]}]");
        server.start();
        ApiClient client = server.client("device-1");
        client.loginPak("TRY", null);

        File first = new File(folder.getRoot(), "p0");
        File third = new File(folder.getRoot(), "p2");
        client.downloadPage(7, 0, first);
        client.downloadPage(7, 2, third);
        assertTrue(first.isFile());
        assertEquals("page 2", new String(Files.readAllBytes(third.toPath()), "UTF-8"));
        // Page 1 is not a trial page, so it is refused even though pages 0 and 2 succeed.
        assertEquals("no.rights", StubServerFixture.code(() -> client.downloadPage(7, 1, new File(folder.getRoot(), "p1"))));
    }
}
