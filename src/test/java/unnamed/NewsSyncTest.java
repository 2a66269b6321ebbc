package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.softproduct.mylbw.model.News;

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

import stubserver.StubServer;

/**
 * The news sync against the server replacement: the items the reader may see are stored with their
 * unpacked HTML package, the others are not.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsSyncTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // Only P1 logs in: it owns version 11 but not 21.
        write("paks.json", "[{'code':'P1','rights':[{'versionId':11,'owner':true}]},"
                + "{'code':'P2','rights':[{'versionId':21,'owner':true}]}]");
        write("documents.json", "[{'documentId':1,'title':'A'},{'documentId':2,'title':'B'}]");
        write("versions.json", "[{'versionId':11,'documentId':1,'pageCount':1},"
                + "{'versionId':21,'documentId':2,'pageCount':1}]");
        // Item 1 is for all readers; 2 is for version 11, which P1 sees; 3 is for version 21 and 4
        // for pak P2, which P1 does not see.
        write("news.json", "[{'id':1,'title':'For all','date':'2024-05-01'},"
                + "{'id':2,'title':'For version 11','date':'2024-06-01','filterVersion':11},"
                + "{'id':3,'title':'For version 21','date':'2024-07-01','filterVersion':21},"
                + "{'id':4,'title':'For P2','date':'2024-08-01','paks':['P2']}]");
        // Each item's HTML package is at news/<id>/index.html in the server data.
        for (int id = 1; id <= 4; id++) {
            write("news/" + id + "/index.html", "<p>news " + id + "</p>");
        }
        // The same data folder that write fills.
        server = new StubServer(folder.getRoot().toPath().resolve("data"));
        Preferences.setServerUrl(server.start());
        // No document sync runs here; the news sync alone decides what is kept.
        App.getApiClient().loginPak("P1", null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void storesTheItemsTheReaderMaySeeAndNoOthers() throws Exception {
        App.getNewsRepository().sync();

        List<News> news = App.getNewsRepository().getNews();
        // Only items 2 and 1 are kept. Item 2, dated later, comes first.
        assertEquals("[2, 1]", ids(news).toString());
        File page = new File(news.get(0).getDataDir(), "index.html");
        assertEquals("<p>news 2</p>", new String(Files.readAllBytes(page.toPath()), StandardCharsets.UTF_8));
        assertTrue(new File(news.get(1).getDataDir(), "index.html").isFile());
    }

    @Test
    public void dropsAnItemTheReaderMayNoLongerSee() throws Exception {
        App.getNewsRepository().sync();
        // Index 0 is item 2, the one tied to version 11.
        File dataDir = App.getNewsRepository().getNews().get(0).getDataDir();
        // Without P1 there is no right on version 11, so item 2 must go, while item 1 for all
        // stays.
        App.getApiClient().logoutPak("P1");

        App.getNewsRepository().sync();

        assertEquals("[1]", ids(App.getNewsRepository().getNews()).toString());
        // Dropping the item also deletes its unpacked folder.
        assertTrue(!dataDir.exists());
    }

    private static List<Long> ids(List<News> news) {
        List<Long> ids = new ArrayList<>();
        for (News item : news) {
            ids.add(item.getId());
        }
        return ids;
    }

    /** A file of the server's data folder; ' stands for ". */
    private void write(String name, String content) throws Exception {
        Path file = folder.getRoot().toPath().resolve("data").resolve(name);
        Files.createDirectories(file.getParent());
        Files.write(file, content.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
    }
}
