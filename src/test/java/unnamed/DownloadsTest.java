package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.softproduct.mylbw.model.Version;

import de.welralia.lookup.App;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * Downloads through the server replacement: owned versions get every page, trials their trial
 * pages only, and a paused download continues where it stopped.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {

    /**
     * These ids must match the rights and versions written in setUp.
     */
    private static final long OWNED = 11;
    private static final long TRIAL = 12;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        Path data = folder.newFolder("data").toPath();
        write(data.resolve("paks.json"), "[{\"code\":\"PAK1\",\"rights\":["
                + "{\"versionId\":" + OWNED + ",\"owner\":true},"
                + "{\"versionId\":" + TRIAL + ",\"owner\":false}]}]");
        write(data.resolve("documents.json"), "[{\"documentId\":1,\"title\":\"Owned\",\"documentType\":1},"
                + "{\"documentId\":2,\"title\":\"Trial\",\"documentType\":1}]");
        write(data.resolve("versions.json"), "[{\"versionId\":" + OWNED + ",\"documentId\":1,\"pageCount\":5},"
                + "{\"versionId\":" + TRIAL + ",\"documentId\":2,\"pageCount\":6,\"trialPages\":[0,2]}]");
        // The page files the server hands out. The counts match each version's pageCount.
        pages(data, OWNED, 5);
        pages(data, TRIAL, 6);
        server = new StubServer(data);
        Preferences.setServerUrl(server.start());

        App.getApiClient().loginPak("PAK1", null);
        final boolean[] synced = {false};
        App.getDocumentStore().update(true, e -> synced[0] = true);
        // Waits for the sync so the versions are in the store before a test downloads or reads
        // them.
        waitFor(() -> synced[0]);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void ownedDownloadFetchesEveryPageWithProgress() {
        List<Integer> progress = new ArrayList<>();
        // Records the page count at each download notification, so progress can be checked after
        // the job.
        App.getTaskStore().addDownloadObserver(job -> progress.add(version(OWNED).getPagesDownloaded()));

        App.getDocumentStore().startDownload(OWNED);
        waitForJob(OWNED);

        for (int page = 0; page < 5; page++) {
            assertTrue(App.getTaskStore().getPageFile(OWNED, page).isFile());
        }
        assertTrue(version(OWNED).isDownloaded());
        assertEquals(5, version(OWNED).getPagesDownloaded());
        // At least one notification per page; extra notifications are allowed.
        assertTrue(progress.size() >= 5);
    }

    @Test
    public void trialDownloadFetchesTrialPagesOnly() {
        App.getDocumentStore().startDownload(TRIAL);
        waitForJob(TRIAL);

        // File.list gives names in no set order, so they are sorted before comparing.
        String[] files = App.getTaskStore().getVersionDir(TRIAL).list();
        java.util.Arrays.sort(files);
        // Of 6 pages only trial pages 0 and 2 are fetched. Local files are named page_<n>.pdf,
        // while the server's are <n>.pdf.
        assertEquals("[page_0.pdf, page_2.pdf]", java.util.Arrays.toString(files));
        assertTrue(version(TRIAL).isDownloaded());
        // The downloaded count is 2, the trial pages, not the pageCount of 6.
        assertEquals(2, version(TRIAL).getPagesDownloaded());
    }

    @Test
    public void pauseAndResumeContinueWhereTheyStopped() throws Exception {
        // Pauses on the worker thread as soon as the second page is in, so the stop point is exact.
        final boolean[] paused = {false};
        App.getDocumentStore().addEventListener(new DocumentEventListener() {
            @Override
            public void onVersionStateChanged(long documentId, long versionId, int state) {
                // The flag makes sure pause is called only once, since state changes keep coming
                // after it.
                if (!paused[0] && versionId == OWNED && version(OWNED).getPagesDownloaded() == 2) {
                    paused[0] = true;
                    App.getDocumentStore().pauseDownload(OWNED);
                }
            }
        });
        App.getDocumentStore().startDownload(OWNED);
        // NOT_RUNNING also covers a paused job, so this returns once the pause has taken effect.
        waitForJob(OWNED);

        assertEquals(2, version(OWNED).getPagesDownloaded());
        // A paused version still counts as downloading and not as downloaded.
        assertTrue(version(OWNED).isDownloading());
        // Index 2 is the third page, the first one the pause kept from being fetched.
        assertFalse(App.getTaskStore().getPageFile(OWNED, 2).exists());
        File first = App.getTaskStore().getPageFile(OWNED, 0);
        // Overwrites page 0 with a marker. If the resume fetched page 0 again, the marker would be
        // gone.
        write(first.toPath(), "kept");

        App.getDocumentStore().resumeDownload(OWNED);
        waitForJob(OWNED);

        assertEquals(5, version(OWNED).getPagesDownloaded());
        assertTrue(version(OWNED).isDownloaded());
        // The marker survives, so the resume fetched only the missing pages 2 to 4.
        assertEquals("kept", new String(Files.readAllBytes(first.toPath()), StandardCharsets.UTF_8));
    }

    private static Version version(long versionId) {
        return App.getDocumentStore().getVersion(versionId);
    }

    private static void waitForJob(long versionId) {
        // NOT_RUNNING means either done or paused. Callers check which by asserting on the
        // version.
        waitFor(() -> App.getTaskStore().getDownloadJob(versionId).getState() == DownloadEvent.DownloadState.NOT_RUNNING);
    }

    /**
     * Fails with "timed out" after 20 seconds. The final idle runs callbacks queued after the
     * condition turned true.
     */
    private static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // BooleanSupplier callers declare no checked exceptions, so the interrupt is
                // rethrown unchecked.
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void pages(Path data, long versionId, int count) throws Exception {
        // The server reads pages from versions/<id>/pages/<page>.pdf.
        Path dir = data.resolve("versions/" + versionId + "/pages");
        Files.createDirectories(dir);
        for (int page = 0; page < count; page++) {
            write(dir.resolve(page + ".pdf"), "%PDF page " + page);
        }
    }

    private static void write(Path file, String text) throws Exception {
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }
}
