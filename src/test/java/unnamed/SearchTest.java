package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.softproduct.mylbw.model.SearchQuery;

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
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * Search over the page data of downloaded versions, against the server replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    private static final long OWNED = 11;
    private static final long TRIAL = 12;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // P1 owns version 11 and reads 12 on trial, with trial pages 0 and 2 only.
        write("paks.json", "[{'code':'P1','rights':[{'versionId':11,'owner':true},{'versionId':12,'owner':false}]}]")
                .write("documents.json", "[{'documentId':1,'title':'Pflege'},{'documentId':2,'title':'Hygiene'}]")
                .write("versions.json", "[{'versionId':11,'documentId':1,'pageCount':3},"
                        + "{'versionId':12,'documentId':2,'pageCount':4,'trialPages':[0,2]}]");
        // "Pflege" is on index 0 once, not on index 1, and twice on index 2.
        page(OWNED, 0, "Die Pflege im Alltag");
        page(OWNED, 1, "Nichts davon hier");
        page(OWNED, 2, "Pflege und noch einmal Pflege.");
        // On the trial version "Pflege" is on indexes 1, 2 and 3, but only 2 is a trial page.
        page(TRIAL, 0, "Einleitung");
        page(TRIAL, 1, "Pflege nur im Kauf");
        page(TRIAL, 2, "Pflege zur Probe");
        page(TRIAL, 3, "Pflege am Ende");
        server = new StubServer(folder.getRoot().toPath().resolve("data"));
        Preferences.setServerUrl(server.start());
        App.getApiClient().loginPak("P1", null);
        boolean[] synced = {false};
        App.getDocumentStore().update(true, e -> synced[0] = true);
        waitFor(() -> synced[0]);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void findsTheWordOnItsPagesOfADownloadedVersion() {
        download(OWNED);

        List<SearchResult> results = search(OWNED, "pflege");

        // Result pages count from 1, so hits on indexes 0 and 2 show as 1 and 3.
        assertEquals("[1, 3]", pages(results).toString());
        assertEquals(1, results.get(0).getHitCount());
        assertEquals(2, results.get(1).getHitCount());
        // The lower-case query matches "Pflege", and the hit is marked with ► and ◄ in the text.
        assertEquals("Die ►Pflege◄ im Alltag", results.get(0).getText());
        // Two hits on the page give two hints.
        assertEquals(2, results.get(1).getHints().size());
    }

    @Test
    public void findsNothingOnPagesTheReaderMayNotRead() {
        download(TRIAL);

        // Only index 2 shows, as page 3. Indexes 1 and 3 hold the word but are not trial pages,
        // and index 0 has no match.
        assertEquals("[3]", pages(search(TRIAL, "Pflege")).toString());
    }

    private static List<SearchResult> search(long versionId, String text) {
        SearchQuery query = new SearchQuery();
        query.setQueryString(text);
        query.setSearchType(SearchQuery.SearchType.SUBSTRING);
        query.setTarget(SearchQuery.Target.VERSION);
        query.setVersionIds(new Long[]{versionId});
        App.getSearchService().execute(query);
        // A task that never reaches SUCCESS ends in the waitFor timeout.
        waitFor(() -> App.getSearchService().getCurrentTask().getState() == SearchTask.TaskState.SUCCESS);
        return App.getSearchService().getCurrentTask().getResults();
    }

    private static List<Integer> pages(List<SearchResult> results) {
        List<Integer> pages = new ArrayList<>();
        for (SearchResult result : results) {
            pages.add(result.getPage());
        }
        return pages;
    }

    private static void download(long versionId) {
        App.getDocumentStore().startDownload(versionId);
        // isDownloaded turns true once every readable page is in.
        waitFor(() -> App.getDocumentStore().getVersion(versionId).isDownloaded());
    }

    private void page(long versionId, int page, String text) throws Exception {
        // Words are laid on one line: each box is [x,10,x+40,20] and x steps by 50. For example,
        // "Die Pflege" gives [0,10,40,20] and [50,10,90,20].
        StringBuilder words = new StringBuilder();
        int x = 0;
        // Splits on single spaces. Words keep their punctuation and may not contain an apostrophe.
        for (String word : text.split(" ")) {
            words.append(words.length() > 0 ? "," : "").append("{'text':'").append(word)
                    .append("','box':[").append(x).append(",10,").append(x + 40).append(",20]}");
            x += 50;
        }
        // Each page has its .pdf file plus a .json file of its words and boxes beside it.
        write("versions/" + versionId + "/pages/" + page + ".pdf", "%PDF " + page);
        write("versions/" + versionId + "/pages/" + page + ".json", "{'words':[" + words + "]}");
    }

    /** A file of the server's data folder; ' stands for ". */
    private SearchTest write(String name, String content) throws Exception {
        Path file = folder.getRoot().toPath().resolve("data").resolve(name);
        Files.createDirectories(file.getParent());
        Files.write(file, content.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
        // Returns this so setUp can chain writes.
        return this;
    }

    private static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
